/*
 * Records which images an info item shows and in what order. The constructor builds the key as
 * infoItemId/imageId, so each pair is unique, and keeps the image's JSON order. The cascading
 * foreign keys remove the link together with its info item or image.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Join table between Info and Image, with a per-link order
 */
@DatabaseTable(tableName = "ImageInfo")
public class ImageInfo {

    /**
     * Primary key: ownerId/imageId
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * Holds only the info item's id; foreignAutoRefresh is not set, so a read does not load the
     * rest of the row.
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Info(id) on delete cascade")
    private InfoItem infoItem;

    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageInfo() {

    }

    public ImageInfo(InfoItem infoItem, Image image) {
        this.id = infoItem.getId() + "/" + image.getId();
        this.infoItem = infoItem;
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
