/*
 * Maps the InterestPoint table: Gson fills the coordinates, location and order from upper-case
 * JSON keys, and ORMLite stores them next to the Item columns this class inherits. The coordinates
 * are kept as strings exactly as read. distance has no JSON key, so it is set only through
 * setDistance and is then stored like any other column.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A point of interest of the map
 */
@DatabaseTable(tableName = "InterestPoint")
public class InterestPoint extends Item {

    @SerializedName("LATITUDE")
    @DatabaseField
    private String latitude;

    @SerializedName("LONGITUDE")
    @DatabaseField
    private String longitude;

    @SerializedName("LOCATION")
    @DatabaseField
    private String location;

    /**
     * Boxed, so a missing ORDER_VALUE stays null rather than 0.
     */
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    /**
     * Distance to the user, used to sort the points
     */
    @DatabaseField
    private Double distance;

    public InterestPoint() {

    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLocation() {
        return location;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }
}
