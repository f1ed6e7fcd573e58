/*
 * Maps the Classification table. Gson reads the four related ids and the rank, while ORMLite
 * stores the rank plus four foreign columns. The id fields carry no @DatabaseField, so they are
 * not saved; the Category, TrialItem, Participant and Team objects for those ids must be passed to
 * the setters before the row is written. Because of foreignAutoRefresh, rows read back come with
 * those four objects loaded, but their id getters return 0.
 */
package pt.aldalor.backend.database.tables.classification;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.categories.Category;

/**
 * A rank of a participant or team in a category and trial. The ids come from the JSON; the
 * foreign rows are resolved from the local tables when the item is stored.
 */
@DatabaseTable(tableName = "Classification")
public class Classification extends ClassificationItem {

    /**
     * Plain int: a missing key reads as 0, which is also its value on any row read from the
     * database.
     */
    @SerializedName("CATEGORY_ID")
    private int categoryId;

    @SerializedName("TRIAL_ID")
    private int trialId;

    @SerializedName("PARTICIPANT_ID")
    private int participantId;

    @SerializedName("TEAM_ID")
    private int teamId;

    /**
     * Boxed, so a missing rank stays null and is stored as NULL.
     */
    @SerializedName("CLASSIFICATION")
    @DatabaseField
    private Integer classification;

    /**
     * Only the category's id is written to this column; with auto-refresh, a read loads the full
     * Category row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Category category;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private TrialItem trial;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Participant participant;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Team team;

    /**
     * Parcelable constructor
     * @param in
     */
    protected Classification(Parcel in) {
        // Only ClassificationItem reads the parcel; none of this class's own fields are restored
        // from it.
        super(in);
    }

    /**
     * No-argument constructor used by ORMLite and Gson
     */
    protected Classification() {
        super();
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getTrialId() {
        return trialId;
    }

    public int getParticipantId() {
        return participantId;
    }

    public int getTeamId() {
        return teamId;
    }

    public Integer getClassification() {
        return classification;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * If this is left null, the category column is stored as NULL.
     */
    public void setCategory(Category category) {
        this.category = category;
    }

    public TrialItem getTrial() {
        return trial;
    }

    public void setTrial(TrialItem trial) {
        this.trial = trial;
    }

    public Participant getParticipant() {
        return participant;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }
}
