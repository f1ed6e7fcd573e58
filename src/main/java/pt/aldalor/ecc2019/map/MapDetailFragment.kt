/*
 * Shows the detail of one InterestPoint. onCreateView reads an id and a theme from the arguments,
 * loads the row through the database's interestPointsDao into the inherited item, and then calls
 * DetailFragment.setLayout. The overrides of setContent and setBottomButtons run the base version
 * first and then adjust the title, subtitle and bottom buttons for a map point.
 */
package pt.aldalor.ecc2019.map

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.lists.small_rows_list.DetailFragment

class MapDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, no view is made at all.
        if (container == null) return null

        val view = inflater.inflate(R.layout.detail_view, container, false)

        try {
            // Missing arguments also give a null view, and setLayout never runs.
            val bundle: Bundle = arguments ?: return null

            val id = bundle.getInt("id")

            // The "theme" argument must be present, or the !! throws.
            this.theme = bundle.getString("theme")!!

            // If the query throws SQLException, item keeps whatever it held before, and setLayout
            // still runs.
            this.item = App.instance.database
                .interestPointsDao
                .queryForId(id)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(view, activity!!)

        return view
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)

        // This cast fails unless onCreateView loaded an InterestPoint into item.
        val interestPoint = item as InterestPoint

        // Title
        val title = rootView.findViewById<TextView>(R.id.title_main)
        title.text = interestPoint.title
        title.visibility = View.VISIBLE

        // Location
        val location = interestPoint.location
        val subtitle = rootView.findViewById<TextView>(R.id.subtitle)

        // A null or empty location hides the subtitle instead of showing an empty line.
        if(location.isNullOrEmpty()) {
            subtitle.visibility = View.GONE

        } else {
            subtitle.text = location
            subtitle.visibility = View.VISIBLE
        }
    }

    /**
     * Set the bottom buttons.
     *
     * The video button icon is tinted gray and the likes button is hidden.
     */
    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)

        val videoButton = v.findViewById<ImageView>(R.id.video_button_icon)
        videoButton.drawable.setColorFilter(
            resources.getColor(R.color.gray),
            PorterDuff.Mode.SRC_ATOP)

        // The parent of the likes icon is hidden, so the whole button goes, not only its icon.
        val likesButton = v.findViewById<View>(R.id.likes_icon).parent as View
        likesButton.visibility = View.GONE
    }
}
