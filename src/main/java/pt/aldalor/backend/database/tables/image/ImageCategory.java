/*
 * Links a Category row to an Image row. Both objects must be given to the two-argument
 * constructor, which reads their ids to form the key. The link's order comes from the image's JSON
 * ORDER and is null when that key was absent.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.categories.Category;

/**
 * Join table between Category and Image, with a per-link order
 */
@DatabaseTable(tableName = "ImageCategory")
public class ImageCategory {

    /**
     * Primary key: ownerId/imageId
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * ORMLite writes only the category's id to this column, under its default name category_id.
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Category(id) on delete cascade")
    private Category category;

    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageCategory() {

    }

    public ImageCategory(Category category, Image image) {
        this.id = category.getId() + "/" + image.getId();
        this.category = category;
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
