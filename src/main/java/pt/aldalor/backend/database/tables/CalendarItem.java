/*
 * Models one calendar entry three ways: Gson fills the annotated fields from service JSON, ORMLite
 * stores them as a row of the Calendar table, and Parcelable lets an instance travel between
 * Android components. The JSON supplies the date, time, location and highlight strings as text,
 * while calendarEventId and the begin and end millisecond values are set afterwards through
 * setters. Only lastUpdate, startDateFromJson, location and time go through a parcel, so the other
 * fields arrive at their defaults on the receiving side.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Modelo do calendario para preenchimento da BD.
 */
@DatabaseTable(tableName = "Calendar")
public class CalendarItem extends Item implements Parcelable {

    /**
     * Equals the field name beginTimeInMillis, which ORMLite uses as the column name by default,
     * so queries can sort or filter on that column through this constant.
     */
    public static final String TIME_IN_MILIS = "beginTimeInMillis";

    /**
     * Has no SerializedName, so it is filled through setCalendarEventId rather than from the
     * service's upper-case JSON keys.
     */
    @DatabaseField
    private int calendarEventId;

    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;

    /**
     * Holds the DATE value exactly as the JSON sent it; nothing here parses it.
     */
    @SerializedName("DATE")
    @DatabaseField
    private String startDateFromJson;

    @SerializedName("HIGHLIGHTED")
    @DatabaseField
    private String highlighted;

    @SerializedName("LOCATION")
    @DatabaseField
    private String location;

    @SerializedName("TIME")
    @DatabaseField
    private String time;

    /**
     * Boxed Long so a stored row can hold null until setBeginTimeInMillis or setEndTimeInMillis
     * assigns a value.
     */
    @DatabaseField
    private Long beginTimeInMillis;

    @DatabaseField
    private Long endTimeInMillis;

    public CalendarItem() {

    }

    /**
     * Reads the four strings in the same order writeToParcel writes them; changing one order
     * without the other shifts every value into the wrong field.
     */
    protected CalendarItem(Parcel in) {
        lastUpdate = in.readString();
        startDateFromJson = in.readString();
        location = in.readString();
        time = in.readString();
    }

    public String getStartDateFromJson() {
        return startDateFromJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        dest.writeString(startDateFromJson);
        dest.writeString(location);
        dest.writeString(time);
    }

    /**
     * Android calls this to rebuild instances from a parcel, delegating to the Parcel constructor
     * above.
     */
    public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };

    public int getCalendarEventId() {
        return calendarEventId;
    }

    public void setCalendarEventId(int calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLocation() {
        return location;
    }

    public String getTime() {
        return time;
    }

    public Long getBeginTimeInMillis() {
        return beginTimeInMillis;
    }

    public void setBeginTimeInMillis(Long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public Long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(Long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }
}
