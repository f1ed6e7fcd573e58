package pt.aldalor.backend.database.tables.classification;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

/** 
 * Classification item class
 *
 */
public class ClassificationItem implements Parcelable {
    /**
     * Must stay equal to the field name "name", because ORMLite names each column after its field
     * unless told otherwise.
     */
    public static final String NAME = "name";

    /** 
     * ID: is the primary key and prevents duplicate content creating by itself 
     */
    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;

    /** 
     * Name of the classification item 
     */
    @SerializedName("NAME")
    @DatabaseField
    private String name;

    /** 
     * Images list of the classification item. (this field is setted by the gson lib) 
     */
    @SerializedName("Images_many")
    private ArrayList<Image> images;

    /** 
     * Parcelable constructor (attribuiton of the variables values):
     * @param in
     */
    protected ClassificationItem(Parcel in) {
        // Read order must match writeToParcel: id first, then name. Images are not parceled, so
        // getImages() returns null on an unparceled item.
        id = in.readInt();
        name = in.readString();
    }

    /**
     * Parcelable class creator
     */
    public static final Creator<ClassificationItem> CREATOR = new Creator<ClassificationItem>() {
        /**
         * Create parcelable classification item
         * @param in
         * @return classification item
         */
        @Override
        public ClassificationItem createFromParcel(Parcel in) {
            return new ClassificationItem(in);
        }

        /**
         * Creates an array of classification items
         * @param size
         * @return classification item array
         */
        @Override
        public ClassificationItem[] newArray(int size) {
            return new ClassificationItem[size];
        }
    };

    /** 
     * No-argument constructor used by ORMLite and Gson
     **/
    protected ClassificationItem() {
        
    }

    /***************************************************************************************************
     * Methods
     **************************************************************************************************/
     
    @Override
    public boolean equals(Object otherItem) {
        // Null and foreign types fail here, so the cast below cannot throw.
        if (!(otherItem instanceof ClassificationItem)) {
            return false;
        }
        ClassificationItem item = (ClassificationItem) otherItem;
        // Ids alone are not enough: a Country and a Team with the same id are not equal, because
        // the runtime classes must match too.
        return getId() == item.getId() && getClass().equals(otherItem.getClass());
    }

    @Override
    public int hashCode() {
        // Built from the same id and class as equals, so equal items hash alike.
        return 31 * getClass().hashCode() + getId();
    }

    /**
     * @return database id
     */
    public int getId() {
        return id;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @return images
     */
    public ArrayList<Image> getImages() {
        return images;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id and name cross the Parcel; keep this order in step with the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(name);
    }
}
