/*
 * Models one info entry that Gson reads from service JSON, ORMLite stores in the Info table, and
 * Parcelable passes between Android components. Options arrive from JSON in the options list,
 * which is not persisted, while stored options are read back through the optionsStored foreign
 * collection. Each row can point at a Subcategory row through subCategoryItem, set separately from
 * the subcategoryId number that the JSON provides. The parcel carries the scalar fields only; the
 * options, the subcategory link and highlighted are left out, and the two nullable Integers are
 * written with a leading presence byte.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.database.tables.option.Option;

/**
 * Modelo para a table de Info no Sqlite
 */
@DatabaseTable(tableName = "Info")
public class InfoItem extends Item implements Parcelable {

    /**
     * Both constants equal their field names, which ORMLite uses as column names by default, so
     * queries can filter by category or sort by orderValue.
     */
    public static final String CATEGORY = "category";
    public static final String ORDER_VALUE = "orderValue";

    /**
     * Has no DatabaseField, so this list exists only on objects built by Gson and is empty-handed
     * (null) on rows loaded from SQLite.
     */
    @SerializedName("OPTIONS")
    private ArrayList<Option> options;

    /**
     * ORMLite fills this from Option rows that reference this item; it is not set by Gson.
     */
    @ForeignCollectionField()
    private ForeignCollection<Option> optionsStored;

    /**
     * The raw column definition makes SQLite delete this row when its Subcategory row is deleted,
     * provided foreign key enforcement is on.
     */
    @DatabaseField(canBeNull = true, foreign = true,
            columnDefinition = "integer references Subcategory(id) on delete cascade")
    private SubCategoryItem subCategoryItem;

    /**
     * Not mapped from JSON; only setLastDate assigns it.
     */
    @DatabaseField
    private String lastDate;

    @SerializedName("HIGHLIGHTED")
    @DatabaseField
    private String highlighted;

    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;

    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    @SerializedName("CATEGORY")
    @DatabaseField
    private String category;

    @SerializedName("SUBCATEGORY_ID")
    @DatabaseField
    private int subcategoryId;

    @SerializedName("LIKES")
    @DatabaseField
    private int likes;

    @SerializedName("SHOW_TITLE")
    @DatabaseField
    private boolean showTitle;

    @SerializedName("LANGUAGE_ID")
    @DatabaseField
    private Integer languageId;

    public InfoItem() {
        super();
    }

    /**
     * Mirrors writeToParcel field for field; each nullable Integer is preceded by a byte, so
     * orderValue 5 reads as byte 1 then int 5, while a null reads as a single byte 0 with no int
     * after it.
     */
    protected InfoItem(Parcel in) {
        lastUpdate = in.readString();
        if (in.readByte() == 0) {
            orderValue = null;
        } else {
            orderValue = in.readInt();
        }
        category = in.readString();
        subcategoryId = in.readInt();
        likes = in.readInt();
        showTitle = in.readByte() != 0;
        if (in.readByte() == 0) {
            languageId = null;
        } else {
            languageId = in.readInt();
        }
        lastDate = in.readString();
    }

    public List<Option> getOptions() {
        return options;
    }


    public ForeignCollection<Option> getOptionsStored() {
        return optionsStored;
    }


    /**
     * Returns the same subcategoryId as getSubcategoryId.
     */
    public int getSubcategory() {
        return subcategoryId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getLastDate() {
        return lastDate;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public Integer getLanguageId() {
        return languageId;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public SubCategoryItem getSubCategoryItem() {
        return subCategoryItem;
    }

    public void setSubCategoryItem(SubCategoryItem subCategoryItem) {
        this.subCategoryItem = subCategoryItem;
    }

    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay identical to the Parcel constructor's read order, including both
     * presence bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        if (orderValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(orderValue);
        }
        dest.writeString(category);
        dest.writeInt(subcategoryId);
        dest.writeInt(likes);
        // Stores the boolean as one byte, 1 for true and 0 for false, which the constructor reads
        // back as any non-zero value meaning true.
        dest.writeByte((byte) (showTitle ? 1 : 0));
        if (languageId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(languageId);
        }
        dest.writeString(lastDate);
    }
}
