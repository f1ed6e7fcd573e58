/*
 * Keeps the app's local content in one SQLite database through ORMLite: info items, calendar
 * events, points of interest, publicity, trials with their categories and classifications, teams,
 * participants, countries, subcategories, 360 images, beacons and user likes. Callers get the one
 * shared helper from getHelper, take DAOs from lazy getters that cache them in fields, and run the
 * query methods. Each query method builds a QueryBuilder with an optional filter, an ordering and
 * an optional limit. Images are stored once in the Image table and tied to their owners through
 * one link table per owner type: lookupImagesFor reads through those links, clearItemImages trims
 * one owner's links, and clearUnusedImages afterwards deletes Image rows that no link still points
 * to. Many query methods catch SQLException, print it and return an empty list, while getImages360
 * and getCurrentCalendarEvents return null and the image lookups and getCategoriesFor pass the
 * exception on.
 */
package pt.aldalor.backend.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import pt.aldalor.backend.database.tables.Beacon;
import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.Image360Item;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.SubCategoryItem;
import pt.aldalor.backend.database.tables.UserLike;
import pt.aldalor.backend.database.tables.classification.Classification;
import pt.aldalor.backend.database.tables.classification.ClassificationItem;
import pt.aldalor.backend.database.tables.classification.Country;
import pt.aldalor.backend.database.tables.classification.Participant;
import pt.aldalor.backend.database.tables.classification.Team;
import pt.aldalor.backend.database.tables.classification.TrialItem;
import pt.aldalor.backend.database.tables.classification.categories.Category;
import pt.aldalor.backend.database.tables.classification.categories.CategoryTrial;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.image.ImageCalendar;
import pt.aldalor.backend.database.tables.image.ImageCategory;
import pt.aldalor.backend.database.tables.image.ImageClassification;
import pt.aldalor.backend.database.tables.image.ImageCountry;
import pt.aldalor.backend.database.tables.image.ImageDao;
import pt.aldalor.backend.database.tables.image.ImageInfo;
import pt.aldalor.backend.database.tables.image.ImageInterestPoint;
import pt.aldalor.backend.database.tables.image.ImageParticipant;
import pt.aldalor.backend.database.tables.image.ImageTeam;
import pt.aldalor.backend.database.tables.image.ImageTrial;
import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.services.BackOffice;

/**
 * Extends OrmLiteSqliteOpenHelper, so the superclass opens the file named by DB_NAME, calls
 * onCreate when that file does not exist yet and calls onUpgrade when DB_VERSION is above the
 * stored version. The private constructor keeps creation inside getHelper.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "azapp.db";
    /**
     * Raising this number is what makes the platform call onUpgrade on an existing database;
     * onCreate only runs for a new file.
     */
    private static final int DB_VERSION = 1;
    /**
     * Shared by the whole process; set once by getHelper and never reset in this class.
     */
    private static DBHelper instance;
    /**
     * Column name that getHighlights matches against true in both the info table and the calendar
     * table, so both tables need a column of this name.
     */
    private static String HIGHLIGHTED = "HIGHLIGHTED";
    /**
     * Each DAO field starts null and is filled on first use by its getter; later calls return the
     * same object.
     */
    private Dao<InterestPoint, Integer> interestPointDao;
    private Dao<CalendarItem, Integer> calendarDao;
    private Dao<SubCategoryItem, Integer> subcategoryDao;
    private Dao<InfoItem, Integer> infoDao;
    private Dao<Classification, Integer> classificationDao;
    private Dao<Category, Integer> categoryDao;
    private Dao<Option, Integer> extraOptionDao;
    private ImageDao<Image, Integer> imageDao;
    private Dao<ImageInfo, String> imageInfoDao;
    private Dao<ImageCalendar, String> imageCalendarDao;
    private Dao<ImageTrial, String> imageTrialDao;
    private Dao<TrialItem, Integer> trialDao;
    private Dao<Image360Item, Integer> image360Dao;
    private Dao<ImageInterestPoint, String> imageInterestPointDao;
    private Dao<ImageTeam, String> imageTeamDao;
    private Dao<Team, Integer> teamDao;
    private Dao<Country, Integer> countryDao;
    private Dao<ImageCountry, String> imageCountryDao;
    private Dao<Participant, Integer> participantDao;
    private Dao<ImageParticipant, String> imageParticipantDao;
    private Dao<ImageClassification, String> imageClassificationDao;
    private Dao<ImageCategory, String> imageCategoryDao;
    private Dao<Beacon, Integer> beaconDao;
    private Dao<UserLike, String> userLikesDao;
    private Dao<Publicity, Integer> publicityDao;
    private Dao<CategoryTrial, Integer> categoryTrialDao;
    /**
     * Taken from the first getHelper call and held for the helper's lifetime.
     */
    private SharedPreferences preferences;
    // positive order values first, then unset ones, then the rest
    private static String caseOrderBy = "CASE WHEN orderValue > 0 THEN 1 WHEN orderValue IS NULL THEN 2 ELSE 3 end";

    /**
     * Sentinel meaning no LIMIT clause. Methods that test limit != NO_LIMIT pass any other value,
     * zero included, to limit(). Methods that test limit > 0 treat zero and every negative value
     * as no limit.
     */
    public static final long NO_LIMIT = -1;

    private DBHelper(Context context, SharedPreferences preferences) {
        super(context, DB_NAME, null, DB_VERSION);
        this.preferences = preferences;
    }

    /**
     * Get a helper for this action.
     */
    public static synchronized DBHelper getHelper(Context context, SharedPreferences preferences) {
        // Only the first call builds the helper, so the context and preferences given on later
        // calls are ignored. The method is synchronized so that two threads calling at once cannot
        // create two helpers over the same file.
        if (instance == null) {
            instance = new DBHelper(context, preferences);
        }

        return instance;
    }

    /**
     * Creates every table the helper uses when the database file is new; createTableIfNotExists
     * leaves an existing table untouched. Any SQLException is logged and rethrown unchecked, so
     * the failure reaches whoever opened the database, and tables created before the failing one
     * stay in place.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(DBHelper.class.getName(), "onCreate");
            TableUtils.createTableIfNotExists(connectionSource, CalendarItem.class);
            TableUtils.createTableIfNotExists(connectionSource, InfoItem.class);
            TableUtils.createTableIfNotExists(connectionSource, SubCategoryItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Option.class);
            TableUtils.createTableIfNotExists(connectionSource, Image.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageCalendar.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, Beacon.class);
            TableUtils.createTableIfNotExists(connectionSource, Image360Item.class);
            TableUtils.createTableIfNotExists(connectionSource, UserLike.class);
            TableUtils.createTableIfNotExists(connectionSource, InterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, Publicity.class);
            TableUtils.createTableIfNotExists(connectionSource, Category.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageCategory.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryTrial.class);
            TableUtils.createTableIfNotExists(connectionSource, Classification.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageClassification.class);
            TableUtils.createTableIfNotExists(connectionSource, TrialItem.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageTrial.class);
            TableUtils.createTableIfNotExists(connectionSource, Country.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageCountry.class);
            TableUtils.createTableIfNotExists(connectionSource, Team.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageTeam.class);
            TableUtils.createTableIfNotExists(connectionSource, Participant.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageParticipant.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageTeam.class);
        } catch (SQLException e) {
            Log.e(DBHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only logs the old and new version numbers and leaves every table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int olderVersion, int newVersion) {
        try {
            Log.i(DBHelper.class.getName(), "onUpgrade + olderVersion: " + olderVersion + " newVersion: " + newVersion);
        } catch (Exception e) {
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties the listed tables but keeps their schema. SubCategoryItem, Category, ImageCategory,
     * CategoryTrial, Classification and ImageClassification are not listed and keep their rows.
     * The first failing clear skips the rest and is rethrown unchecked, while tables cleared
     * before it stay empty.
     */
    public void clearDatabase() {
        try {
            TableUtils.clearTable(connectionSource, CalendarItem.class);
            TableUtils.clearTable(connectionSource, InfoItem.class);
            TableUtils.clearTable(connectionSource, Option.class);
            TableUtils.clearTable(connectionSource, Image.class);
            TableUtils.clearTable(connectionSource, ImageCalendar.class);
            TableUtils.clearTable(connectionSource, ImageInfo.class);
            TableUtils.clearTable(connectionSource, Beacon.class);
            TableUtils.clearTable(connectionSource, Image360Item.class);
            TableUtils.clearTable(connectionSource, UserLike.class);
            TableUtils.clearTable(connectionSource, InterestPoint.class);
            TableUtils.clearTable(connectionSource, ImageInterestPoint.class);
            TableUtils.clearTable(connectionSource, Publicity.class);
            TableUtils.clearTable(connectionSource, TrialItem.class);
            TableUtils.clearTable(connectionSource, ImageTrial.class);
            TableUtils.clearTable(connectionSource, Country.class);
            TableUtils.clearTable(connectionSource, ImageCountry.class);
            TableUtils.clearTable(connectionSource, Team.class);
            TableUtils.clearTable(connectionSource, ImageTeam.class);
            TableUtils.clearTable(connectionSource, Participant.class);
            TableUtils.clearTable(connectionSource, ImageParticipant.class);
        } catch (Exception e) {
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Every DAO getter below follows this lazy pattern: getDao from the ORMLite helper is called
     * once and its result is kept in the field for later calls.
     */
    public Dao<CalendarItem, Integer> getCalendarDao() throws SQLException {
        if (calendarDao == null) {
            calendarDao = getDao(CalendarItem.class);
        }
        return calendarDao;
    }

    public Dao<InterestPoint, Integer> getInterestPointsDao() throws SQLException {
        if (interestPointDao == null) {
            interestPointDao = getDao(InterestPoint.class);
        }
        return interestPointDao;
    }

    public Dao<Publicity, Integer> getPublicityDao() throws SQLException {
        if (publicityDao == null) {
            publicityDao = getDao(Publicity.class);
        }
        return publicityDao;
    }

    public Dao<InfoItem, Integer> getInfoDao() throws SQLException {
        if (infoDao == null) {
            infoDao = getDao(InfoItem.class);
        }
        return infoDao;
    }

    public Dao<SubCategoryItem, Integer> getSubcategoryDao() throws SQLException {
        if (subcategoryDao == null) {
            subcategoryDao = getDao(SubCategoryItem.class);
        }
        return subcategoryDao;
    }

    /**
     * Reads and fills the same subcategoryDao field as getSubcategoryDao, so both methods return
     * one DAO object.
     */
    public Dao<SubCategoryItem, Integer> getSubcategoryDaoTheme() throws SQLException {
        if (subcategoryDao == null) {
            subcategoryDao = getDao(SubCategoryItem.class);
        }
        return subcategoryDao;
    }

    public Dao<Classification, Integer> getClassificationDao() throws SQLException {
        if (classificationDao == null) {
            classificationDao = getDao(Classification.class);
        }
        return classificationDao;
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }

    public Dao<ImageCategory, String> getImageCategoryDao() throws SQLException {
        if (imageCategoryDao == null) {
            imageCategoryDao = getDao(ImageCategory.class);
        }
        return imageCategoryDao;
    }


    public Dao<CategoryTrial, Integer> getCategoryTrialDao() throws SQLException {
        if (categoryTrialDao == null) {
            categoryTrialDao = getDao(CategoryTrial.class);
        }
        return categoryTrialDao;
    }

    public Dao<TrialItem, Integer> getTrialDao() throws SQLException {
        if (trialDao == null) {
            trialDao = getDao(TrialItem.class);
        }
        return trialDao;
    }

    public Dao<ImageTrial, String> getImageTrialDao() throws SQLException {
        if (imageTrialDao == null) {
            imageTrialDao = getDao(ImageTrial.class);
        }
        return imageTrialDao;
    }

    public Dao<Country, Integer> getCountryDao() throws SQLException {
        if (countryDao == null) {
            countryDao = getDao(Country.class);
        }
        return countryDao;
    }

    public Dao<ImageCountry, String> getImageCountryDao() throws SQLException {
        if (imageCountryDao == null) {
            imageCountryDao = getDao(ImageCountry.class);
        }
        return imageCountryDao;
    }

    public Dao<Team, Integer> getTeamDao() throws SQLException {
        if (teamDao == null) {
            teamDao = getDao(Team.class);
        }
        return teamDao;
    }

    public Dao<ImageTeam, String> getImageTeamDao() throws SQLException {
        if (imageTeamDao == null) {
            imageTeamDao = getDao(ImageTeam.class);
        }
        return imageTeamDao;
    }

    public Dao<Participant, Integer> getParticipantDao() throws SQLException {
        if (participantDao == null) {
            participantDao = getDao(Participant.class);
        }
        return participantDao;
    }

    public Dao<ImageParticipant, String> getImageParticipantDao() throws SQLException {
        if (imageParticipantDao == null) {
            imageParticipantDao = getDao(ImageParticipant.class);
        }
        return imageParticipantDao;
    }

    public Dao<ImageClassification, String> getImageClassificationDao() throws SQLException {
        if (imageClassificationDao == null) {
            imageClassificationDao = getDao(ImageClassification.class);
        }
        return imageClassificationDao;
    }

    /**
     * Matches the theme column against the argument after BackOffice strips its accents, so a
     * stored theme matches only when it equals the stripped text. A SQLException is printed and
     * turned into an empty list, so a failed query looks the same to callers as no match.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFiltered(String theme) throws SQLException {
        try {
            QueryBuilder<SubCategoryItem, Integer> queryBuilder = getSubcategoryDao().queryBuilder();
            queryBuilder.where().eq("theme", BackOffice.Companion.stripAccents(theme));
            return getSubcategoryDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Compares the accent-stripped argument with the id column, so the result holds the row whose
     * id equals that text, or nothing. Failures also give an empty list.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFilteredTitle(String title) throws SQLException {
        try {
            QueryBuilder<SubCategoryItem, Integer> queryBuilder = getSubcategoryDao().queryBuilder();
            queryBuilder.where().eq("id", BackOffice.Companion.stripAccents(title));
            return getSubcategoryDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public Dao<Option, Integer> getExtraOptionDao() throws SQLException {
        if (extraOptionDao == null) {
            extraOptionDao = getDao(Option.class);
        }
        return extraOptionDao;
    }

    /**
     * The cast needs the Image class to be set up with ImageDao, or a subclass of it, as its DAO.
     * If getDao returns any other DAO type, the first call fails with ClassCastException.
     */
    public Dao<Image, Integer> getImageDao() throws SQLException {
        if (imageDao == null) {
            imageDao = (ImageDao<Image, Integer>) getDao(Image.class);
        }
        return imageDao;
    }

    public Dao<ImageInfo, String> getImageInfoDao() throws SQLException {
        if (imageInfoDao == null) {
            imageInfoDao = getDao(ImageInfo.class);
        }
        return imageInfoDao;
    }

    public Dao<ImageCalendar, String> getImageCalendarDao() throws SQLException {
        if (imageCalendarDao == null) {
            imageCalendarDao = getDao(ImageCalendar.class);
        }
        return imageCalendarDao;
    }

    public Dao<ImageInterestPoint, String> getImageInterestPointsDao() throws SQLException {
        if (imageInterestPointDao == null) {
            imageInterestPointDao = getDao(ImageInterestPoint.class);
        }
        return imageInterestPointDao;
    }

    public Dao<Beacon, Integer> getBeaconDao() throws SQLException {
        if (beaconDao == null) {
            beaconDao = getDao(Beacon.class);
        }
        return beaconDao;
    }

    public Dao<Image360Item, Integer> getImage360Dao() throws SQLException {
        if (image360Dao == null) {
            image360Dao = getDao(Image360Item.class);
        }
        return image360Dao;
    }

    public Dao<UserLike, String> getUserLikesDao() throws SQLException {
        if (userLikesDao == null) {
            userLikesDao = getDao(UserLike.class);
        }
        return userLikesDao;
    }

    /**
     * SQLite enforces foreign keys per connection and leaves them off by default, so they are
     * switched on each time the database opens. A read-only open skips this, because that
     * connection makes no writes to check.
     */
    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        if (!database.isReadOnly()) {
            database.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Returns every image linked to element, choosing the link table from element's runtime type.
     * Image rows are joined on Image.id = link.image_id, and the link rows are filtered by the
     * owner's id and ordered ascending by their order column. A null element, or a type with no
     * branch, fails every instanceof test and yields an empty list without running a query.
     */
    public List<Image> lookupImagesFor(Object element) throws SQLException {

        QueryBuilder<Image, Integer> imageBuilder = getImageDao().queryBuilder();

        // Wildcard type so that each branch can assign a builder from a different link DAO; all of
        // these link DAOs have String ids.
        QueryBuilder<?, String> builder = null;

        if (element instanceof CalendarItem) {
            builder = getImageCalendarDao().queryBuilder();
            builder.where().eq("calendarItem_id", ((CalendarItem) element).getId());
            builder.orderBy("order", true);

        } else if (element instanceof InfoItem) {
            builder = getImageInfoDao().queryBuilder();
            builder.where().eq("infoItem_id", ((InfoItem) element).getId());
            builder.orderBy("order", true);

        } else if (element instanceof InterestPoint) {
            builder = getImageInterestPointsDao().queryBuilder();
            builder.where().eq("interestPoint_id", ((InterestPoint) element).getId());
            builder.orderBy("order", true);

        } else if (element instanceof Team) {
            builder = getImageTeamDao().queryBuilder();
            builder.where().eq("team_id", ((Team) element).getId());
            builder.orderBy("order", true);

        } else if (element instanceof Participant) {
            builder = getImageParticipantDao().queryBuilder();
            builder.where().eq("participant_id", ((Participant) element).getId());
            builder.orderBy("order", true);

        } else if (element instanceof Country) {
            builder = getImageCountryDao().queryBuilder();
            builder.where().eq("country_id", ((Country) element).getId());
            builder.orderBy("order", true);

        } else if (element instanceof Classification) {
            builder = getImageClassificationDao().queryBuilder();
            builder.where().eq("classification_id", ((Classification) element).getId());
            builder.orderBy("order", true);

        } else if (element instanceof Category) {
            builder = getImageCategoryDao().queryBuilder();
            builder.where().eq("category_id", ((Category) element).getId());
            builder.orderBy("order", true);

        } else if (element instanceof TrialItem) {
            builder = getImageTrialDao().queryBuilder();
            builder.where().eq("trialItem_id", ((TrialItem) element).getId());
            builder.orderBy("order", true);
        }

        if (builder != null) {
            return imageBuilder.join("id", "image_id", builder).query();
        }
        return new ArrayList<>();
    }

    /**
     * Uses the same type-based choice of link table as lookupImagesFor, but the Image query has
     * LIMIT 1. It returns that single row, or null when the owner has no linked image, when
     * element is null or when its type is not handled.
     */
    public Image lookupFirstImageFor(Object element) throws SQLException {

        QueryBuilder<Image, Integer> imageBuilder = getImageDao().queryBuilder();

        // Set on the outer Image query, so the limit applies to the joined result and not to the
        // link rows alone.
        imageBuilder.limit(1L);

        QueryBuilder<?, String> builder = null;

        if (element != null) {

            if (element instanceof CalendarItem) {

                builder = getImageCalendarDao().queryBuilder();
                builder.where().eq("calendarItem_id", ((CalendarItem) element).getId());
                builder.orderBy("order", true);

            } else if (element instanceof InfoItem) {
                builder = getImageInfoDao().queryBuilder();
                builder.where().eq("infoItem_id", ((InfoItem) element).getId());
                builder.orderBy("order", true);

            } else if (element instanceof InterestPoint) {
                builder = getImageInterestPointsDao().queryBuilder();
                builder.where().eq("interestPoint_id", ((InterestPoint) element).getId());
                builder.orderBy("order", true);

            } else if (element instanceof Country) {
                builder = getImageCountryDao().queryBuilder();
                builder.where().eq("country_id", ((Country) element).getId());
                builder.orderBy("order", true);

            } else if (element instanceof Team) {
                builder = getImageTeamDao().queryBuilder();
                builder.where().eq("team_id", ((Team) element).getId());
                builder.orderBy("order", true);

            } else if (element instanceof Participant) {
                builder = getImageParticipantDao().queryBuilder();
                builder.where().eq("participant_id", ((Participant) element).getId());
                builder.orderBy("order", true);

            } else if (element instanceof Classification) {
                builder = getImageClassificationDao().queryBuilder();
                builder.where().eq("classification_id", ((Classification) element).getId());
                builder.orderBy("order", true);

            } else if (element instanceof Category) {
                builder = getImageCategoryDao().queryBuilder();
                builder.where().eq("category_id", ((Category) element).getId());
                builder.orderBy("order", true);

            } else if (element instanceof TrialItem) {
                builder = getImageTrialDao().queryBuilder();
                builder.where().eq("trialItem_id", ((TrialItem) element).getId());
                builder.orderBy("order", true);
            }
        }

        if (builder != null) {
            List<Image> result = imageBuilder.join("id", "image_id", builder).query();
            if (!result.isEmpty()) {
                return result.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }


    }

    /**
     * Deletes every Option row whose infoItem_id equals this item's id. A null infoItem throws
     * NullPointerException, which the SQLException catch does not handle.
     */
    public void clearItemExtraOptions(InfoItem infoItem) {
        try {
            DeleteBuilder<Option, Integer> builder = getExtraOptionDao().deleteBuilder();
            builder.where().eq("infoItem_id", infoItem.getId());
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the link rows that tie element to any image not in the given list, so only links to
     * the passed images remain. Example: info item 7 linked to images A, B and C, called with [A,
     * B], loses only its C link. The Image rows themselves stay; clearUnusedImages removes them
     * once nothing links to them. A null element or an unhandled type deletes nothing.
     */
    public void clearItemImages(Object element, ArrayList<Image> images) {
        try {
            if ((element instanceof InfoItem) && (getImageInfoDao() != null)) {
                DeleteBuilder<ImageInfo, String> builder = getImageInfoDao().deleteBuilder();
                Where where = builder.where();
                where.eq("infoItem_id", (((Item) element).getId())).and().notIn("image_id", images);
                builder.delete();
            } else if ((element instanceof CalendarItem) && (getImageCalendarDao() != null)) {
                DeleteBuilder<ImageCalendar, String> builder = getImageCalendarDao().deleteBuilder();
                Where where = builder.where();
                where.eq("calendarItem_id", (((Item) element).getId())).and().notIn("image_id", images);
                builder.delete();
            } else if ((element instanceof InterestPoint) && (getImageInterestPointsDao() != null)) {
                DeleteBuilder<ImageInterestPoint, String> builder = getImageInterestPointsDao().deleteBuilder();
                Where where = builder.where();
                where.eq("interestPoint_id", (((InterestPoint) element).getId())).and().notIn("image_id", images);
                builder.delete();
            } else if ((element instanceof TrialItem) && (getImageTrialDao() != null)) {
                DeleteBuilder<ImageTrial, String> builder = getImageTrialDao().deleteBuilder();
                Where where = builder.where();
                where.eq("trialItem_id", (((Item) element).getId())).and().notIn("image_id", images);
                builder.delete();
            } else if ((element instanceof Country) && (getImageCountryDao() != null)) {
                DeleteBuilder<ImageCountry, String> builder = getImageCountryDao().deleteBuilder();
                Where where = builder.where();
                where.eq("country_id", (((ClassificationItem) element).getId())).and().notIn("image_id", images);
                builder.delete();
            } else if ((element instanceof Team) && (getImageTeamDao() != null)) {
                DeleteBuilder<ImageTeam, String> builder = getImageTeamDao().deleteBuilder();
                Where where = builder.where();
                where.eq("team_id", (((ClassificationItem) element).getId())).and().notIn("image_id", images);
                builder.delete();
            } else if ((element instanceof Participant) && (getImageParticipantDao() != null)) {
                DeleteBuilder<ImageParticipant, String> builder = getImageParticipantDao().deleteBuilder();
                Where where = builder.where();
                where.eq("participant_id", (((ClassificationItem) element).getId())).and().notIn("image_id", images);
                builder.delete();
            } else if ((element instanceof Classification) && (getImageClassificationDao() != null)) {
                DeleteBuilder<ImageClassification, String> builder = getImageClassificationDao().deleteBuilder();
                Where where = builder.where();
                where.eq("classification_id", (((Classification) element).getId())).and().notIn("image_id", images);
                builder.delete();
            } else if ((element instanceof Category) && (getImageCategoryDao() != null)) {
                DeleteBuilder<ImageCategory, String> builder = getImageCategoryDao().deleteBuilder();
                Where where = builder.where();
                where.eq("category_id", (((Category) element).getId())).and().notIn("image_id", images);
                builder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the image id of every row in the nine link tables, then deletes each Image row
     * whose id is not among them. Example: links to 1, 2, 2 and 5 with images 1 to 5 stored
     * deletes images 3 and 4; an id listed twice changes nothing for NOT IN. Any exception while
     * reading the links stops the method before the delete, so no image is removed in that case.
     */
    public void clearUnusedImages() {
        List<Integer> imageIds = new ArrayList<>();
        try {
            for (ImageInfo imageInfo : getImageInfoDao().queryForAll()) {
                imageIds.add(imageInfo.getImage().getId());
            }
            for (ImageCalendar imageCalendar : getImageCalendarDao().queryForAll()) {
                imageIds.add(imageCalendar.getImage().getId());
            }
            for (ImageInterestPoint imageInterestPoint : getImageInterestPointsDao().queryForAll()) {
                imageIds.add(imageInterestPoint.getImage().getId());
            }
            for (ImageTrial imageTrial : getImageTrialDao().queryForAll()) {
                imageIds.add(imageTrial.getImage().getId());
            }
            for (ImageCountry imageCountry : getImageCountryDao().queryForAll()) {
                imageIds.add(imageCountry.getImage().getId());
            }
            for (ImageTeam imageTeam : getImageTeamDao().queryForAll()) {
                imageIds.add(imageTeam.getImage().getId());
            }
            for (ImageParticipant imageParticipant : getImageParticipantDao().queryForAll()) {
                imageIds.add(imageParticipant.getImage().getId());
            }
            for (ImageClassification imageClassification : getImageClassificationDao().queryForAll()) {
                imageIds.add(imageClassification.getImage().getId());
            }
            for (ImageCategory imageCategory : getImageCategoryDao().queryForAll()) {
                imageIds.add(imageCategory.getImage().getId());
            }


            DeleteBuilder<Image, Integer> builder = getImageDao().deleteBuilder();
            Where where = builder.where();
            where.notIn("id", imageIds);
            builder.prepare();
            // delete() runs the statement and returns how many rows it removed; that count is only
            // logged.
            int rowsDeleted = builder.delete();
            Log.i("Deleted ", rowsDeleted + " unused imaged");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all 360 images by ascending order_value, or null when the query fails, so callers
     * must check for null.
     */
    public List<Image360Item> getImages360() {
        try {
            QueryBuilder<Image360Item, Integer> queryBuilder = getImage360Dao().queryBuilder();
            queryBuilder.orderBy("order_value", true);
            return getImage360Dao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filters on one column only when both field and value are non-null, stripping accents from
     * value only for the category column. It then orders by orderBy and by createdOn, both in the
     * direction given by order. orderBy is dereferenced, so it must not be null even when no
     * filter is used.
     */
    public List<InfoItem> getInfoItemsFiltered(String field, String value, long limit, String orderBy, boolean order) {
        try {
            QueryBuilder<InfoItem, Integer> infoQueryBuilder = getInfoDao().queryBuilder();
            if ((field != null) && (value != null)) {
                if (field.equals("category")) {
                    infoQueryBuilder.where().eq(field, BackOffice.Companion.stripAccents(value));
                } else {
                    infoQueryBuilder.where().eq(field, value);
                }
            }

            // When sorting by orderValue, the CASE bucket comes first. For ascending order, values
            // 2, NULL, 0 and 5 come back as 2, 5, NULL, 0. With order false the buckets keep their
            // order and only the values inside a bucket reverse, giving 5, 2, NULL, 0.
            if (orderBy.equals("orderValue")) {
                infoQueryBuilder.orderByRaw(caseOrderBy);
            }
            infoQueryBuilder.orderBy(orderBy, order);
            infoQueryBuilder.orderBy("createdOn", order);
            if (limit != NO_LIMIT) {
                infoQueryBuilder.limit(limit);
            }
            return getInfoDao().query(infoQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Uses the same optional filter as getInfoItemsFiltered with a fixed ordering: CASE bucket,
     * then orderValue ascending, then createdOn descending. Among rows with equal orderValue, the
     * most recently created row comes first.
     */
    public List<InfoItem> getNews(String field, String value, long limit) {
        try {
            QueryBuilder<InfoItem, Integer> infoQueryBuilder = getInfoDao().queryBuilder();
            if ((field != null) && (value != null)) {
                if (field.equals("category")) {
                    infoQueryBuilder.where().eq(field, BackOffice.Companion.stripAccents(value));
                } else {
                    infoQueryBuilder.where().eq(field, value);
                }
            }
            infoQueryBuilder.orderByRaw(caseOrderBy);
            infoQueryBuilder.orderBy("orderValue", true);
            infoQueryBuilder.orderBy("createdOn", false);
            if (limit != NO_LIMIT) {
                infoQueryBuilder.limit(limit);
            }
            return getInfoDao().query(infoQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Builds the filter as one chained where clause. Example: field category, value with accents
     * and subcategoryId 4 gives category = stripped value AND subcategoryId = 4. orderBy is
     * dereferenced and must not be null.
     */
    public List<InfoItem> getInfoItemsFilteredSubcategory(String field, String value, int subcategoryId, long limit, String orderBy, boolean order) {
        try {
            QueryBuilder<InfoItem, Integer> infoQueryBuilder = getInfoDao().queryBuilder();
            if ((field != null) && (value != null)) {
                // The subcategoryId filter applies only when field is "category". For any other
                // field, subcategoryId is ignored. There is no createdOn tiebreak here.
                if (field.equals("category")) {
                    infoQueryBuilder.where().eq(field, (BackOffice.Companion.stripAccents(value))).and().eq("subcategoryId", subcategoryId);
                } else {
                    infoQueryBuilder.where().eq(field, value);
                }
            }
            if (orderBy.equals("orderValue")) {
                infoQueryBuilder.orderByRaw(caseOrderBy);
            }
            infoQueryBuilder.orderBy(orderBy, order);
            if (limit != NO_LIMIT) {
                infoQueryBuilder.limit(limit);
            }
            return getInfoDao().query(infoQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Subcategory counterpart of getInfoItemsFiltered: the theme column is compared with the
     * accent-stripped value and other columns with the raw value. No second sort key is added, so
     * rows that tie on orderBy come back in whatever order SQLite returns them.
     */
    @NotNull
    public List<SubCategoryItem> getSubcategoriesFiltered(String field, String value, long limit, String orderBy, boolean order) {
        try {
            QueryBuilder<SubCategoryItem, Integer> subcategoryQueryBuilder = getSubcategoryDao().queryBuilder();
            if ((field != null) && (value != null)) {
                if (field.equals("theme")) {
                    subcategoryQueryBuilder.where().eq(field, BackOffice.Companion.stripAccents(value));
                } else {
                    subcategoryQueryBuilder.where().eq(field, value);
                }
            }
            if (orderBy.equals("orderValue")) {
                subcategoryQueryBuilder.orderByRaw(caseOrderBy);
            }

            subcategoryQueryBuilder.orderBy(orderBy, order);

            if (limit != NO_LIMIT) {
                subcategoryQueryBuilder.limit(limit);
            }

            return getSubcategoryDao().query(subcategoryQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Collects highlighted info items and highlighted calendar items, limiting each query
     * separately, so up to twice limit items can come back. The SQL ordering decides only which
     * rows survive each limit: info items by start_date and start_hour, calendar items by
     * beginTimeInMillis, both newest first. The final order comes from the in-memory sort. On a
     * SQLException, the rows already added are still returned.
     */
    @NotNull
    public List<Item> getHighlights(long limit) {
        List<Item> highlights = new ArrayList<>();
        try {
            QueryBuilder<InfoItem, Integer> infoQueryBuilder = getInfoDao().queryBuilder();
            infoQueryBuilder.where().eq(HIGHLIGHTED, true);
            infoQueryBuilder.orderBy("start_date", false);
            infoQueryBuilder.orderBy("start_hour", false);
            if (limit != NO_LIMIT) {
                infoQueryBuilder.limit(limit);
            }
            highlights.addAll(getInfoDao().query(infoQueryBuilder.prepare()));

            QueryBuilder<CalendarItem, Integer> calendarQueryBuilder = getCalendarDao().queryBuilder();
            calendarQueryBuilder.where().eq(HIGHLIGHTED, true);
            calendarQueryBuilder.orderBy("beginTimeInMillis", false);
            // This query tests limit > 0 while the info query tests NO_LIMIT, so a zero limit
            // reaches limit() only for the info query.
            if (limit > 0) {
                calendarQueryBuilder.limit(limit);
            }

            highlights.addAll(getCalendarDao().query(calendarQueryBuilder.prepare()));


            // Sorts newest first by comparing parsed timestamps: an info item is dated by
            // getLastUpdate and a calendar item by getStartDateFromJson, both read with the
            // pattern yyyy-MM-dd'T'HH:mm:ss. Because of this, info items and calendar items are
            // interleaved in one sequence. If either string fails to parse, compare returns 1,
            // which places the first item after the second.
            Collections.sort(highlights, new Comparator<Item>() {
                @Override
                public int compare(Item one, Item other) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    try {
                        Date o1 = null, o2 = null;
                        if (one instanceof InfoItem && other instanceof InfoItem) {
                            o1 = format.parse(((InfoItem) one).getLastUpdate());
                            o2 = format.parse(((InfoItem) other).getLastUpdate());
                        } else if (one instanceof CalendarItem && other instanceof CalendarItem) {
                            o1 = format.parse(((CalendarItem) one).getStartDateFromJson());
                            o2 = format.parse(((CalendarItem) other).getStartDateFromJson());
                        } else if (one instanceof InfoItem && other instanceof CalendarItem) {
                            o1 = format.parse(((InfoItem) one).getLastUpdate());
                            o2 = format.parse(((CalendarItem) other).getStartDateFromJson());
                        } else if (one instanceof CalendarItem && other instanceof InfoItem) {
                            o1 = format.parse(((CalendarItem) one).getStartDateFromJson());
                            o2 = format.parse(((InfoItem) other).getLastUpdate());
                        }
                        // o2.compareTo(o1) reverses the natural order, so the later time sorts
                        // first. Example: two items on the same day at 10:00 and 12:00 come back
                        // with the 12:00 item first.
                        return o2.compareTo(o1);
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        return 1;
                    }
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return highlights;
    }

    /**
     * Empties the InfoItem, CalendarItem, Option and InterestPoint tables and leaves their image
     * link rows and every other table as they are. The clears run in order, and the first failure
     * stops the rest while earlier tables stay emptied.
     */
    public void deleteLanguageDependentContent() {
        try {
            TableUtils.clearTable(getConnectionSource(), InfoItem.class);
            TableUtils.clearTable(getConnectionSource(), CalendarItem.class);
            TableUtils.clearTable(getConnectionSource(), Option.class);
            TableUtils.clearTable(getConnectionSource(), InterestPoint.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one UserLike row has both this item's id and this user id. A
     * failed query is treated as not liked.
     */
    public boolean userLikesItem(Item item, int userId) {
        try {
            QueryBuilder<UserLike, String> userQueryBuilder = getUserLikesDao().queryBuilder();
            Where where = userQueryBuilder.where();
            where.eq("itemId", item.getId()).and().eq("userId", userId);
            List<UserLike> userList = getUserLikesDao().query(userQueryBuilder.prepare());
            return userList.size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the item back through the DAO of its concrete type, matching the row by id. An Item
     * that is neither an InfoItem nor a CalendarItem is ignored without any error.
     */
    public void updateItem(Item item) {
        try {
            if (item instanceof InfoItem) {
                getInfoDao().update((InfoItem) item);
            } else if (item instanceof CalendarItem) {
                getCalendarDao().update((CalendarItem) item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate inserts the new UserLike when no row has its id yet and otherwise updates
     * that row. Errors are printed and dropped.
     */
    public void likeItem(Item item, int userId) {
        try {
            getUserLikesDao().createOrUpdate(new UserLike(item, userId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every UserLike row for this item and user, so any duplicates go as well. Deleting
     * when nothing matches is not an error.
     */
    public void dislikeItem(Item item, int userId) {
        try {
            DeleteBuilder<UserLike, String> deleteBuilder = getUserLikesDao().deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("itemId", item.getId()).and().eq("userId", userId);
            getUserLikesDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders by distance first, so the CASE bucket and orderValue only break ties between points
     * at the same distance. A limit of zero or less means no limit. If the query throws, the list
     * is still empty because the single addAll is the last step, and that empty list is returned.
     */
    public List<InterestPoint> getPOIs(long limit) {

        List<InterestPoint> pointsOfInterest = new ArrayList<>();
        try {
            QueryBuilder<InterestPoint, Integer> poiQueryBuilder = getInterestPointsDao().queryBuilder();
            poiQueryBuilder.orderBy("distance", true);
            poiQueryBuilder.orderByRaw(caseOrderBy);
            poiQueryBuilder.orderBy("orderValue", true);
            if (limit > 0) {
                poiQueryBuilder.limit(limit);
            }
            pointsOfInterest.addAll(getInterestPointsDao().query(poiQueryBuilder.prepare()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pointsOfInterest;
    }

    /**
     * Returns calendar items by ascending beginTimeInMillis. When upcomingOnly is set, only items
     * starting at or after the current time are kept, so an event that began a moment ago is left
     * out even while it is still running. limit is unboxed by the comparison and must not be null;
     * zero or less means no limit. Returns null on SQLException.
     */
    public List<CalendarItem> getCurrentCalendarEvents(Long limit, boolean upcomingOnly) {

        long currentMillis = System.currentTimeMillis();
        try {
            QueryBuilder<CalendarItem, Integer> calendarQueryBuilder = getCalendarDao().queryBuilder();
            if (upcomingOnly) {
                calendarQueryBuilder.where().ge("beginTimeInMillis", currentMillis);
            }
            calendarQueryBuilder.orderBy("beginTimeInMillis", true);

            if (limit > 0) {
                calendarQueryBuilder.limit(limit);
            }

            return getCalendarDao().query(calendarQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns active publicity of the given type whose date window contains today, ordered
     * ascending by the order column. limit is unboxed by the comparison and must not be null; zero
     * or less means no limit. A SQLException gives an empty list.
     */
    public List<Publicity> queryForActivePublicityWithType(Integer type, Long limit) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentDate = format.format(new Date());
        try {
            QueryBuilder<Publicity, Integer> builder = getPublicityDao().queryBuilder();
            // Dates are compared as text. currentDate is today's "yyyy-MM-dd" in Western digits,
            // and date() cuts the stored value down to "yyyy-MM-dd", so the first and last days
            // both count. A null startDate or
            // endDate leaves that side open. If SQLite can't read a stored value as a date, date()
            // gives NULL, the comparison is not true and the row is left out.
            builder.orderBy("order", true)
                    .where()
                    .eq("type", type)
                    .and()
                    .eq("active", true)
                    .and()
                    .raw("( startDate is null OR " + " '" + currentDate + "' >= date(startDate)) and ( endDate is null OR " + " '" + currentDate + "' <= date(endDate))");
            if(limit > 0)
              builder.limit(limit);

            return getPublicityDao().query(builder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Keeps points whose distance is at most maxDistance and returns the nearest first. With
     * maxDistance 500, a point at 500 is included and one at 501 is not. A limit of zero or less
     * means no limit.
     */
    public List<InterestPoint> getNearestPOIs(long maxDistance, long limit) {
        try {
            QueryBuilder<InterestPoint, Integer> poiQueryBuilder = getInterestPointsDao().queryBuilder();
            poiQueryBuilder.where().le("distance", maxDistance);
            poiQueryBuilder.orderBy("distance", true);
            if (limit > 0) {
                poiQueryBuilder.limit(limit);
            }
            return getInterestPointsDao().query(poiQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Deletes this category's CategoryTrial rows whose trialItem_id is not among the given trials,
     * keeping the links to the passed trials; the TrialItem rows themselves stay. Example: a
     * category linked to trials 1, 2 and 3, called with [1, 3], keeps links 1 and 3.
     */
    public void clearTrialsCategories(Category category, ArrayList<TrialItem> trials) {
        try {
            if (getCategoryTrialDao() != null) {
                DeleteBuilder<CategoryTrial, Integer> builder = getCategoryTrialDao().deleteBuilder();
                Where where = builder.where();
                where.eq("category_id", (category.getId())).and().notIn("trialItem_id", trials);
                builder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders by the CASE bucket and then orderValue ascending. The where clause orderValue >= 0
     * drops NULL rows, since a NULL comparison is never true, and drops negative values too, so
     * only buckets 1 and 3 remain. Example: values 3, 0 and 1 come back as 1, 3, 0. NO_LIMIT
     * returns every matching trial.
     */
    public List<TrialItem> getTrials(long limit) {
        try {
            QueryBuilder<TrialItem, Integer> trialQueryBuilder = getTrialDao().queryBuilder();
            trialQueryBuilder.orderByRaw(caseOrderBy);
            trialQueryBuilder.where().ge("orderValue", 0);
            trialQueryBuilder.orderBy("orderValue", true);
            if (limit != NO_LIMIT) {
                trialQueryBuilder.limit(limit);
            }
            return getTrialDao().query(trialQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns every trial by orderValue ascending, without the CASE bucket. SQLite sorts NULL
     * before any number in ascending order, so trials with no value set come first here, while
     * getTrials leaves them out.
     */
    public List<TrialItem> getAllTrials() {
        try {
            QueryBuilder<TrialItem, Integer> trialQueryBuilder = getTrialDao().queryBuilder();
            trialQueryBuilder.orderBy("orderValue", true);
            return getTrialDao().query(trialQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns all info items by ascending orderValue, with NULL values first as in getAllTrials.
     * Returns an empty list on failure.
     */
    public List<InfoItem> allInfoItems() {
        try {
            QueryBuilder<InfoItem, Integer> builder = getInfoDao().queryBuilder();
            builder.orderBy("orderValue", true);
            return getInfoDao().query(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns teams with no filter, ordered by the CASE bucket and then orderValue ascending.
     * Positive values come first, then unset ones, then zero and negative values.
     */
    public List<Team> getTeams(long limit) {
        try {
            QueryBuilder<Team, Integer> teamQueryBuilder = getTeamDao().queryBuilder();
            teamQueryBuilder.orderByRaw(caseOrderBy);
            teamQueryBuilder.orderBy("orderValue", true);
            if (limit != NO_LIMIT) {
                teamQueryBuilder.limit(limit);
            }
            return getTeamDao().query(teamQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns participants by name ascending, in SQLite's default text order. NO_LIMIT returns all
     * of them; an empty list on failure.
     */
    @NotNull
    public List<Participant> getParticipants(long limit) {
        try {
            QueryBuilder<Participant, Integer> participantQueryBuilder = getParticipantDao().queryBuilder();
            participantQueryBuilder.orderBy("name", true);
            if (limit != NO_LIMIT) {
                participantQueryBuilder.limit(limit);
            }
            return getParticipantDao().query(participantQueryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns the categories linked to the trial through CategoryTrial. Category.id is joined to
     * the link's category_id, keeping only links whose trialItem_id is the trial's id, and the
     * result is ordered by the CASE bucket and then orderValue. SQLException is passed to the
     * caller instead of being caught.
     */
    @NotNull
    public List<Category> getCategoriesFor(@NotNull TrialItem element) throws SQLException {

        QueryBuilder<Category, Integer> categoryBuilder = getCategoryDao().queryBuilder();
        categoryBuilder.orderByRaw(caseOrderBy);
        categoryBuilder.orderBy("orderValue", true);

        QueryBuilder<CategoryTrial, Integer> builder = getCategoryTrialDao().queryBuilder();
        builder.where().eq("trialItem_id", element.getId());

        return categoryBuilder.join("id", "category_id", builder).query();
    }

    /**
     * Returns classification rows whose trial_id and category_id both match, ordered ascending by
     * the CLASSIFICATION column. A failed query yields an empty list.
     */
    public List<Classification> getClassificationsFor(int trialId, int categoryId) {
        try {
            QueryBuilder<Classification, Integer> queryBuilder = getClassificationDao().queryBuilder();
            queryBuilder.orderBy("CLASSIFICATION", true);
            Where where = queryBuilder.where();
            where.eq("trial_id", trialId).and().eq("category_id", categoryId);
            return getClassificationDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
