/*
 * Builds a top-five card of current calendar events in the same way as the news card, but each row
 * also carries a button that adds the event to the device calendar or removes it. The item's
 * calendarEventId holds the device event id, with 0 meaning not added. That id is checked against
 * the device calendar when the row is built, and it is saved through calendarDao whenever it
 * changes. A tap needs calendar permission, and a denied request sends the user to the app's
 * settings screen. Inserted events go to the Google account calendar that getPrimaryCalendarId
 * picks from the rows queryingCalendar returns.
 */
package pt.aldalor.ecc2019.main_menu.top_five

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.sql.SQLException
import java.util.TimeZone
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.CALENDAR_PERMISSIONS
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

class Schedule : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        val list = App.getInstance().database.getCurrentCalendarEvents(5L, true)

        if(list.isEmpty()) {
            val emptyView = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, emptyView)
            emptyView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            view.findViewById<LinearLayout>(R.id.child_container).addView(emptyView)
            return
        }

        for (item in list) {
            val newItem = layoutInflater.inflate(R.layout.listview_item_calendar, null)
            try {
                Utils.fillImageView(this, newItem.findViewById(R.id.image), item, false, false, false)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            newItem.findViewById<TextView>(R.id.title).text = item.title
            // location may be null, and the subtitle then shows empty text.
            newItem.findViewById<TextView>(R.id.subtitle).text = item.location
            newItem.findViewById<TextView>(R.id.date).text = item.formatedDate
            newItem.setOnClickListener(View.OnClickListener {
                Utils.startDetailFragment((activity as MainActivity), item, getString(R.string.calendar_label))
            })
            // Wires the add/remove button and syncs its icon with the device calendar before the
            // row is shown.
            setCreateEventOnClick(newItem.findViewById(R.id.addToGoogleCalendar), item)
            view.findViewById<LinearLayout>(R.id.child_container).addView(newItem)
        }
        val seeMoreBtn = layoutInflater.inflate(R.layout.layout_see_more, null)
        seeMoreBtn.setOnClickListener(View.OnClickListener {
            (activity as MainActivity).goToCalendar()
        })
        view.findViewById<LinearLayout>(R.id.child_container).addView(seeMoreBtn)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only a denied calendar request is handled here. A granted one does nothing further in
        // this method.
        if (requestCode == CALENDAR_PERMISSIONS && !Utils.checkGrantedPermissions(grantResults)) {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    private fun setCreateEventOnClick(calendar: ImageView, item: CalendarItem) {
        val beginTime = item.beginTimeInMillis
        val endTime = item.endTimeInMillis
        // A non-zero id means the event was added earlier. beginTime, endTime and title must then
        // be non-null, or the !! calls throw.
        if (item.calendarEventId != 0) {
            if (checkIfEventExistsInCalendar(beginTime!!, endTime!!, item.title!!)) {
                calendar.setImageResource(R.drawable.calendar)
            } else {
                calendar.setImageResource(R.drawable.ic_calendar_main)
                // The event is no longer found on the device, so the id is reset and saved. The
                // next tap then inserts a new event instead of trying to delete.
                item.calendarEventId = 0
                try {
                    App.getInstance().database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        }
        calendar.setOnClickListener(View.OnClickListener {
            // The click only acts when Utils.checkCalendarPermissions returns true.
            if (Utils.checkCalendarPermissions(this)) {
                addToCalendarClick(item, calendar)
            }
        })
    }

    private fun addToCalendarClick(item: CalendarItem, calendar: ImageView) {
        val cr = activity!!.contentResolver
        var deleted = 0
        // Toggles the event: a stored id deletes that event, otherwise a new event is inserted.
        if (item.calendarEventId != 0) {
            val deleteUri: Uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.calendarEventId.toLong())
            deleted = cr.delete(deleteUri, null, null)
            // If no row was deleted, the id, the icon and the saved item stay as they were.
            if (deleted > 0) {
                item.calendarEventId = 0
                Toast.makeText(activity!!, getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()
                calendar.setImageResource(R.drawable.ic_calendar_main)
                try {
                    App.getInstance().database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        } else {
            val values = ContentValues()
            values.put(CalendarContract.Events.DTSTART, item.beginTimeInMillis)
            values.put(CalendarContract.Events.DTEND, item.endTimeInMillis)
            values.put(CalendarContract.Events.TITLE, item.title)
            values.put(CalendarContract.Events.DESCRIPTION, item.description)
            if (item.location != null) {
                values.put(CalendarContract.Events.EVENT_LOCATION, item.location)
            }
            // getPrimaryCalendarId closes the cursor and gives 0 when no calendar matches, and
            // that 0 is then written as CALENDAR_ID.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()))
            val timeZone = TimeZone.getDefault()
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.id)
            // Write permission is checked again right before the insert. Without it the method
            // returns and nothing is inserted or saved.
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            val uri = cr.insert(CalendarContract.Events.CONTENT_URI, values)
            // The new event id is the last segment of the returned URI, so a URI ending in /42
            // gives 42. A null URI or segment throws here.
            val eventId = uri!!.lastPathSegment!!.toLong()
            if (eventId != 0L) {
                item.calendarEventId = eventId.toInt()
                Toast.makeText(activity!!, getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                calendar.setImageResource(R.drawable.calendar)
                try {
                    App.getInstance().database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Columns are indexed by position in projection from queryingCalendar: 0 is _id, 1 is
     * account_name, 3 is ownerAccount and 4 is isPrimary. The first row with isPrimary "1" wins.
     * Where isPrimary is null, a row whose account name equals its owner account is taken instead.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            while (cur!!.moveToNext()) {
                if (cur.getString(4) != null && cur.getString(4) == "1") {
                    return cur.getLong(0)
                } else if (cur.getString(4) == null && cur.getString(1) == cur.getString(3)) {
                    return cur.getLong(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closed on every way out, the early returns included.
            cur?.close()
        }
        // Reached when the cursor is null (the !! throws and is caught), when it is empty, or when
        // it has no matching row.
        return 0
    }

    private fun queryingCalendar(): Cursor? {
        val cr = activity!!.contentResolver
        val uri = CalendarContract.Calendars.CONTENT_URI
        val am = AccountManager.get(activity)
        val accts = am.getAccountsByType("com.google")
        val str = arrayOfNulls<String>(accts.size)
        //loop thru all Google account found
        for (i in accts.indices) {
            Log.w("Calendar", "AccountManager : " + accts[i].name)
            str[i] = accts[i].name
        }
        val selectionArgs = arrayOf("com.google")
        // Reordering these columns would shift the indexes getPrimaryCalendarId reads.
        val projection = arrayOf("_id", "account_name", "calendar_displayName", "ownerAccount", "isPrimary")
        val selection = "((" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))"
        return cr.query(uri, projection, selection, selectionArgs, null)
    }

    private fun checkIfEventExistsInCalendar(beginTime: Long, endTime: Long, title: String): Boolean {
        val projection = arrayOf("_id", "begin", "end", "event_id")
        // Looks for instances between beginTime and endTime that match the title as a search term.
        // Any hit counts as the event still existing.
        val cursor = CalendarContract.Instances.query(activity!!.contentResolver, projection, beginTime, endTime, title)
        // The cursor is closed once counted.
        return cursor.use { it.count > 0 }
    }
}
