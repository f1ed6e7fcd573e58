package pt.aldalor.backend.database.tables.classification.categories;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.classification.ClassificationItem;
import pt.aldalor.backend.database.tables.classification.TrialItem;

/**
 * A classification category, linked to its trials through CategoryTrial
 */
@DatabaseTable(tableName = "Category")
public class Category extends ClassificationItem {

    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    /**
     * Filled by Gson only; the stored links are CategoryTrial rows.
     */
    @SerializedName("Trials_many")
    private ArrayList<TrialItem> trials;

    /**
     * Parcelable constructor
     * @param in
     */
    protected Category(Parcel in) {
        super(in);
    }

    /**
     * No-argument constructor used by ORMLite and Gson
     */
    protected Category() {
        super();
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public ArrayList<TrialItem> getTrials() {
        return trials;
    }
}
