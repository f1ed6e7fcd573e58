/*
 * Shows a list of calendar entries and lets each row add or remove a matching event in the device
 * calendar provider. The entries come from newInstance, or from the saved state after the fragment
 * is recreated, and OrderAdapter renders them. Binding a row calls setCreateEventOnClick, which
 * checks the provider for the event, picks the icon and wires a click to addToCalendarClick. That
 * click inserts or deletes the event and saves the item's calendarEventId through calendarDao.
 * Tapping a row opens CalendarDetailFragment with the item id and theme.
 */
package pt.aldalor.ecc2019.calendar

import android.Manifest.permission
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ListFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException
import java.util.ArrayList
import java.util.TimeZone

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.CALENDAR_PERMISSIONS
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

class Calendar : ListFragment() {

    private var activity: Activity? = null
    /**
     * Set only by newInstance or restored in onCreateView; it must be non-null before onCreateView
     * runs, or the !! there throws.
     */
    private var listCalendar: ArrayList<CalendarItem>? = null
    /**
     * Holds the default colour until the four-argument newInstance replaces it.
     */
    private var cor = "#2E3092"
    /**
     * Handed to CalendarDetailFragment on row click; the two-argument newInstance sets it to "".
     */
    private var theme: String? = null
    var date: String? = null

    private fun setTheme(theme: String?) {
        this.theme = theme
    }

    private fun setColor(cor: String) {
        this.cor = cor
    }

    /**
     * Without this, a recreated fragment would have a null list, and the adapter setup in
     * onCreateView would throw.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("ITEMS", listCalendar)
        super.onSaveInstanceState(outState)
    }

    private fun setArrayList(myAgenda: ArrayList<CalendarItem>) {
        listCalendar = myAgenda
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With no parent container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null
        }
        val rootView = inflater.inflate(R.layout.listview_default, container, false)
        this.activity = this.getActivity()

        // A saved "ITEMS" list replaces whatever the factory set.
        if (savedInstanceState != null) {
            this.listCalendar = savedInstanceState.getParcelableArrayList("ITEMS")
        }

        // OrderAdapter keeps the same list object, so adapter positions and listCalendar indices
        // stay the same.
        val adapter = OrderAdapter(this.activity!!, this.listCalendar!!)
        this.listAdapter = adapter

        // The shared list layout has a toolbar and a swipe-to-refresh container that this screen
        // does not use.
        val toolbar = rootView.findViewById<View>(R.id.toolbar)
        toolbar.visibility = View.GONE

        val swipeContainer = rootView.findViewById<View>(R.id.swipe_container)
        swipeContainer.isEnabled = false

        return rootView
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        val bundle = Bundle()
        val item = this.listCalendar!![position]
        // Only the id is passed; the detail screen reloads the item from the database.
        bundle.putInt("id", item.id)
        bundle.putString("theme", this.theme)

        val detail = CalendarDetailFragment()
        detail.arguments = bundle

        (this.getActivity() as MainActivity).performTransaction(detail)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        // Only CALENDAR_PERMISSIONS is handled; if the grant check fails, the user gets a toast
        // and the app's settings screen.
        when (requestCode) {
            CALENDAR_PERMISSIONS -> {
                if (!Utils.checkGrantedPermissions(grantResults)) {
                    Toast.makeText(this.getActivity(), this.getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
                    Utils.startInstalledAppDetailsActivity(this.getActivity())
                }
            }
        }
    }

    /**
     * Runs on every row bind. calendarEventId 0 means the entry is not in the device calendar. A
     * nonzero id that no longer matches an event is reset to 0 and saved.
     */
    private fun setCreateEventOnClick(addToGoogleCalendarImageView: ImageView, item: CalendarItem) {

        val beginTime = item.beginTimeInMillis
        val endTime = item.endTimeInMillis

        //Check if the saved event still exists in the device calendar.
        if (item.calendarEventId != 0) {
            val eventTitle = item.title
            if (!this.checkIfEventExistsInCalendar(beginTime, endTime, eventTitle)) {
                addToGoogleCalendarImageView.setImageResource(R.drawable.ic_calendar_main)
                item.calendarEventId = 0 //Set calendarEventId to 0 as event was removed from calendar
                try {
                    //Update calendarEventId in the database
                    App.instance.database.calendarDao.createOrUpdate(item)
                } catch (exception: SQLException) {
                    exception.printStackTrace()
                }

            } else {
                addToGoogleCalendarImageView.setImageResource(R.drawable.calendar)
            }
        } else addToGoogleCalendarImageView.setImageResource(R.drawable.ic_calendar_main)

        // When the permission check returns false, the click neither adds nor removes anything.
        addToGoogleCalendarImageView.setOnClickListener { if (Utils.checkCalendarPermissions(this@Calendar)) addToCalendarClick(item, addToGoogleCalendarImageView) }
    }

    private fun addToCalendarClick(item: CalendarItem, addToGoogleCalendarImageView: ImageView) {

        val cr = this.getActivity()!!.contentResolver

        // A nonzero id means the event was added before, so the click removes it. The item is
        // reset and saved only when at least one row was deleted; otherwise it stays unchanged.
        if (item.calendarEventId != 0) {
            if (cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, item.calendarEventId.toLong()), null, null) > 0) {
                item.calendarEventId = 0
                Toast.makeText(this.getActivity(), getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()

                addToGoogleCalendarImageView.setImageResource(R.drawable.ic_calendar_main)
                try {
                    //Update calendarEventId in the database
                    App.instance.database.calendarDao.createOrUpdate(item)
                } catch (exception: SQLException) {
                    exception.printStackTrace()
                }

            }
        } else {
            // No linked event yet, so build one from the item's times, title, description and
            // optional location.
            val values = ContentValues()
            // The beginning time of the event, in UTC milliseconds
            values.put(Events.DTSTART, item.beginTimeInMillis)
            // The ending time of the event, in UTC milliseconds
            values.put(Events.DTEND, item.endTimeInMillis)
            values.put(Events.TITLE, item.title)
            values.put(Events.DESCRIPTION, item.description)
            if (item.location != null) {
                values.put(Events.EVENT_LOCATION, item.location)
            }

            // Which calendar the event should go on. Set it to the primary calendar ID
            values.put(Events.CALENDAR_ID, this.getPrimaryCalendarId(this.queryingCalendar()))

            // The event is stored with the device's current time zone id.
            val timeZone = TimeZone.getDefault()
            values.put(Events.EVENT_TIMEZONE, timeZone.id)

            // The insert happens only with WRITE_CALENDAR granted; without it the click has no
            // effect.
            if (ActivityCompat.checkSelfPermission(this.getActivity()!!, permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                // Save the event id
                val uri = cr.insert(Events.CONTENT_URI, values)
                // The new event id is the last path segment of the returned URI; for example
                // ".../events/57" gives 57, which is then stored as calendarEventId.
                val eventID = java.lang.Long.parseLong(uri!!.lastPathSegment!!)
                if (eventID != 0L) {
                    item.calendarEventId = eventID.toInt()
                    Toast.makeText(this.getActivity(), getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                    addToGoogleCalendarImageView.setImageResource(R.drawable.calendar)
                    try {
                        //Update calendarEventId in the database
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (exception: SQLException) {
                        exception.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Walks the rows in order and returns the first calendar whose IS_PRIMARY is "1". Where
     * IS_PRIMARY is null, it returns the first one whose account name equals its owner account.
     * With no match it falls through to 0. A null cursor makes cur!! throw; the catch logs that
     * and the method also returns 0.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            while (cur!!.moveToNext()) {
                // Get the calendar id and its information
                // Column indices follow the projection built in queryingCalendar()
                val calID = cur.getLong(0)
                val accountName = cur.getString(1)
                // Index 2, the display name, is not read.
                val ownerName = cur.getString(3)
                val isPrimary = cur.getString(4)
                // Pick the primary calendar, or the one owned by its own account
                if (isPrimary != null && isPrimary == "1") {
                    return calID
                }
                if (isPrimary == null && accountName == ownerName) {
                    return calID
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closed on every way out, the early returns included.
            cur?.close()
        }

        return 0
    }

    private fun queryingCalendar(): Cursor? {

        val cr = this.getActivity()!!.contentResolver
        val uri = Calendars.CONTENT_URI

        // The Google account names are only logged; the calendar query below filters by account
        // type alone.
        val accounts = AccountManager.get(this.getActivity()).getAccountsByType("com.google")
        val possibleEmails = arrayOfNulls<String>(accounts.size)
        var accountUserName: String? = null
        for (i in possibleEmails.indices) {
            accountUserName = accounts[i].name
            Log.w("Calendar", "AccountManager : $accountUserName")
            possibleEmails[i] = accountUserName

        }

        // Run query
        val EMAIL_KINDS = arrayOf("com.google")

        val EVENT_PROJECTION = arrayOf(
                Calendars._ID,
                Calendars.ACCOUNT_NAME,
                Calendars.CALENDAR_DISPLAY_NAME,
                Calendars.OWNER_ACCOUNT,
                Calendars.IS_PRIMARY)

        // Binds to "com.google", so only calendars of Google-type accounts are returned.
        val selection = ("(("
                + Calendars.ACCOUNT_TYPE + " = ?))")
        val selectionArgs = EMAIL_KINDS

        return cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null)
    }

    /**
     * Searches instances overlapping beginTime to endTime for the title text and reports whether
     * any row matched. The match is by time window and title, not by the stored calendarEventId.
     */
    private fun checkIfEventExistsInCalendar(beginTime: Long, endTime: Long, title: String): Boolean {
        val INSTANCE_PROJECTION = arrayOf(
            //The columns available for this data can be found in the documentation for the CalendarContract.Instances Table
            CalendarContract.Instances._ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_ID)

        val cursor = CalendarContract.Instances.query(this.getActivity()!!.contentResolver, INSTANCE_PROJECTION,
                beginTime, endTime, title)

        // The cursor is closed once counted.
        return cursor.use { it.count > 0 }
    }

    /**
     * Works on the list reference passed in and reads the outer fragment's activity for row
     * colours.
     */
    inner class OrderAdapter(private val context: Context, private val listCalendar: ArrayList<CalendarItem>) : BaseAdapter() {

        override fun getCount(): Int {
            return listCalendar.size
        }

        override fun getItem(position: Int): CalendarItem {
            return listCalendar[position]
        }

        /**
         * The row id is just the position.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView

            // Recycled rows are reused; a new view is inflated only when none is given.
            if (v == null) {

                val vi: LayoutInflater
                vi = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.calendar_listview_item, parent, false)
            }

            val rowHour = v!!.findViewById<TextView>(R.id.row_hour)
            val title = v.findViewById<TextView>(R.id.title)
            val subtitle = v.findViewById<TextView>(R.id.subtitle)
            val addToGoogleCalendarImageView = v.findViewById<ImageView>(R.id.addToGoogleCalendar)

            val item = this.listCalendar[position]
            // The start hour is shown once per run of events sharing it, e.g. "09:00", "", "10:00".
            rowHour.text = if (position > 0 && this.listCalendar[position - 1].startHour == item.startHour) "" else item.startHour
            title.text = item.title


            // The visibility is set in both branches because a recycled row may still carry the
            // previous row's state.
            if (item.location == null) {
                subtitle.visibility = View.GONE
            } else {
                subtitle.text = item.location
                subtitle.visibility = View.VISIBLE
            }

            // The row background colour comes from the item's tag, resolved by Utils.getColor
            // against the outer activity set in onCreateView.
            v.findViewById<LinearLayout>(R.id.backrow).setBackgroundColor(Utils.getColor(item.tag, activity!!))
            setCreateEventOnClick(addToGoogleCalendarImageView, item)

            return v
        }
    }

    companion object {

        /**
         * Theme becomes "" and the colour keeps its default.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?): Calendar {

            val fragment = Calendar()
            fragment.setArrayList(myAgenda)
            fragment.setTheme("")
            fragment.date = date

            return fragment
        }

        /**
         * Sets the list, date, theme and colour in one call.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?, theme: String?, color: String): Calendar {

            val fragment = Calendar()
            fragment.setArrayList(myAgenda)
            fragment.date = date
            fragment.setTheme(theme)
            fragment.setColor(color)

            return fragment
        }
    }
}
