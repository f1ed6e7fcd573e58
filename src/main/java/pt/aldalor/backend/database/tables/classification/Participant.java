package pt.aldalor.backend.database.tables.classification;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * It must have a Parcelable constructor and extend {@link ClassificationItem}
 */
@DatabaseTable(tableName = "Participant")
public class Participant extends ClassificationItem {

    /** 
     * Field of the JSON obtained participant's country 
     */
    @SerializedName("COUNTRY_ID")
    private int countryId;

   /** 
    * Field of the JSON obtained participant's team 
    */
    @SerializedName("TEAM_ID")
    private int teamId;

    /** 
     * Field of the JSON obtained participant's dorsal 
     */
    @SerializedName("DORSAL")
    @DatabaseField
    private Integer dorsal;

    /** 
    * Field of the JSON obtained participant's front number 
    */
    @SerializedName("FRONTAL")
    @DatabaseField
    private Integer frontal;

    /** 
     * Field of the JSON obtained participant's description 
     */
    @SerializedName("DESCRIPTION")
    @DatabaseField
    private String description;

    /** 
     * Field of the JSON obtained participant's additional options 
     */
    @SerializedName("OPT1")
    @DatabaseField
    private String option1;

    /**
     * OPT2 to OPT5 are further free-text options, stored like OPT1.
     */
    @SerializedName("OPT2")
    @DatabaseField
    private String option2;

    @SerializedName("OPT3")
    @DatabaseField
    private String option3;

    @SerializedName("OPT4")
    @DatabaseField
    private String option4;

    @SerializedName("OPT5")
    @DatabaseField
    private String option5;

    /**
     * Classifications of the current participant
     */
    @ForeignCollectionField
    private ForeignCollection<Classification> classifications;

    /**
     * Participant's country
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Country country;

    /** 
     * Participant's team 
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Team team;

    /**
     * Parcelable constructor
     */
    protected Participant(Parcel in) {
        // The Parcel carries only id and name. Country, team, dorsal, options and the JSON ids are
        // left at null or 0.
        super(in);
    }

    /**
     * No-argument constructor used by ORMLite and Gson
     */
    protected Participant() {
        super();
    }

    /**************************************************************************************************************************************
     * Methods
     *************************************************************************************************************************************/
    
    /**
     * @return dorsal number, or 0 when not set
     */
    public Integer getDorsal() {
        // A missing dorsal is reported as 0, so callers can unbox safely, but an absent dorsal and
        // a real 0 look the same.
        return dorsal == null ? 0 : dorsal;
    }

    /**
     * @return front number
     */
    public Integer getFrontal() {
        // Unlike getDorsal this can return null, so unboxing it to int may throw.
        return frontal;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return option1
     */
    public String getOption1() {
        return option1;
    }

    /**
     * @return option2
     */
    public String getOption2() {
        return option2;
    }

    /**
     * @return option3
     */
    public String getOption3() {
        return option3;
    }

    /**
     * @return option4
     */
    public String getOption4() {
        return option4;
    }

    /**
     * @return the option5 string
     */
    public String getOption5() {
        return option5;
    }

    /**
     * @return country
     */
    public Country getCountry() {
        // foreignAutoRefresh loads the full Country whenever a participant is read from the
        // database. It is null if no country was set before saving.
        return country;
    }

    /**
     * Gets the actual participant team
     * @return team
     */
    public Team getTeam() {
        return team;
    }

    /**
     * @return country ID
     */
    public int getCountryId() {
        // Filled only by Gson: the field is not a database column, so it is 0 on rows read back
        // from the database.
        return countryId;
    }

    /**
     * @return team ID
     */
    public int getTeamId() {
        // Same as countryId: comes only from JSON and is 0 after a database read.
        return teamId;
    }

    /**
     * @param country
     */
    public void setCountry(Country country) {
        // Sets the stored foreign key on the next save. countryId is left unchanged.
        this.country = country;
    }

    /**
     * @param team team that belongs to the current participant
     */
    public void setTeam(Team team) {
        // Sets the stored team foreign key; teamId is left unchanged.
        this.team = team;
    }
}
