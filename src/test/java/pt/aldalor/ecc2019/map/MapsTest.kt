/*
 * Runs the map screen end to end. openMap serves the event parameters, starts the app, stores the
 * map centre in preferences and opens Maps through More's map button. googleMap obtains the
 * GoogleMap through getMapAsync, and markers reads the label views under the map view, waiting
 * until the expected number appear. The tests check the camera centre, the marker labels after a
 * sync and after a reload, and the point detail opened either from a marker or from an AR_InfoId
 * intent extra.
 */
package pt.aldalor.ecc2019.map

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.main_menu.More
import pt.aldalor.imageslider.SliderLayout

class MapsTest : AppTestBase() {

    /**
     * Coordinates are strings, so a test can give an empty latitude. Each extra number adds one
     * image from the mock server.
     */
    private fun point(id: Int, latitude: String, longitude: String, vararg images: Int) = """{"ID":$id,"TITLE":"Point $id",
        "HTML":"<p>Body $id</p>","LATITUDE":"$latitude","LONGITUDE":"$longitude","LOCATION":"Place $id","ORDER_VALUE":$id,
        "CREATED_ON":"2019-06-01T09:30:00","Images_many":[${images.joinToString(",") {
            """{"ID":$it,"SOURCE_LINK":"${server.url("/images/$it.png")}","ORDER":0}""" }}]}"""

    /** The points sync answers [points]. */
    private fun servePoints(vararg points: String) =
        serve("InterestPoint/GetUpdatesAndDeletes", """{"date":"2019-06-02T00:00:00","deletes":[],"updates":[${points.joinToString(",")}]}""")

    private fun <T> open(type: Class<T>): T = await { top()?.takeIf { type.isInstance(it) && it.view != null } }.let { type.cast(it) }

    /** Home, then More's map button; the event centre comes with the backoffice parameters. */
    private fun openMap(): Maps {
        // The centre value holds latitude and longitude split by |.
        serve("GetParamsByEvent", """[{"THEME_NAME":"MAPCENTERCOORDINATES","VALUE":"55.75|37.62"}]""")
        startApp()
        // Stored directly as well, so the map reads the centre without waiting for the parameters
        // sync.
        preferences.edit().putString("PARAMS_MAPCENTERCOORDINATES", "55.75|37.62").commit()
        activity.findViewById<View>(R.id.action_more).performClick()
        open(More::class.java).view!!.findViewById<View>(R.id.mapa_bt).performClick()
        return open(Maps::class.java)
    }

    private fun googleMap(maps: Maps): GoogleMap {
        var map: GoogleMap? = null
        // getMapAsync hands the map to its callback; the await below waits until that callback has
        // stored it.
        await { maps.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment? }.getMapAsync { map = it }
        return await { map }
    }

    /** The marker labels the map shows once there are [count] of them. */
    private fun markers(maps: Maps, count: Int): List<TextView> = await {
        // The map view's first child holds one TextView per marker; it may be missing until the
        // map has drawn.
        val surface = maps.view!!.findViewById<ViewGroup>(R.id.map).getChildAt(0) as ViewGroup?
        (0 until (surface?.childCount ?: 0)).map { surface!!.getChildAt(it) as TextView }.takeIf { it.size == count }
    }

    @Test
    fun mapShowsTheSyncedPointsAroundTheEventCentre() {
        // Point 3 has an empty latitude, so only points 1 and 2 are expected as markers.
        servePoints(point(1, "55.7539", "37.6208"), point(2, "55.7601", "37.6186"), point(3, "", "37.6"))
        val maps = openMap()

        assertEquals(activity.getString(R.string.map), maps.view!!.findViewById<TextView>(R.id.title).text)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // "55.75|37.62" becomes the camera target LatLng(55.75, 37.62).
        assertEquals(LatLng(55.75, 37.62), googleMap(maps).cameraPosition.target)
        // Sorted because marker order is not asserted.
        assertEquals(listOf("Point 1", "Point 2"), markers(maps, 2).map { it.text.toString() }.sorted())
    }

    @Test
    fun reloadSyncsThePointsAgain() {
        servePoints(point(1, "55.7539", "37.6208"))
        val maps = openMap()
        markers(maps, 1)

        // The second answer holds only point 2 and deletes nothing, so point 1's marker is
        // expected to stay.
        servePoints(point(2, "55.7601", "37.6186"))
        maps.view!!.findViewById<View>(R.id.reload).performClick()
        assertEquals(listOf("Point 1", "Point 2"), markers(maps, 2).map { it.text.toString() }.sorted())
    }

    @Test
    fun markerOpensThePointsDetail() {
        servePoints(point(1, "55.7539", "37.6208", 7, 8), point(2, "55.7601", "37.6186"))
        val maps = openMap()
        markers(maps, 2).first { it.text == "Point 1" }.performClick()

        val detail = open(MapDetailFragment::class.java).view!!
        assertEquals(activity.getString(R.string.map), detail.findViewById<TextView>(R.id.title).text)
        assertEquals("Point 1", detail.findViewById<TextView>(R.id.title_main).text)
        assertEquals("Place 1", detail.findViewById<TextView>(R.id.subtitle).text)
        assertTrue(shadowOf(detail.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data.contains("Body 1"))
        // Point 1 has images 7 and 8, so its slider holds two.
        assertEquals(2, detail.findViewById<SliderLayout>(R.id.slider).sliderCount)
    }

    @Test
    fun arExtraOpensThePointsDetail() {
        servePoints(point(1, "55.7539", "37.6208"), point(2, "55.7601", "37.6186"))
        markers(openMap(), 2)

        // A new intent carrying AR_InfoId opens that point's detail, point 2, without any marker
        // being clicked.
        controller.newIntent(Intent().putExtra("AR_InfoId", 2))
        val detail = open(MapDetailFragment::class.java).view!!
        assertEquals("Point 2", detail.findViewById<TextView>(R.id.title_main).text)
        assertEquals("Place 2", detail.findViewById<TextView>(R.id.subtitle).text)
    }
}
