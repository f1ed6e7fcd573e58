// Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), which draws only
// through Google Play services; written from the app's calls only.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: it keeps the camera and the markers the app sets and draws them plainly, a light
 * background with one dot and title per marker, placed by Web Mercator around the camera target.
 * A tap on a marker goes to the marker click listener.
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Surface surface;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context) {
        surface = new Surface(context);
    }

    View getView() {
        return surface;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        markers.add(marker);

        Context context = surface.getContext();
        int dot = dp(12);
        GradientDrawable dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        dotDrawable.setSize(dot, dot);

        // This stub draws the title as an always-visible label beside a dot, while the SDK draws a
        // pin and shows the title only in an info window.
        TextView label = new TextView(context);
        label.setText(marker.getTitle());
        label.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setCompoundDrawablesWithIntrinsicBounds(dotDrawable, null, null, null);
        label.setCompoundDrawablePadding(dp(4));
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // This stub ignores the listener's return value; the SDK, on false, centres
                    // the camera on the marker and opens its info window.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        surface.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = CameraPosition.fromLatLngZoom(update.target, update.zoom);
        surface.requestLayout();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void clear() {
        markers.clear();
        surface.removeAllViews();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** As in the SDK, turning the layer on without a location permission throws. */
    public void setMyLocationEnabled(boolean enabled) {
        // When permission is held, this stub draws no location layer, unlike the SDK, which shows
        // the device's position.
        Context context = surface.getContext();
        if (enabled
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    private int dp(int value) {
        return Math.round(value * surface.getResources().getDisplayMetrics().density);
    }

    /** Child i is the label of markers.get(i). */
    private final class Surface extends FrameLayout {

        Surface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xDF));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            double world = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
            double centreX = x(camera.target.longitude, world);
            double centreY = y(camera.target.latitude, world);
            int halfDot = dp(6);
            for (int i = 0; i < getChildCount(); i++) {
                View label = getChildAt(i);
                LatLng position = markers.get(i).getPosition();
                int dotX = (int) Math.round((right - left) / 2.0 + x(position.longitude, world) - centreX);
                int dotY = (int) Math.round((bottom - top) / 2.0 + y(position.latitude, world) - centreY);
                int l = dotX - halfDot;
                int t = dotY - label.getMeasuredHeight() / 2;
                label.layout(l, t, l + label.getMeasuredWidth(), t + label.getMeasuredHeight());
            }
        }

        private double x(double longitude, double world) {
            return (longitude + 180) / 360 * world;
        }

        private double y(double latitude, double world) {
            double sin = Math.sin(Math.toRadians(latitude));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        }
    }
}
