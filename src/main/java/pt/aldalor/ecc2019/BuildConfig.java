package pt.aldalor.ecc2019;

/**
 * Build settings of the app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pt.aldalor.ecc2019";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    /**
     * The backoffice's category names, read by position (main_menu: NEWS_THEME, More and MoreEcc).
     */
    public static final String[] THEMES_ARRAY_NOT_PARSED = {"News", "Moscow", "Galeria", "Hotels",
            "Parties", "Information", "Contactos", "About ECC", "Captains meeting", "Contacts ECC",
            "Downloads", "News ECC", "Participation points", "Roll of honour", "Trophy winners",
            "Teams", "Tournaments final ranking"};
    public static final boolean SEARCH_LISTVIEW_ACTIVE = true;
}
