package pt.aldalor.ecc2019.lists

import android.content.DialogInterface
import android.support.v4.app.ListFragment
import android.view.View
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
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
import java.io.ByteArrayOutputStream

class InfoContentTest : AppTestBase() {

    private fun image(id: Int) = """{"ID":$id,"SOURCE_LINK":"${server.url("/images/$id.png")}","ORDER":0}"""

    private fun info(id: Int, category: String, vararg images: Int) = """{"ID":$id,"TITLE":"Title $id","CATEGORY":"$category",
        "HTML":"<p>Body $id</p>","LINK":"example.org/$id","ORDER_VALUE":$id,"CREATED_ON":"2019-06-01T09:30:00",
        "LAST_UPDATE_ON":"2019-06-01T12:00:00","SHOW_TITLE":true,"LIKES":3,"OPTIONS":[{"ID":${id * 10},"NAME":"Subtitle","VALUE":"Sub $id"}],
        "Images_many":[${images.joinToString(",") { image(it) }}]}"""

    /** Info sync of [theme] answers [items]. */
    private fun serveInfos(theme: String, vararg items: String) =
        serve("theme=$theme&", """{"date":"2019-06-02T00:00:00","deletes":[],"updates":[${items.joinToString(",")}]}""")

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun <T> open(type: Class<T>): T = await { top()?.takeIf { type.isInstance(it) && it.view != null } }.let { type.cast(it) }

    /** The rows of the themed list's page once it shows [count]. */
    private fun page(list: ViewPagerWithList, count: Int) = await {
        (list.childFragmentManager.fragments.firstOrNull() as? ListFragment)?.listView?.takeIf { it.adapter?.count == count }
    }

    private fun row(list: android.widget.ListView, position: Int): View =
        list.adapter.getView(position, null, list)

    @Test
    fun newsTabListsSyncedItemsAndARowOpensItsDetail() {
        serveInfos("News", info(1, "News", 7), info(2, "News"))
        startApp()
        click(R.id.action_news)
        val list = page(open(ViewPagerWithList::class.java), 2)
        val first = row(list, 0)
        assertEquals("Title 1", first.findViewById<TextView>(R.id.title).text)
        assertEquals("Sub 1", first.findViewById<TextView>(R.id.subtitle).text)
        assertEquals("3", first.findViewById<TextView>(R.id.likes).text)
        assertEquals("01 Jun 2019", first.findViewById<TextView>(R.id.date).text)

        list.performItemClick(first, 0, 0)
        val detail = open(InfoDetailFragment::class.java)
        assertEquals("Title 1", detail.view!!.findViewById<TextView>(R.id.title_main).text)
    }
}
