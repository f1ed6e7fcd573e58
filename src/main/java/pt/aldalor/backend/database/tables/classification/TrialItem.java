package pt.aldalor.backend.database.tables.classification;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;

import org.jetbrains.annotations.Nullable;

import pt.aldalor.backend.database.tables.Item;

/**
 * Trial item stored in the Trial table, extends {@link Item}
 */

@DatabaseTable(tableName = "Trial")
public class TrialItem extends Item {

    /**
     * Order value constant
     */
    public static final String ORDER_VALUE = "orderValue";

    /**
     * SUBTITLE field of the JSON obtained trial
     */
    @SerializedName("SUBTITLE")
    @DatabaseField
    private String subtitle;

    /**
     * OPT1 field of the JSON obtained trial
     */
    @SerializedName("OPT1")
    @DatabaseField
    private String option1;

    /**
     * OPT2 field of the JSON obtained trial
     */
    @SerializedName("OPT2")
    @DatabaseField
    private String option2;

    /**
     * DISTANCE field of the JSON obtained trial
     */
    @SerializedName("DISTANCE")
    @DatabaseField
    private double distance;

    /**
     * START_LOCATION field of the JSON obtained trial
     */
    @SerializedName("START_LOCATION")
    @DatabaseField
    private String startLocation;

    /**
     * END_LOCATION field of the JSON obtained trial
     */
    @SerializedName("END_LOCATION")
    @DatabaseField
    private String endLocation;

    /**
     * START_DATE field from JSON
     */
    @SerializedName("START_DATE")
    @DatabaseField
    private String startDateFromJson;

    /**
     * End date field from JSON
     */
    @SerializedName("END_DATE")
    @DatabaseField
    private String endDateFromJson;

    /**
     * VIDEO_LINK field from JSON
     */
    @SerializedName("VIDEO_LINK")
    @DatabaseField
    private String videoLink;

    /**
     * ORDER_VALUE field from JSON
     */
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    /**
     * END DATE of the current trial
     */
    @DatabaseField
    private String end_date;

    /**
     * END HOUR of the current trial
     */
    @DatabaseField
    private String end_hour;

    /**
     * Classifications of the trial
     */
    @ForeignCollectionField
    private ForeignCollection<Classification> classifications;

    /**
     * No-argument constructor used by ORMLite and Gson
     */
    protected TrialItem() {
        // No Parcel constructor here, unlike the ClassificationItem types. ORMLite and Gson both
        // build instances through this.
        super();
    }

    /***************************************************************************************************
     * Methods
     **************************************************************************************************/

     /**
     * Sets the end date
     * @param end_date
     */
    public void setEndDateFromJson(@Nullable String end_date) {
        this.end_date = end_date;
    }

    /**
     * Sets the end hour
     * @param end_hour the end hour string
     */
    public void setEndHour(@Nullable String end_hour) {
        // end_hour has no JSON key annotation; this setter is where it gets its value. Null is
        // accepted.
        this.end_hour = end_hour;
    }

    /**
     * Gets the start date
     * @return start date
     */
    public String getStartDateFromJson() {
        // Returned as the raw string from JSON, not parsed or validated.
        return startDateFromJson;
    }

    /**
     * Gets the end date from JSON
     * @return end date
     */
    public String getEndDateFromJson() {
        return endDateFromJson;
    }

    /**
     * Gets method of subtitle
     * @return subtitle string 
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Gets method of videolink
     * @return video link string
     */
    public String getVideoLink() {
        return videoLink;
    }

    /**
     * @return option1 string
     */
    public String getOption1() {
        return option1;
    }

    /**
     * @return option2 string
     */
    public String getOption2() {
        return option2;
    }

    /**
     * Formats the distance in km above 1000 m, in m otherwise, empty when zero
     * @return distance string
     */
    public String getDistance() {
        // Strictly greater than 1000: 1500 gives "1.5km", but exactly 1000 gives "1000m". Zero
        // counts as "no distance" and gives an empty string. Negative values fall through to the
        // metre branch, e.g. -5 gives "-5m".
        if (distance > 1000) {
            // "#.0" always prints one decimal, e.g. 12345 gives "12.3km". The decimal separator
            // follows the default locale, so it may print "12,3km".
            return new DecimalFormat("#.0").format(distance / 1000) + "km";
        } else if (distance == 0) {
            return "";
        }
        // The cast truncates rather than rounds: 999.9 gives "999m".
        return (int) distance + "m";
    }

    /**
     * Gets the start location 
     * @return start location string
     */
    public String getStartLocation() {
        return startLocation;
    }

    /**
     * Gets the end location
     * @return end location string
     */
    public String getEndLocation() {
        return endLocation;
    }

    /**
     * Gets the end date
     * @return end_date string
     */
    public String getEndDate() {
        return end_date;
    }

    /**
     * Gets the end hour of the item
     * @return end hour string
     */
    public String getEndHour() {
        return end_hour;
    }
  
}
