package pt.aldalor.backend.database.tables.classification;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * It must have a Parcelable constructor and extend {@link ClassificationItem}
 */
@DatabaseTable(tableName = "Team")
public class Team extends ClassificationItem {

    /**
     * Order value constant
     */
    public static final String ORDER_VALUE = "orderValue";
    
    /**
     * Order value field of the JSON obtained team
     */
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    /**
     * Description field of the JSON obtained team
     */
    @SerializedName("DESCRIPTION")
    @DatabaseField
    private String description;

    /**
     * Tag field of the JSON obtained team
     */
    @SerializedName("TAG")
    @DatabaseField
    private String tag;

    /**
     * OPT1 field of the JSON obtained team
     */
    @SerializedName("OPT1")
    @DatabaseField
    private String option1;

    /**
     * OPT2 field of the JSON obtained team
     */
    @SerializedName("OPT2")
    @DatabaseField
    private String option2;

    /**
     * LINK field of the JSON obtained team
     */
    @SerializedName("LINK")
    @DatabaseField
    private String link;

    /**
     * COUNTRY_ID field of the JSON obtained team
     */
    @SerializedName("COUNTRY_ID")
    private int countryId;

    /**
     * Country of the team, see {@link Country}
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Country country;

    /**
     * Classifications of the current team
     */
    @ForeignCollectionField
    private ForeignCollection<Classification> classifications;

    /**
     * Participants that belong to the current team
     */
    @ForeignCollectionField
    private ForeignCollection<Participant> participants;

    /**
     * Parcelable constructor
     */
    protected Team(Parcel in) {
        // Only id and name come from the Parcel. Country, order value, texts and collections stay
        // null, and countryId stays 0.
        super(in);
    }

    /**
     * No-argument constructor used by ORMLite and Gson
     */
    protected Team() {
        super();
    }

    /**************************************************************************************************************************************
     * Methods
     *************************************************************************************************************************************/
     
     /**
     * @return order value
     */
    public Integer getOrderValue() {
        // Boxed value, so it is null when the JSON has no ORDER_VALUE.
        return orderValue;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return option1
     */
    public String getOption1() {
        return option1;
    }

    /**
     * @return option2
     */
    public String getOption2() {
        return option2;
    }

    /**
     * @return link
     */
    public String getLink() {
        return link;
    }

    /**
     * @return country
     */
    public Country getCountry() {
        // foreignAutoRefresh loads the full Country when the team is read. It is null until
        // setCountry is called and the team is saved.
        return country;
    }

    /**
     * @return participants
     */
    public ForeignCollection<Participant> getParticipants() {
        // ORMLite provides this collection only for teams loaded through it. It is null on teams
        // built by Gson or from a Parcel.
        return participants;
    }

    /**
     * @param country
     */
    public void setCountry(Country country) {
        // Changes the saved foreign key only; countryId keeps the value that came from JSON.
        this.country = country;
    }

    /**
     * @return country ID
     */
    public int getCountryId() {
        // Not a database column: set by Gson alone, and 0 for teams read from the database.
        return countryId;
    }
    
}
