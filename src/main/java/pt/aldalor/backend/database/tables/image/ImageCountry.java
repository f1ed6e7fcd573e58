/*
 * Join row between a Country and an Image, keyed by the two ids joined with a slash, holding the
 * order the JSON gave the image. Both foreign columns cascade on delete, so deleting a country or
 * an image drops its links.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.Country;

/**
 * Join table between Country and Image, with a per-link order
 */
@DatabaseTable(tableName = "ImageCountry")
public class ImageCountry {

    /**
     * Primary key: ownerId/imageId
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(foreign = true, columnDefinition = "integer references Country(id) on delete cascade")
    private Country country;

    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageCountry() {

    }

    public ImageCountry(Country country, Image image) {
        this.id = country.getId() + "/" + image.getId();
        this.country = country;
        this.image = image;
        // The order belongs to the link rather than to the image, since the Image table has no
        // order column.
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
