/*
 * Shows the detail screen for an InfoItem loaded by the id in the fragment arguments. onCreateView
 * reads id and theme, queries infoDao and passes the inflated view to setLayout, which calls back
 * into the two overrides here. setContent adds title, subtitle, date and a likes toggle on top of
 * the base content, and setBottomButtons adds a video button after the share and browser buttons.
 */
package pt.aldalor.ecc2019.lists.small_rows_list

import android.os.Bundle
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

class InfoDetailFragment : DetailFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container no view is inflated and null is returned.
        if (container == null) return null
        val rootView = inflater.inflate(R.layout.detail_view, container, false)

        try {
            // Missing arguments return null before setLayout runs, so nothing is filled in.
            val bundle = arguments ?: return null

            val id = bundle.getInt("id")
            // The !! throws NullPointerException if the arguments carry no "theme".
            theme = bundle.getString("theme")!!

            // An SQLException here is only printed, and execution still goes on to setLayout.
            item = App.instance.database.infoDao.queryForId(id)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, activity!!)
        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)

        // The cast holds for items loaded through infoDao and throws ClassCastException for any
        // other Item.
        val item = item as InfoItem

        val title = rootView.findViewById<TextView>(R.id.title_main)
        if (item.isShowTitle) {
            title.text = item.title
            title.visibility = View.VISIBLE
        } else {
            title.visibility = View.GONE
            // When the title is hidden the date row gets a 10 dp bottom margin in its place.
            val date_parent = rootView.findViewById<LinearLayout>(R.id.date_parent)
            val layoutParams = date_parent.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = Utils.dpToPx(10, activity)
            date_parent.layoutParams = layoutParams
        }

        // The subtitle comes from the stored options under the key "Subtitle"; null or empty hides
        // the view.
        val subtitleValue = Utils.getValueFrom(item.optionsStored, "Subtitle")
        val subtitle = rootView.findViewById<TextView>(R.id.subtitle)
        if (subtitleValue.isNullOrEmpty()) subtitle.visibility = View.GONE
        else {
            subtitle.text = subtitleValue
            subtitle.visibility = View.VISIBLE
        }

        // The date is set here for every theme, unlike the base class, which fills it only for
        // certain themes.
        val date = rootView.findViewById<TextView>(R.id.date)
        date.setTextSize(COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
        date.text = item.formatedDate

        val likesIcon = rootView.findViewById<ImageView>(R.id.likes_icon)
        val likesNum = rootView.findViewById<TextView>(R.id.likes_number)
        // The filled heart is set only when the user already likes the item; otherwise the
        // layout's icon stays.
        if (Utils.userLikesItem(item)) {
            likesIcon.setImageResource(R.drawable.baseline_favorite_24px)
        }
        // Taps land on the icon's parent, and Utils.likeItem receives the icon and count views so
        // it can update them.
        likesNum.text = item.likes.toString()

        (likesIcon.parent as View).setOnClickListener { Utils.likeItem(this@InfoDetailFragment, likesIcon, likesNum, item) }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)

        val item = item as InfoItem

        // Utils.startYoutubeWithFullscreenOption gets the item, both video button views and the
        // "Video Link" key.
        Utils.startYoutubeWithFullscreenOption(
                activity!!, item, v.findViewById(R.id.video_button_icon), v.findViewById(R.id.video_button), "Video Link")
    }
}
