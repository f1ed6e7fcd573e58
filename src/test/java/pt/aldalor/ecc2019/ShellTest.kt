/*
 * Drives the full app built by AppTestBase through its main screens and checks what the user would
 * see. Data reaches the database either through serve plus an app start or reload, or through
 * syncNews, which calls backOffice directly and waits for the rows. Screens are opened by clicking
 * bottom navigation items, by activity.performTransaction, or by starting MainActivity with intent
 * extras, and top() reports which fragment is in front. The tests cover startup and pull to
 * refresh, navigation and Back, notification extras, the rotating banners, the update dialog,
 * search, the login labels, the reload button and the saved locale.
 */
package pt.aldalor.ecc2019

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.ecc2019.calendar.CalendarDetailFragment
import pt.aldalor.ecc2019.calendar.CalendarMain
import pt.aldalor.ecc2019.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.ecc2019.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.ecc2019.main_menu.MainMenu
import pt.aldalor.ecc2019.main_menu.More
import pt.aldalor.ecc2019.main_menu.MoreEcc
import pt.aldalor.ecc2019.main_menu.requireView
import pt.aldalor.ecc2019.map.MapDetailFragment
import pt.aldalor.ecc2019.selfie.ImagePager
import pt.aldalor.ecc2019.user_profile.UserProfile
import pt.aldalor.imageslider.SliderLayout

class ShellTest : AppTestBase() {

    /**
     * JSON for one News item. highlighted decides whether it also counts as a highlight for the
     * home slider.
     */
    private fun info(id: Int, title: String, highlighted: Boolean = false) =
        """{"ID":$id,"TITLE":"$title","CATEGORY":"News","HIGHLIGHTED":$highlighted,"CREATED_ON":"2019-06-01T09:30:00",
           "LAST_UPDATE_ON":"2019-06-01T09:30:00","OPTIONS":[],"Images_many":[]}"""

    private fun page(vararg items: String) = """{"date":"2019-06-02T00:00:00","deletes":[],"updates":[${items.joinToString(",")}]}"""

    /**
     * Serves the given items as the news page, syncs with no listener and waits until the number
     * of stored info items matches.
     */
    private fun syncNews(vararg items: String) {
        serve("Info/GetUpdatesAndDeletes/11", page(*items))
        App.instance.backOffice.getInfos(null, "News", 0, 100)
        await { App.instance.database.allInfoItems().takeIf { it.size == items.size } }
    }

    /**
     * Opens the detail of info item 1 in the News theme, which the test must have synced first.
     */
    private fun openDetail() = activity.performTransaction(InfoDetailFragment().apply {
        arguments = android.os.Bundle().apply { putInt("id", 1); putString("theme", "News") }
    })

    /**
     * Clicks a view in the activity, then runs the main looper so that the fragment transaction it
     * starts takes effect.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }

    @Test
    fun startsToHomeAndPullToRefreshSyncsTheSlider() {
        // The same two items are served both as highlights and as the News list.
        serve("Info/GetUpdatesAndDeletesHighlights", page(info(1, "Welcome", true), info(2, "Race day", true)))
        serve("Info/GetUpdatesAndDeletes/11", page(info(1, "Welcome", true), info(2, "Race day", true)))
        startApp()
        val home = top() as MainMenu
        assertEquals(2, home.requireView().findViewById<TabLayout>(R.id.tab_layout).tabCount)

        val swipe = home.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Reads the refresh listener by reflection so the test can call onRefresh directly, the
        // way a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        val slider = home.requireView().findViewById<SliderLayout>(R.id.image_slider_main)
        // Before the refresh no highlights are stored, so the slider is hidden.
        assertEquals(View.GONE, slider.visibility)
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Waits for one slide per highlighted item, 2 here, after which the slider is shown.
        await { if (slider.sliderCount == 2) true else null }
        assertEquals(View.VISIBLE, slider.visibility)
        // One refresh syncs the highlights, the News list and the calendar.
        val paths = requests.map { it.path }
        assertTrue(paths.any { it.contains("GetUpdatesAndDeletesHighlights") })
        assertTrue(paths.any { it.contains("Info/GetUpdatesAndDeletes/11") && it.contains("theme=News") })
        assertTrue(paths.any { it.contains("Agenda/GetUpdatesAndDeletes") })
    }

    @Test
    fun bottomNavigationSwitchesTheRootScreens() {
        startApp()
        // Each bottom navigation item replaces the root screen with its own fragment.
        click(R.id.action_news)
        assertTrue(top() is ViewPagerWithList)
        click(R.id.action_calendar)
        assertTrue(top() is CalendarMain)
        click(R.id.action_more)
        assertTrue(top() is More)
        click(R.id.action_more_new)
        assertTrue(top() is MoreEcc)
        click(R.id.action_home)
        assertTrue(top() is MainMenu)
    }

    @Test
    fun backPopsTheStackRestoresTheBarAndExitsOnTheSecondPress() {
        startApp()
        // Syncs item 1 so that openDetail has something to show.
        syncNews(info(1, "Welcome"))
        click(R.id.action_more)
        openDetail()
        await { if (top() is InfoDetailFragment) true else null }
        // A detail screen hides the bottom navigation.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_navigation).visibility)

        // Back pops the detail off the stack, returns to More and shows the bar again.
        activity.onBackPressed()
        idle()
        assertTrue(top() is More)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_navigation).visibility)

        // At a root screen, the first Back only shows a toast and the second one finishes the
        // activity.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationAndArExtrasOpenTheirDetail() {
        // The data is synced before any activity starts, so the extras can be resolved at launch.
        syncNews(info(3, "Result"))
        serve("Agenda/GetUpdatesAndDeletes", page("""{"ID":4,"TITLE":"Race","DATE":"2099-07-01T10:00:00","Images_many":[]}"""))
        App.instance.backOffice.getCalendar(null, 0, 100)
        serve("InterestPoint/GetUpdatesAndDeletes", page("""{"ID":5,"TITLE":"Stand","LATITUDE":"38.7","LONGITUDE":"-9.1","CREATED_ON":"2019-06-01T09:30:00","Images_many":[]}"""))
        App.instance.backOffice.getInterestPoints(null, 0, 100)
        await { App.instance.database.getPOIs(-1).firstOrNull() }
        await { App.instance.database.getCurrentCalendarEvents(-1, false).firstOrNull() }
        // Starts a fresh MainActivity with the given extras and waits for a screen other than home
        // to be on top.
        fun open(extras: Intent.() -> Unit): Any? {
            controller = Robolectric.buildActivity(MainActivity::class.java, Intent(App.instance, MainActivity::class.java).apply(extras)).setup()
            return await { top()?.takeIf { it !is MainMenu } }
        }
        // A notification with an info id and category opens the info detail; one with a calendar
        // id opens the event detail.
        assertTrue(open { putExtra("Notification_InfoId", 3); putExtra("Notification_Category", "News") } is InfoDetailFragment)
        assertTrue(open { putExtra("Notification_CalendarId", 4) } is CalendarDetailFragment)
        val map = open { putExtra("AR_InfoId", 5) }
        assertTrue(map is MapDetailFragment)
        // The AR extra opens the map detail of interest point 5.
        assertEquals(5, (map as MapDetailFragment).arguments!!.getInt("id"))
    }

    @Test
    fun bannersRotateByWeightCountPrintsAndClicksAndOpenTheLink() {
        // Banner 7 has weight 2 and a URL with no scheme. Banner 8 has weight 1.
        serve("Publicity/GetUpdatesAndDeletes", page(
            """{"ID":7,"SOURCE_LINK":"http://img/7.png","URL":"www.sponsor.example","TYPE":1,"ACTIVE":true,"ORDER":1,"WEIGHT":2}""",
            """{"ID":8,"SOURCE_LINK":"http://img/8.png","URL":"http://other.example","TYPE":1,"ACTIVE":true,"ORDER":2,"WEIGHT":1}"""))
        startApp()
        // Reloading syncs the banners that were served above.
        activity.reload()
        await { App.instance.database.queryForActivePublicityWithType(PUB_BANNER, -1).takeIf { it.size == 2 } }
        syncNews(info(1, "Welcome"))
        click(R.id.action_more)
        openDetail()
        // Waits for the first print of banner 7 once a detail screen is open.
        await { App.instance.database.publicityDao.queryForId(7).takeIf { it.numberOfPrints == 1 } }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainActivityBannerLayout).visibility)
        // weight 2: the first banner stays for a second print
        assertEquals(1, preferences.getInt("WEIGHT_CONTROL", 0))
        // ID_LISTA still points at the first banner in the list.
        assertEquals(0, preferences.getInt("ID_LISTA", 0))

        // A banner click counts a click and opens its URL.
        activity.findViewById<ImageButton>(R.id.mainActivityBanner).performClick()
        assertEquals(1, App.instance.database.publicityDao.queryForId(7).numberOfClicks)
        assertEquals("http://www.sponsor.example", shadowOf(activity).nextStartedActivity.dataString)

        // a photo screen on top stops them, across a stop and start too; Back brings them again
        val timer = MainActivity::class.java.getDeclaredField("timerProgressBarPub").apply { isAccessible = true }
        val layout = activity.findViewById<View>(R.id.mainActivityBannerLayout)
        // An image pager with an empty photo list stands on top of the detail screen.
        activity.performTransaction(ImagePager().apply { arguments = Bundle().apply { putStringArrayList("PHOTOS", arrayListOf()) } })
        await { top() as? ImagePager }
        // While the pager is in front, the banner timer field is null.
        assertEquals(null, timer.get(activity))
        // A full stop and start of the activity does not bring the timer back while the pager is
        // on top.
        controller.pause().stop().restart().resume()
        assertEquals(null, timer.get(activity))
        assertTrue(layout.visibility != View.VISIBLE)
        // The total print count before Back, to show that printing starts again afterwards.
        val prints = App.instance.database.publicityDao.queryForAll().sumOf { it.numberOfPrints }
        activity.onBackPressed()
        assertTrue(top() is InfoDetailFragment)
        assertEquals(View.VISIBLE, layout.visibility)
        // After Back, more prints are counted than before.
        await { App.instance.database.publicityDao.queryForAll().sumOf { it.numberOfPrints }.takeIf { it > prints } }
    }

    @Test
    fun updatePriorityShowsTheDialogWhoseUpdateOpensTheStoreLink() {
        // Priority 2 is the value that the later check compares with UPDATE_CRITICAL.
        serve("GetUpdatePriority", "2")
        serve("GetStoreLink", """{"android_link":"https://store.example/app"}""")
        startApp()
        activity.reload()
        // Waits until the reload has stored the store link.
        await { preferences.getString("STORE_LINK", null) }
        // The update dialog shows after navigating, not on the reload itself.
        click(R.id.action_news)
        val title = activity.getString(R.string.updates_dialog)
        val dialog = await { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().firstOrNull { shadowOf(it).title == title } }
        assertEquals(UPDATE_CRITICAL, preferences.getInt("UPDATE_PRIORITY", -1))
        // The dialog's positive button opens the stored store link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://store.example/app", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun searchFromMoreOpensTheItemsDetail() {
        serve("Info/GetUpdatesAndDeletes/11", page(info(1, "Welcome party"), info(2, "Race day")))
        startApp()
        App.instance.backOffice.getInfos(null, "News", 0, 100)
        await { App.instance.database.allInfoItems().takeIf { it.size == 2 } }
        click(R.id.action_more)
        click(R.id.search_bt)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.search_bar).visibility)
        val search = activity.findViewById<AutoCompleteTextView>(R.id.search)
        // "party" matches only "Welcome party" of the two stored titles.
        search.setText("party")
        await { if (search.adapter.count == 1) true else null }
        // Picks the only suggestion, at position 0, as a tap would.
        search.onItemClickListener.onItemClick(null, null, 0, 0)
        val detail = await { top() as? InfoDetailFragment }
        assertEquals(1, detail.arguments!!.getInt("id"))
        // Opening a result hides the search bar again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.search_bar).visibility)
    }

    @Test
    fun loginLabelsOfMoreAndMoreEccOpenTheProfile() {
        startApp()
        // Both More screens have a login label, and each one opens the profile. Back returns to
        // the tab before the next round.
        for (tab in listOf(R.id.action_more, R.id.action_more_new)) {
            click(tab)
            top()!!.requireView().findViewById<View>(R.id.login_label).performClick()
            await { top() as? UserProfile }
            activity.onBackPressed()
            idle()
        }
    }

    @Test
    fun navigationBarReloadSyncsTheApp() {
        serve("GetParamsByEvent", """[{"THEME_NAME":"twitterId","VALUE":"event"}]""")
        startApp()
        click(R.id.action_more)
        // The hotels button opens a list screen whose navigation bar has the reload button.
        click(R.id.hotels_bt)
        await { top() as? ViewPagerWithList }
        // Reload syncs the event parameters, banners, store link, highlights and calendar. Each
        // path is awaited because the calls answer separately.
        click(R.id.reload)
        await { preferences.getString("PARAMS_TWITTERID", null) }
        for (call in listOf("Publicity/GetUpdatesAndDeletes", "GetStoreLink", "GetUpdatesAndDeletesHighlights", "Agenda/GetUpdatesAndDeletes"))
            await { if (requests.any { it.path.contains(call) }) true else null }
    }

    @Test
    fun savedLanguageIsTheActivitysLocale() {
        // The language saved before start becomes the activity's locale.
        preferences.edit().putString("Language", "pt").commit()
        startApp()
        assertEquals("pt", activity.resources.configuration.locales[0].language)
    }
}
