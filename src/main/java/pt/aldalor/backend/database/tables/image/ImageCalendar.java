/*
 * Links a Calendar row to an Image row with an order of its own, so one image can take a different
 * place under each owner. The constructor derives the key from both ids and copies the image's
 * JSON order. Because of on delete cascade, deleting either row removes the link.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.CalendarItem;

/**
 * Join table between Calendar and Image, with a per-link order
 */
@DatabaseTable(tableName = "ImageCalendar")
public class ImageCalendar {

    /**
     * Primary key: ownerId/imageId
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(foreign = true, columnDefinition = "integer references Calendar(id) on delete cascade")
    private CalendarItem calendarItem;

    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageCalendar() {

    }

    public ImageCalendar(CalendarItem calendarItem, Image image) {
        // Calendar item 7 with image 3 gives "7/3", so saving the same pair again targets a single
        // row.
        this.id = calendarItem.getId() + "/" + image.getId();
        this.calendarItem = calendarItem;
        this.image = image;
        this.order = image.getOrderFromJson();
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public Integer getOrder() {
        return order;
    }
}
