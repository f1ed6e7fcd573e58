/*
 * Runs the info-based screens end to end: the news pager, the detailed About list, the item detail
 * with likes, the image grid, the full-screen image viewer and the registration web page. Each
 * test serves one theme's sync answer built from info(), starts the app, navigates from the bottom
 * bar or More, and waits with open() for the screen to be on top and have a view. Lists are filled
 * either by the app's own sync or by pull(), which fires SwipeRefreshLayout's listener by
 * reflection. Images point at the mock server, so a full-screen intent's ImagePath can be compared
 * with server.url for the same image ID.
 */
package pt.aldalor.ecc2019.lists

import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.ListFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.FullScreenImage
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.WebviewSimple
import pt.aldalor.ecc2019.lists.small_rows_list.DetailedList
import pt.aldalor.ecc2019.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.ecc2019.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.ecc2019.photos.gallery.ImageGrid
import pt.aldalor.imageslider.SliderLayout
import java.io.File

class InfoContentTest : AppTestBase() {

    /**
     * Points SOURCE_LINK at the mock server, so images are fetched from it and their URLs can be
     * rebuilt in assertions.
     */
    private fun image(id: Int) = """{"ID":$id,"SOURCE_LINK":"${server.url("/images/$id.png")}","ORDER":0}"""

    /**
     * Builds one info record from its ID. ORDER_VALUE equals the ID, LIKES is always 3, and one
     * option carries "Sub <id>", which the screens show as the subtitle. Each extra number adds
     * one image with that ID.
     */
    private fun info(id: Int, category: String, vararg images: Int) = """{"ID":$id,"TITLE":"Title $id","CATEGORY":"$category",
        "HTML":"<p>Body $id</p>","LINK":"example.org/$id","ORDER_VALUE":$id,"CREATED_ON":"2019-06-01T09:30:00",
        "LAST_UPDATE_ON":"2019-06-01T12:00:00","SHOW_TITLE":true,"LIKES":3,"OPTIONS":[{"ID":${id * 10},"NAME":"Subtitle","VALUE":"Sub $id"}],
        "Images_many":[${images.joinToString(",") { image(it) }}]}"""

    /** Info sync of [theme] answers [items]. */
    private fun serveInfos(theme: String, vararg items: String) =
        serve("theme=$theme&", """{"date":"2019-06-02T00:00:00","deletes":[],"updates":[${items.joinToString(",")}]}""")

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Waits until the top fragment is of the given type and has its view, then casts it.
     */
    private fun <T> open(type: Class<T>): T = await { top()?.takeIf { type.isInstance(it) && it.view != null } }.let { type.cast(it) }

    /** The rows of the themed list's page once it shows [count]. */
    private fun page(list: ViewPagerWithList, count: Int) = await {
        (list.childFragmentManager.fragments.firstOrNull() as? ListFragment)?.listView?.takeIf { it.adapter?.count == count }
    }

    /**
     * Passes null as the view to reuse, so the row is bound fresh.
     */
    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

    /** Pulls the screen's swipe_container as a finger would. */
    private fun pull(root: View) {
        // SwipeRefreshLayout has no public trigger, so its private mListener is read and onRefresh
        // is called directly.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(root.findViewById(R.id.swipe_container)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun newsTabListsSyncedItemsAndARowOpensItsDetail() {
        // Item 1 has image 7 and item 2 has none.
        serveInfos("News", info(1, "News", 7), info(2, "News"))
        startApp()
        click(R.id.action_news)
        val pager = open(ViewPagerWithList::class.java)
        val list = page(pager, 2)
        val first = row(list, 0)
        assertEquals("Title 1", first.findViewById<TextView>(R.id.title).text)
        assertEquals("Sub 1", first.findViewById<TextView>(R.id.subtitle).text)
        // LIKES from the JSON, shown as-is.
        assertEquals("3", first.findViewById<TextView>(R.id.likes).text)
        // CREATED_ON is shown as a two-digit day, an abbreviated month and the year.
        assertEquals("01 Jun 2019", first.findViewById<TextView>(R.id.date).text)
        // rebuilt by the system from its saved state, the page keeps its rows
        val saved = pager.childFragmentManager.saveFragmentInstanceState(pager.childFragmentManager.fragments.first())
        val restored = pt.aldalor.ecc2019.lists.small_rows_list.ListFragment().apply { setInitialSavedState(saved) }
        activity.supportFragmentManager.beginTransaction().add(R.id.main_container, restored).commitNow()
        assertEquals(2, restored.listView.adapter.count)
        activity.supportFragmentManager.beginTransaction().remove(restored).commitNow()

        list.performItemClick(first, 0, 0)
        // The detail receives the clicked item's ID, 1, under "id".
        assertEquals(1, open(InfoDetailFragment::class.java).arguments!!.getInt("id"))
    }

    @Test
    fun detailedListShowsEveryItemInFullAfterARefresh() {
        // Item 11 has one image, item 12 none and item 13 two.
        serveInfos("About%20ECC", info(11, "About ECC", 7), info(12, "About ECC"), info(13, "About ECC", 8, 9))
        startApp()
        click(R.id.action_more_new)
        await { activity.findViewById<View>(R.id.about_bt) }.performClick()
        val screen = open(DetailedList::class.java)
        pull(screen.view!!)
        val list = await { screen.listView.takeIf { it.adapter.count == 3 } }

        val withImage = row(list, 0)
        assertEquals("Title 11", withImage.findViewById<TextView>(R.id.title).text)
        assertEquals(View.VISIBLE, withImage.findViewById<View>(R.id.image_slider_parent).visibility)
        // Both the slider and the web body are shown for an item with an image.
        assertEquals(View.VISIBLE, withImage.findViewById<View>(R.id.web).visibility)
        withImage.findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, started.component!!.className)
        // The full-screen intent carries image 7's server URL.
        assertEquals(server.url("/images/7.png").toString(), started.getStringExtra("ImagePath"))
        // An item without images hides the slider block entirely.
        assertEquals(View.GONE, row(list, 1).findViewById<View>(R.id.image_slider_parent).visibility)
        // the one-image row, recycled for two images, shows their dots again
        val slider = list.adapter.getView(2, withImage, list).findViewById<SliderLayout>(R.id.image_slider)
        assertEquals(View.VISIBLE, slider.pagerIndicator.visibility)
    }

    @Test
    fun infoDetailShowsTheItemAndLikesItOnceLoggedIn() {
        serveInfos("News", info(1, "News", 7))
        // The like endpoint answers the new count, which the detail shows after liking.
        serve("Info/PostLike", "4")
        startApp()
        click(R.id.action_news)
        val list = page(open(ViewPagerWithList::class.java), 1)
        list.performItemClick(row(list, 0), 0, 0)
        val view = open(InfoDetailFragment::class.java).view!!
        assertEquals("Title 1", view.findViewById<TextView>(R.id.title_main).text)
        assertEquals("Sub 1", view.findViewById<TextView>(R.id.subtitle).text)
        assertEquals("01 Jun 2019", view.findViewById<TextView>(R.id.date).text)
        assertEquals("3", view.findViewById<TextView>(R.id.likes_number).text)
        // The click listener sits on the icon's parent, not on the icon itself.
        val like = view.findViewById<View>(R.id.likes_icon).parent as View

        like.performClick()
        // Liking without a stored user shows a dialog, and the negative button dismisses it
        // without liking.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // A stored UserId is what lets the next click post the like.
        preferences.edit().putInt("UserId", 2).commit()
        like.performClick()
        await { view.findViewById<TextView>(R.id.likes_number).text.takeIf { it == "4" } }
        // The posted body must name user 2 and info 1 among its fields.
        assertTrue(requests.any { it.path.contains("Info/PostLike") && it.body.readUtf8().contains(""""user_id":2,"event_id":11,"employee_id":27,"info_id":1""") })
        // The like is also recorded locally for that user.
        assertTrue(App.instance.database.userLikesItem(App.instance.database.infoDao.queryForId(1), 2))

        serve("Info/PostDislike", "3")
        // Clicking an item the user already likes posts a dislike, and the served "3" becomes the
        // shown count.
        like.performClick()
        await { view.findViewById<TextView>(R.id.likes_number).text.takeIf { it == "3" } }
        assertFalse(App.instance.database.userLikesItem(App.instance.database.infoDao.queryForId(1), 2))
    }

    @Test
    fun galleryGridOpensAnImageFullScreenAndIgnoresAnItemWithoutOne() {
        // Item 21 has image 7 and item 22 has none.
        serveInfos("Galeria", info(21, "Galeria", 7), info(22, "Galeria"))
        startApp()
        click(R.id.action_more)
        await { activity.findViewById<View>(R.id.galeria_bt) }.performClick()
        val screen = open(ImageGrid::class.java)
        pull(screen.view!!)
        val grid = await { screen.view!!.findViewById<GridView>(R.id.gridview).takeIf { it.adapter.count == 2 } }

        // Clicking the item without an image starts no activity.
        grid.performItemClick(null, 1, 1)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        grid.performItemClick(null, 0, 0)
        assertEquals(server.url("/images/7.png").toString(), shadowOf(activity).nextStartedActivity.getStringExtra("ImagePath"))
    }

    @Test
    fun fullScreenImageShowsAUrlOrALocalFile() {
        // A separate server answers the decoded PNG bytes once, for the URL pass of the loop.
        val images = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(ByteString.decodeBase64(PNG)!!))) }
        // The same bytes are written to a temporary file for the local-path pass.
        val file = File.createTempFile("photo", ".png").apply { writeBytes(ByteString.decodeBase64(PNG)!!.toByteArray()); deleteOnExit() }
        startApp()
        for (path in listOf(images.url("/images/7.png").toString(), file.path)) {
            val intent = Intent(activity, FullScreenImage::class.java).putExtra("ImagePath", path)
            val screen = Robolectric.buildActivity(FullScreenImage::class.java, intent).setup().get()
            // FullScreenImage's content root holds the ImageView as its first child.
            val image = screen.window.decorView.findViewById<View>(android.R.id.content).let { (it as ViewGroup).getChildAt(0) as ImageView }
            // Each source, URL or file path, must end with a drawable set.
            await { image.drawable }
        }
        images.shutdown()
    }

    @Test
    fun registrationOpensItsPageUnderItsTitle() {
        // The registration page's address is read from this stored parameter.
        preferences.edit().putString("PARAMS_WEBVIEWLINK", "https://example.org/register").commit()
        startApp()
        click(R.id.action_more)
        await { activity.findViewById<View>(R.id.registration_bt) }.performClick()
        val view = open(WebviewSimple::class.java).view!!
        assertEquals("Registration", view.findViewById<TextView>(R.id.title).text)
        val web = view.findViewById<WebView>(R.id.webview)
        assertEquals("https://example.org/register", shadowOf(web).lastLoadedUrl)
        controller.pause()
        // Pausing the activity must also pause the WebView.
        assertTrue(shadowOf(web).wasOnPauseCalled())
    }

    companion object {
        /**
         * Base64 image bytes, decoded with okio wherever they are served or written.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
