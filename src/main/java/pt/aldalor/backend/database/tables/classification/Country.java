package pt.aldalor.backend.database.tables.classification;

import android.os.Parcel;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * It must have a Parcelable constructor and extend {@link ClassificationItem}
 */
@DatabaseTable(tableName = "Country")
public class Country extends ClassificationItem {

    /**
     * Teams that belong to the current country
     */
    @ForeignCollectionField
    private ForeignCollection<Team> teams;

    /**
     * Participants of the current country
     */
    @ForeignCollectionField
    private ForeignCollection<Participant> participants;

    /**
     * Parcelable constructor
     * @param in
     */
    protected Country(Parcel in) {
        // Only id and name are restored. The teams and participants collections are not parceled
        // and stay null.
        super(in);
    }

    /**
     * No-argument constructor used by ORMLite and Gson
     */
    protected Country() {
        // ORMLite fills teams and participants only for rows it loads; objects built by Gson have
        // them null.
        super();
    }

}
