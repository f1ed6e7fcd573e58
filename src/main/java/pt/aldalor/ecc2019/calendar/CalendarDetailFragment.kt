/*
 * Shows one calendar entry on the shared detail screen. onCreateView reads the id and theme that
 * Calendar.onListItemClick put in the arguments and loads the CalendarItem through calendarDao. It
 * then hands the view to the inherited setLayout. The overridden setContent and setBottomButtons
 * fill in the title, time and location, tint the video icon and hide the likes control.
 */
package pt.aldalor.ecc2019.calendar

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.lists.small_rows_list.DetailFragment

class CalendarDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        if (container == null) {
            return null
        }

        val rootView = inflater.inflate(R.layout.detail_view, container, false)

        try {
            val bundle = this.getArguments()
            // Without arguments there is no id to load, so no view is returned.
            if (bundle == null)
                return null
            val id = bundle.getInt("id")
            val theme = bundle.getString("theme")
            this.theme = theme ?: ""
            // If the query throws SQLException, the error is printed and item is left unassigned
            // here.
            this.item = App.instance.database.calendarDao.queryForId(id)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        this.setLayout(rootView, this.getActivity()!!)

        return rootView
    }

    override fun setContent(v: View) {
        super.setContent(v)

        // The cast throws if item is not a CalendarItem.
        val item = this.item as CalendarItem

        //set title
        val textViewTitle = v.findViewById<TextView>(R.id.title_main)
        textViewTitle.setText(item.title)
        textViewTitle.setVisibility(View.VISIBLE)

        //set subtitle
        val time = "" + item.startHour + ", " + item.startDate
        val textViewSubTitle = v.findViewById(R.id.subtitle) as TextView
        if (time.isEmpty()) {
            textViewSubTitle.setVisibility(View.GONE)
        } else {
            textViewSubTitle.setText(time)
            textViewSubTitle.setVisibility(View.VISIBLE)
        }

        //set location
        val location = item.location
        // The location view is shown only for a non-empty location; otherwise it keeps its layout
        // default.
        if (location != null) {
            if (location.isNotEmpty()) {
                val textViewLocation = v.findViewById(R.id.location) as TextView
                textViewLocation.setText(location)
                textViewLocation.setVisibility(View.VISIBLE)
            }
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)

        val video_icon = v.findViewById<ImageView>(R.id.video_button_icon)
        // SRC_ATOP tints the icon's drawable gray.
        video_icon!!.drawable.setColorFilter(this.resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)

        // Hiding the parent removes the whole likes control, not just its icon.
        val likesParent = v.findViewById<View>(R.id.likes_icon).parent as View
        likesParent.visibility = View.GONE
    }
}
