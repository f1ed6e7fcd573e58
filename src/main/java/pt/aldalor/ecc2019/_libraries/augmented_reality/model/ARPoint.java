/*
 * Holds one named, numbered point of interest with its image, keeping the position as an Android
 * Location built from latitude, longitude and altitude. Callers set the public x and y fields
 * themselves, and getDistance measures from the point to any other location.
 */
package pt.aldalor.ecc2019._libraries.augmented_reality.model;

import android.location.Location;

import pt.aldalor.backend.database.tables.image.Image;

public class ARPoint {


    /**
     * Mark's Name
     */
    private final String name;
    /**
     * Mark's Location
     */
    private final Location location;

    private final Image image;

    private final int id;

    /**
     * X, Y position
     */
    public float x, y;


    /**
     * The "ARPoint" string is only the provider label of the new Location; the coordinates come
     * from the three arguments.
     */
    public ARPoint(int id, String name, Image image, double lat, double lon, double alt) {
        this.name = name;
        this.location = new Location("ARPoint");
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
        this.location.setAltitude(alt);
        this.image = image;
        this.id = id;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    /**
     * distanceTo gives metres as a float, and the cast truncates, so 12.9 m comes back as 12.
     */
    public int getDistance(Location currentLocation) {
        return (int) location.distanceTo(currentLocation);
    }

    public Image getImage() {
        return image;
    }

    public int getId() {
        return id;
    }
}
