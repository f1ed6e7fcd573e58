package pt.aldalor.backend.database.tables.image;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image of an item. path is the local copy, once downloaded.
 */
@DatabaseTable(tableName = "Image", daoClass = ImageDao.class)
public class Image {

    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;

    @SerializedName("SOURCE_LINK")
    @DatabaseField
    private String sourceLink;

    @DatabaseField
    private String path;

    /**
     * Order read from the JSON; the join tables keep their own copy.
     */
    @SerializedName("ORDER")
    private Integer orderFromJson;

    /**
     * No-argument constructor used by ORMLite and Gson
     */
    public Image() {

    }

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getOrderFromJson() {
        return orderFromJson;
    }
}
