/*
 * Connects an interest point to one of its images. The key is the point's id, a slash and the
 * image's id, so each pair has one row, and the link carries the order read with the image.
 * Deleting the interest point or the image cascades to this row.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InterestPoint;

/**
 * Join table between InterestPoint and Image, with a per-link order
 */
@DatabaseTable(tableName = "ImageInterestPoint")
public class ImageInterestPoint {

    /**
     * Primary key: ownerId/imageId
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(foreign = true, columnDefinition = "integer references InterestPoint(id) on delete cascade")
    private InterestPoint interestPoint;

    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageInterestPoint() {

    }

    public ImageInterestPoint(InterestPoint interestPoint, Image image) {
        // Interest point 4 with image 9 gives "4/9"; the same image under point 5 is a separate
        // row, "5/9".
        this.id = interestPoint.getId() + "/" + image.getId();
        this.interestPoint = interestPoint;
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
