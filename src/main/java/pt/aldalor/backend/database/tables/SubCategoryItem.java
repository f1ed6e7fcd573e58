/*
 * Models a subcategory that Gson reads from service JSON, ORMLite stores in the Subcategory table,
 * and Parcelable passes between Android components. Info rows link to it through their
 * subCategoryItem column and are reached back from here through infosStored. Only lastUpdate and
 * theme go through a parcel, so orderValue and the stored infos are absent on the receiving side.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.jetbrains.annotations.Nullable;

/**
 * Modelo para a table de Subcategory no Sqlite
 */
@DatabaseTable(tableName = "Subcategory")
public class SubCategoryItem extends Item implements Parcelable {

    /**
     * Both constants equal their field names, which ORMLite uses as column names, for filtering by
     * theme or sorting by orderValue.
     */
    public static final String THEME = "theme";
    public static final String ORDER_VALUE = "orderValue";

    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;

    /**
     * The JSON PARENT_NAME value is kept here under the name theme.
     */
    @SerializedName("PARENT_NAME")
    @DatabaseField
    private String theme;

    /**
     * Filled by ORMLite with the InfoItem rows whose subCategoryItem points at this row.
     */
    @ForeignCollectionField
    private ForeignCollection<InfoItem> infosStored;

    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    public SubCategoryItem() {
        super();
    }

    /**
     * Reads the two strings in the order writeToParcel writes them.
     */
    protected SubCategoryItem(Parcel in) {
        lastUpdate = in.readString();
        theme = in.readString();
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(@Nullable String theme) {
        this.theme = theme;
    }

    public static final Creator<SubCategoryItem> CREATOR = new Creator<SubCategoryItem>() {
        @Override
        public SubCategoryItem createFromParcel(Parcel in) {
            return new SubCategoryItem(in);
        }

        @Override
        public SubCategoryItem[] newArray(int size) {
            return new SubCategoryItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        dest.writeString(theme);
    }
}
