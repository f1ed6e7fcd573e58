// Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), which draws only
// through Google Play services; written from the app's calls only.
package com.google.android.gms.maps.model;

/** A marker on the map, made only by GoogleMap.addMarker; the app hangs its own data on the tag. */
public final class Marker {

    private final LatLng position;
    private final String title;
    private Object tag;

    /** Not in the SDK's public API; GoogleMap.addMarker is the only caller. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
