/*
 * Shows the points of interest from the local database as markers on a Google map, and a tapped
 * marker opens its detail screen. The SupportMapFragment is found or added as a child. onMapReady
 * stores the map, centres it, turns on the my-location layer when permission is granted and draws
 * the markers. A location GoogleApiClient connects in onStart and disconnects in onStop, and each
 * connection centres the map again. onResume syncs the points when online and redraws the markers
 * on success. Until the map is ready, every step that touches googleMap does nothing.
 */
package pt.aldalor.ecc2019.map

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions


import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.LOCATION_PERMISSIONS
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * Zoom level used each time the camera is centred.
 */
private const val MAP_ZOOM = 14f

/**
 * The map of the points of interest, opened from More. One marker per point with coordinates;
 * a tap on a marker opens its MapDetailFragment. The points are synced in onResume.
 */
class Maps : Fragment(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks {

    /**
     * Null until onMapReady; centre and enableMyLocation do nothing through the safe call, and
     * showMarkers returns early.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Built in onCreateView, so it is set by the time onStart calls connect.
     */
    private lateinit var googleApiClient: GoogleApiClient

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.maps, container, false)
        Utils.navigationBar(root, getString(R.string.map), activity!!)

        // Utils.centermap reads the user's last location through this client.
        googleApiClient = GoogleApiClient.Builder(activity!!)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build()

        // Reuses a SupportMapFragment the child manager already holds, so a second one is not
        // added on top.
        var mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        if (mapFragment == null) {
            mapFragment = SupportMapFragment()
            childFragmentManager.beginTransaction().replace(R.id.map, mapFragment).commit()
        }
        // The map arrives later in onMapReady.
        mapFragment.getMapAsync(this)

        Utils.checkLocationPermissions(this)
        return root
    }

    /** On open, and again when the navigation bar's reload (MainActivity.reload) resumes the screen. */
    override fun onResume() {
        super.onResume()
        if (Utils.isOnline(activity!!)) update()
    }

    override fun onStart() {
        super.onStart()
        googleApiClient.connect()
    }

    override fun onStop() {
        super.onStop()
        googleApiClient.disconnect()
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // Each marker's tag holds its point's id, set in showMarkers. Returning true consumes the
        // click, so the default info window and camera move do not happen.
        map.setOnMarkerClickListener { marker ->
            openDetail(marker.tag as Int)
            true
        }
        // onMapReady and onConnected may come in either order and both call centre; a call made
        // while googleMap is still null does nothing.
        centre()
        enableMyLocation()
        showMarkers()
    }

    override fun onConnected(bundle: Bundle?) {
        centre()
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only a grant for LOCATION_PERMISSIONS turns on the my-location layer; a denial leaves
        // the map without it.
        if (requestCode == LOCATION_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            enableMyLocation()
        }
    }

    /** Syncs the points of interest and redraws the markers once they are stored. */
    private fun update() {
        App.instance.backOffice.getInterestPoints(object : Listener<Any> {
            override fun onResponse(result: Any?) {
                // The answer may come after the fragment is detached, and getString and the map
                // need it attached.
                if (!isAdded) return
                // A null result is taken as success, and the markers are redrawn from the updated
                // database.
                if (result == null) {
                    showMarkers()
                } else {
                    Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    private fun centre() {
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.centermap(activity!!, googleApiClient), MAP_ZOOM))
    }

    private fun enableMyLocation() {
        // setMyLocationEnabled needs the fine-location permission, so it is called only once that
        // is granted.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap?.setMyLocationEnabled(true)
        }
    }

    private fun showMarkers() {
        val map = googleMap ?: return
        // Old markers are cleared first, so a redraw after a sync does not duplicate them.
        map.clear()
        for (point in App.instance.database.getPOIs(DBHelper.NO_LIMIT)) {
            // No marker is added for a point that fails Utils.itemHasValidCoordinates or whose
            // latitude or longitude text does not parse. A latitude of "38.7" becomes 38.7, but
            // "abc" skips the point.
            if (!Utils.itemHasValidCoordinates(point)) continue
            val latitude = point.latitude.toDoubleOrNull() ?: continue
            val longitude = point.longitude.toDoubleOrNull() ?: continue
            val marker = map.addMarker(MarkerOptions().position(LatLng(latitude, longitude)).title(point.title))
            // The click listener reads this id back.
            marker.tag = point.id
        }
    }

    private fun openDetail(id: Int) {
        val bundle = Bundle()
        // Arguments for MapDetailFragment: the point's id and the map label as theme.
        bundle.putInt("id", id)
        bundle.putString("theme", getString(R.string.map))
        val detail = MapDetailFragment()
        detail.arguments = bundle
        (activity as MainActivity).performTransaction(detail)
    }
}
