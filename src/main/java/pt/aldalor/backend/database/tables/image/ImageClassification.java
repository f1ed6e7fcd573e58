package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.Classification;

/**
 * Join table between Classification and Image, with a per-link order. The column definitions
 * declare ON DELETE CASCADE for both ends.
 */
@DatabaseTable(tableName = "ImageClassification")
public class ImageClassification {

    /**
     * Primary key: classificationID/imageID
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * Linked classification
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Classification(id) on delete cascade")
    private Classification classification;

    /**
     * Linked image
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    /**
     * Defines the database image order
     */
    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageClassification() {

    }

    /**************************************************************************************************************************************
     * Methods
     *************************************************************************************************************************************/
     
     /**
     * Links an image to a classification, taking the order from the image
     * @param classification the classification object
     * @param image the image object
     */
    public ImageClassification(Classification classification, Image image) {
        // The key is "classificationId/imageId", e.g. 7 and 40 give "7/40", so one image links to
        // one classification at most once. Both arguments must be non-null.
        this.id = classification.getId() + "/" + image.getId();
        this.classification = classification;
        this.image = image;
        // The order is copied once from the image at link time; later changes to the image do not
        // update it.
        this.order = image.getOrderFromJson();
    }

    /**
     * Gets the link id
     * @return classificationID/imageID
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the image classification
     * @return Classification object return
     */
    public Classification getClassification() {
        return classification;
    }


    /**
     * Sets the classification
     * @param classification
     */
    public void setClassification(Classification classification) {
        // The id is not rebuilt, so it still holds the previous classification's id.
        this.classification = classification;
    }

    /**
     * Gets the image
     * @return image returns the image itself
     */
    public Image getImage() {
        return image;
    }

    /**
     * Sets the image
     * @param image
     */
    public void setImage(Image image) {
        // The id and order are not rebuilt from the new image.
        this.image = image;
    }

    /**
     * @return Image order
     */
    public Integer getOrder() {
        // Boxed value, so it can be null if the image had no order.
        return order;
    }
    
    
}
