package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * Fields shared by the content tables (Info, Calendar, Subcategory, Trial, InterestPoint). The
 * columns take the field names.
 */
public class Item {

    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;

    @SerializedName("TITLE")
    @DatabaseField
    private String title;

    @SerializedName("DESCRIPTION")
    @DatabaseField
    private String description;

    @SerializedName("HTML")
    @DatabaseField
    private String html;

    @SerializedName("LINK")
    @DatabaseField
    private String link;

    /**
     * Colour of the item, as a hex string
     */
    @SerializedName("TAG")
    @DatabaseField
    private String tag;

    @SerializedName("CREATED_ON")
    @DatabaseField
    private String createdOn;

    /**
     * Day and hour for display, filled from createdOn (or the event date) when the item is synced
     */
    @DatabaseField
    private String start_date;

    @DatabaseField
    private String start_hour;

    /**
     * Filled by Gson only; the stored images are linked through the Image join tables.
     */
    @SerializedName("Images_many")
    private ArrayList<Image> images;

    public Item() {

    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getHtml() {
        return html;
    }

    public String getLink() {
        return link;
    }

    public String getTag() {
        return tag;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getStartDate() {
        return start_date;
    }

    public void setStartDate(String startDate) {
        this.start_date = startDate;
    }

    public String getStartHour() {
        return start_hour;
    }

    public void setStartHour(String startHour) {
        this.start_hour = startHour;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    /**
     * @return the day shown in lists
     */
    public String getFormatedDate() {
        return start_date;
    }
}
