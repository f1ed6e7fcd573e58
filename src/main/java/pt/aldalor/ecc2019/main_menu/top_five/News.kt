/*
 * Builds a top-five card of news items inside a fragment. After the view is inflated,
 * onViewCreated fetches news-theme items from the app database and adds one row per item to
 * child_container. An empty result shows a no-content placeholder instead and stops there. Each
 * row opens the item's detail screen on tap, and a final see-more row sends MainActivity to the
 * full news list.
 */
package pt.aldalor.ecc2019.main_menu.top_five

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.sql.SQLException
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.main_menu.NEWS_THEME

class News : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Empties the container first so it ends up holding only the views added below.
        view.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        val list = App.getInstance().database.getInfoItemsFiltered("category", NEWS_THEME, 5L, "orderValue", false)
        if(list.isEmpty()) {
            val emptyView = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, emptyView)
            // Inflating with a null parent drops the layout's own size params, so the placeholder
            // is given MATCH_PARENT in both directions here to fill the card.
            emptyView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            view.findViewById<LinearLayout>(R.id.child_container).addView(emptyView)
            return
        }

        for (item in list) {
            val newItem = layoutInflater.inflate(R.layout.listview_item, null)
            // An SQLException while loading the picture is only printed, so the row is still added
            // with its text.
            try {
                Utils.fillImageView(this,newItem.findViewById(R.id.image), item, false, false, false)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            newItem.findViewById<TextView>(R.id.title).text = item.title
            val subtitle = Utils.getValueFrom(item.optionsStored,"Subtitle")
            // INVISIBLE rather than GONE keeps the subtitle's space in the row layout, so a
            // missing or empty subtitle leaves a blank gap instead of collapsing the row.
            if(subtitle == null || subtitle.isEmpty()) {
                newItem.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE
            } else {
                newItem.findViewById<TextView>(R.id.subtitle).text = subtitle
                newItem.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
            }

            newItem.findViewById<TextView>(R.id.message_number).text = item.likes.toString()
            newItem.findViewById<TextView>(R.id.date).text = item.formatedDate
            newItem.setOnClickListener(View.OnClickListener {
                Utils.startDetailFragment((activity as MainActivity), item, NEWS_THEME)
            })
            view.findViewById<LinearLayout>(R.id.child_container).addView(newItem)

        }
        val seeMoreBtn = layoutInflater.inflate(R.layout.layout_see_more, null)
        seeMoreBtn.setOnClickListener(View.OnClickListener {
            (activity as MainActivity).goToNews()
        })
        view.findViewById<LinearLayout>(R.id.child_container).addView(seeMoreBtn)
    }
}
