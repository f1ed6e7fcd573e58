/*
 * Maps the Publicity table. Gson fills the ad's fields from upper-case JSON keys, and ORMLite also
 * stores four local columns that have no JSON key: autoClose, pathToFile and the print and click
 * counters. In this class those four change only through their setters. The counters are primitive
 * ints, so on a freshly parsed ad they start at 0.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An ad, with the prints and clicks counted since the last upload
 */
@DatabaseTable(tableName = "Publicity")
public class Publicity {

    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;

    /**
     * Image of the ad
     */
    @SerializedName("SOURCE_LINK")
    @DatabaseField
    private String sourceLink;

    /**
     * Link opened by a click
     */
    @SerializedName("URL")
    @DatabaseField
    private String url;

    @SerializedName("TYPE")
    @DatabaseField
    private Integer type;

    /**
     * Primitive, so a missing ACTIVE key reads as false.
     */
    @SerializedName("ACTIVE")
    @DatabaseField
    private boolean active;

    @SerializedName("START_DATE")
    @DatabaseField
    private String startDate;

    @SerializedName("END_DATE")
    @DatabaseField
    private String endDate;

    @SerializedName("ORDER")
    @DatabaseField
    private Integer order;

    /**
     * A primitive int, so a missing WEIGHT reads as 0, and getWeight never returns null.
     */
    @SerializedName("WEIGHT")
    @DatabaseField
    private int weight;

    /**
     * Seconds after which the ad closes by itself
     */
    @SerializedName("IS_AUTO_CLOSE_TIME")
    @DatabaseField
    private Integer isAutoCloseTime;

    /**
     * No JSON key and no getter here; only setAutoClose writes it in this class.
     */
    @DatabaseField
    private boolean autoClose;

    @DatabaseField
    private String pathToFile;

    /**
     * The setter replaces the count rather than adding to it, so counting one print means passing
     * getNumberOfPrints() + 1, e.g. 4 becomes 5.
     */
    @DatabaseField
    private int numberOfPrints;

    @DatabaseField
    private int numberOfClicks;

    public Publicity() {

    }

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public String getUrl() {
        return url;
    }

    public int getWeight() {
        return weight;
    }

    public Integer getIsAutoCloseTime() {
        return isAutoCloseTime;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public int getNumberOfPrints() {
        return numberOfPrints;
    }

    public void setNumberOfPrints(int numberOfPrints) {
        this.numberOfPrints = numberOfPrints;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }
}
