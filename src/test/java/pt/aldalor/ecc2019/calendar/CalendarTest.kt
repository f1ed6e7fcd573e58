/*
 * Runs the agenda screens of the app against calendar data served by AppTestBase: the calendar tab
 * with one page per day, day rows, event detail, the home schedule, and adding and removing events
 * in the device calendar. The device calendar is a ContentProvider registered under
 * CalendarContract.AUTHORITY. It keeps inserted events in a map and records each cursor it
 * returns, so the tests can check which rows were written and that every cursor was closed. sync
 * serves the events, runs the backoffice calendar call and waits for both the listener and the
 * stored rows before a screen opens.
 */
package pt.aldalor.ecc2019.calendar

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.main_menu.MainMenu
import pt.aldalor.ecc2019.main_menu.top_five.Schedule
import pt.aldalor.imageslider.SliderLayout

class CalendarTest : AppTestBase() {

    /** The device calendar: one Google calendar, events kept in a map. */
    class DeviceCalendar : ContentProvider() {
        /**
         * Inserted events, keyed by the id that insert returns.
         */
        val events = LinkedHashMap<Long, ContentValues>()
        /**
         * Every cursor returned by query, so a test can check that all of them were closed.
         */
        val cursors = ArrayList<Cursor>()
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The id is 40 + current size + 1, so the first insert gets 41. After that event is
            // deleted the map is empty, and the next insert gets 41 again.
            val id = 40L + events.size + 1
            events[id] = values!!
            return ContentUris.withAppendedId(uri, id)
        }
        /**
         * Deletes by the id at the end of the URI and reports 1 row only if that id was stored.
         */
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0
        /**
         * A calendars query returns one calendar with id 7. Any other query returns the stored
         * events whose title equals the last path segment, as id, start, end and id.
         */
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, sort: String?) = MatrixCursor(projection).apply {
            if (uri.pathSegments[0] == "calendars") addRow(arrayOf(7L, "me@gmail.com", "Me", "me@gmail.com", "1"))
            // instances/search/<begin>/<end>/<title>
            else events.filterValues { it.getAsString(Events.TITLE) == uri.lastPathSegment }.forEach { (id, v) -> addRow(arrayOf(id, v.get(Events.DTSTART), v.get(Events.DTEND), id)) }
        }.also { cursors.add(it) }
    }

    /**
     * Event JSON with TIME 01:00:00. A null location leaves the LOCATION key out, and tag sets the
     * row colour.
     */
    private fun event(id: Int, title: String, date: String, location: String? = "Hall $id", tag: String = "#3366CC", images: String = "") =
        """{"ID":$id,"TITLE":"$title","DESCRIPTION":"d","HTML":"<p>Body of $title</p>","DATE":"$date","TIME":"01:00:00",""" +
        (if (location == null) "" else """"LOCATION":"$location",""") + """"TAG":"$tag","Images_many":[$images]}"""

    private fun serveCalendar(vararg events: String) =
        serve("Agenda/GetUpdatesAndDeletes", """{"date":"2019-06-01T00:00:00","updates":[${events.joinToString(",")}],"deletes":[]}""")

    /** The backoffice calendar sync, waited for until its rows are stored. */
    private fun sync(vararg events: String) {
        serveCalendar(*events)
        var done = false
        App.instance.backOffice.getCalendar(object : Listener<Any> { override fun onResponse(result: Any?) { done = true } }, 0, 100)
        await { done.takeIf { it } }
        await { App.instance.database.calendarDao.countOf().takeIf { it == events.size.toLong() } }
    }

    private fun openCalendarTab(): CalendarMain {
        activity.findViewById<View>(R.id.action_calendar).performClick()
        idle()
        return top() as CalendarMain
    }

    /** The rows of the day page shown, bound by its adapter. */
    private fun dayRows(): List<View> {
        // Builds every row of the day page through the adapter with no view to reuse, so each row
        // is freshly bound.
        val list = top()!!.view!!.findViewById<ListView>(android.R.id.list)
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    private fun clickRow(position: Int) {
        val list = top()!!.view!!.findViewById<ListView>(android.R.id.list)
        // Clicks the row at that position and waits for the event detail to open.
        list.performItemClick(dayRows()[position], position, position.toLong())
        await { top() as? CalendarDetailFragment }
    }

    private fun homeRows(): List<View> {
        // Rows of the home screen's single Schedule child fragment. The last one is the "see more"
        // row.
        val schedule = (top() as MainMenu).childFragmentManager.fragments.filterIsInstance<Schedule>().single()
        val container = schedule.view!!.findViewById<LinearLayout>(R.id.child_container)
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun calendarTabHasOnePagePerDayAndPullSyncs() {
        startApp()
        val tab = openCalendarTab()
        assertEquals("Calendar", text(tab.view!!, R.id.title))
        val tabs = tab.view!!.findViewById<TabLayout>(R.id.tab_layout)
        // With no events stored, the calendar tab has no day pages.
        assertEquals(0, tabs.tabCount)

        // Three events over two days: A and B on 1 June, C on 2 June.
        serveCalendar(event(1, "A", "2030-06-01T09:00:00"), event(2, "B", "2030-06-01T11:00:00"), event(3, "C", "2030-06-02T10:00:00"))
        val swipe = tab.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        // One tab per day: 2.
        await { tabs.takeIf { it.tabCount == 2 } }
        assertEquals(listOf("01 Jun 2030", "02 Jun 2030"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        // The first page lists only that day's events, A and B.
        assertEquals(listOf("A", "B"), dayRows().map { text(it, R.id.title) })
    }

    @Test
    fun dayAgendaShowsRepeatedHourOnceAndOpensDetail() {
        // A and B share 09:00, and C has no location.
        sync(event(1, "A", "2030-06-01T09:00:00", tag = "#CC3333"), event(2, "B", "2030-06-01T09:00:00"),
            event(3, "C", "2030-06-01T10:00:00", location = null))
        startApp()
        openCalendarTab()

        val rows = dayRows()
        // A row with the same hour as the row above leaves its hour blank.
        assertEquals(listOf("09:00", "", "10:00"), rows.map { text(it, R.id.row_hour) })
        assertEquals(listOf("A", "B", "C"), rows.map { text(it, R.id.title) })
        assertEquals("Hall 1", text(rows[0], R.id.subtitle))
        // With no location, the subtitle is hidden.
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.subtitle).visibility)
        // The row background takes the event's TAG colour.
        assertEquals(Color.parseColor("#CC3333"), (rows[0].findViewById<View>(R.id.backrow).background as ColorDrawable).color)

        clickRow(1)
        assertEquals("B", text((top() as CalendarDetailFragment).view!!, R.id.title_main))
    }

    @Test
    fun eventDetailShowsTitleTimeLocationBodyAndImages() {
        // One event with two images.
        sync(event(1, "Opening", "2030-06-01T20:00:00", images = """{"ID":1,"SOURCE_LINK":"images/red.png","ORDER":0},{"ID":2,"SOURCE_LINK":"images/blue.png","ORDER":1}"""))
        startApp()
        openCalendarTab()
        clickRow(0)

        val v = (top() as CalendarDetailFragment).view!!
        assertEquals("Calendar", text(v, R.id.title))
        assertEquals("Opening", text(v, R.id.title_main))
        // The detail subtitle reads as the hour, then the day: "20:00, 01 Jun 2030".
        assertEquals("20:00, 01 Jun 2030", text(v, R.id.subtitle))
        assertEquals("Hall 1", text(v, R.id.location))
        // The event's HTML body is loaded into the WebView.
        assertTrue(shadowOf(v.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data.contains("Body of Opening"))
        assertEquals(2, v.findViewById<SliderLayout>(R.id.slider).sliderCount)
    }

    @Test
    fun deviceCalendarAddFromHomeRemoveAndAddFromAgenda() {
        // Permissions are granted, so no permission request comes up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR)
        val device = Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        sync(event(1, "A", "2030-06-01T09:00:00"), event(2, "B", "2030-06-01T09:00:00"))
        startApp()

        // Adds A from the home schedule row.
        homeRows()[0].findViewById<View>(R.id.addToGoogleCalendar).performClick()
        // The first insert gets id 41 and is written to calendar 7, the one the calendars query
        // returns.
        assertEquals("A", device.events[41L]!!.getAsString(Events.TITLE))
        assertEquals(7L, device.events[41L]!!.getAsLong(Events.CALENDAR_ID))
        assertEquals("Event added to your calendar.", ShadowToast.getTextOfLatestToast())
        // The device event id is saved on the stored event row.
        assertEquals(41, App.instance.database.calendarDao.queryForId(1).calendarEventId)

        openCalendarTab()
        val toggle = dayRows()[0].findViewById<ImageView>(R.id.addToGoogleCalendar)
        // An event that is already in the device calendar shows the calendar icon.
        assertEquals(R.drawable.calendar, shadowOf(toggle.drawable).createdFromResId)
        // A second tap removes it from the device and sets the saved id back to 0.
        toggle.performClick()
        assertTrue(device.events.isEmpty())
        assertEquals(0, App.instance.database.calendarDao.queryForId(1).calendarEventId)

        // B's hour is blanked on screen only: the saved row keeps it.
        dayRows()[1].findViewById<View>(R.id.addToGoogleCalendar).performClick()
        val b = App.instance.database.calendarDao.queryForId(2)
        // B gets id 41 as well, because the map was empty when it was inserted.
        assertEquals(41, b.calendarEventId)
        assertEquals("09:00", b.startHour)
        // B's row, recycled for A, which is out of the device calendar, shows the add icon again
        val list = top()!!.view!!.findViewById<ListView>(android.R.id.list)
        // Binds A into B's row view; A is no longer in the device calendar.
        val recycled = list.adapter.getView(0, list.adapter.getView(1, null, list), list).findViewById<ImageView>(R.id.addToGoogleCalendar)
        assertEquals(R.drawable.ic_calendar_main, shadowOf(recycled.drawable).createdFromResId)
        // Every cursor the app queried has been closed.
        assertTrue(device.cursors.all { it.isClosed })
    }

    @Test
    fun refusedCalendarPermissionShowsMessageAndSettings() {
        // No permission is granted here, so each tap asks for it.
        val device = Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        sync(event(1, "A", "2030-06-01T09:00:00"))
        startApp()

        // Both the home schedule row and the agenda row go through the same permission path.
        for (toggle in listOf({ homeRows()[0] }, { openCalendarTab(); dayRows()[0] })) {
            toggle().findViewById<View>(R.id.addToGoogleCalendar).performClick()
            // Robolectric shows the permission request as a started activity, which the test
            // answers as denied.
            val asked = shadowOf(activity).nextStartedActivity
            val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            assertTrue(names.contains(WRITE_CALENDAR))
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent(asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
            assertEquals("Permission denied. You can grant it in the app settings.", ShadowToast.getTextOfLatestToast())
            // After the refusal the app opens its settings page.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        }
        // With permission refused, nothing is written to the device calendar.
        assertTrue(device.events.isEmpty())
    }

    @Test
    fun homeScheduleShowsFiveUpcomingAndSeeMoreOpensCalendarTab() {
        // One past event and six upcoming ones, E2 to E7, dated 2 to 7 June 2030.
        sync(event(1, "Past", "2019-06-01T09:00:00"), *(2..7).map { event(it, "E$it", "2030-06-0${it}T09:00:00") }.toTypedArray())
        startApp()

        val rows = homeRows()
        // The home schedule shows the first five upcoming events, leaves out Past and adds a last
        // row that leads on.
        assertEquals(listOf("E2", "E3", "E4", "E5", "E6"), rows.dropLast(1).map { text(it, R.id.title) })
        rows.last().performClick()
        idle()
        assertTrue(top() is CalendarMain)
        // Opening the calendar from home also selects its bottom navigation item.
        assertEquals(R.id.action_calendar, activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
    }
}
