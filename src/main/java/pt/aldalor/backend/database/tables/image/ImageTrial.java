package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.TrialItem;

/**
 * Join table between Trial and Image, with a per-link order. The column definitions declare ON
 * DELETE CASCADE for both ends.
 */
@DatabaseTable(tableName = "ImageTrial")
public class ImageTrial {

    /**
     * Primary key: trialId/imageId
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * Trial item
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Trial(id) on delete cascade")
    private TrialItem trialItem;

    /**
     * Image object
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    /**
     * Order of the image
     */
    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageTrial() {

    }

    /******************************************************************************************************************************
     * Methods
     *****************************************************************************************************************************/
    
     /**
     * Links an image to a trial, taking the order from the image
     * @param trialItem
     * @param image
     */
    public ImageTrial(TrialItem trialItem, Image image) {
        // The key is "trialId/imageId", e.g. 12 and 40 give "12/40", so repeating the pair targets
        // the same row. Both arguments must be non-null.
        this.id = trialItem.getId() + "/" + image.getId();
        this.trialItem = trialItem;
        this.image = image;
        // The order is copied once from the image and does not follow later changes to it.
        this.order = image.getOrderFromJson();
    }

    /**
     * Gets the link id
     * @return trialId/imageId
     */
    public String getId() {
        return id;
    }

    /**
     * @return trial item
     */
    public TrialItem getTrialItem() {
        return trialItem;
    }

    /**
     * Sets the trial item
     * @param trialItem
     */
    public void setTrialItem(TrialItem trialItem) {
        // The id is not rebuilt and keeps the previous trial's id.
        this.trialItem = trialItem;
    }

    /**
     * @return image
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
     * @return order
     */
    public Integer getOrder() {
        return order;
    }
}
