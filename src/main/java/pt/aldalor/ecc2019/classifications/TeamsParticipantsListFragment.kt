/*
 * Lists teams or cyclists, one row each with an image, a flag, a name and a country name, and
 * opens a detail screen for the row tapped. newInstance gives the list and a theme label;
 * onSaveInstanceState keeps both under "ITEMS" and "THEME", and onCreateView restores them when
 * the fragment is rebuilt. A non-null theme turns on the toolbar, analytics events and
 * pull-to-refresh. Pull-to-refresh calls the back office and, on success, reloads the list from
 * the local database. A null theme gives a bare list with the toolbar hidden and refresh disabled.
 * The inner OrderAdapter binds each row and can swap its data when a refresh finishes.
 */
package pt.aldalor.ecc2019.classifications

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.ListFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.microsoft.appcenter.analytics.Analytics

import java.sql.SQLException

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.classification.ClassificationItem
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MAX_VISIBILITY_TOP_BAR
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom
import pt.aldalor.ecc2019.classifications.details.ParticipantDetailFrag
import pt.aldalor.ecc2019.classifications.details.TeamDetailFrag

class TeamsParticipantsListFragment : ListFragment() {
    private var activity: MainActivity? = null
    /**
     * Holds a label string and is compared with R.string.team_label and R.string.cyclists_label to
     * choose which table a refresh reads.
     */
    private var theme: String? = null
    private var swipe: SwipeRefreshCustom? = null
    /**
     * Holds Team or Participant objects; it is saved as a parcelable list, so the elements must be
     * Parcelable.
     */
    private var items: List<*>? = null

    @SuppressLint("NewApi")
    override fun onSaveInstanceState(outState: Bundle) {
        // The cast expects items to be an ArrayList, as passed to newInstance or read back from
        // the bundle.
        outState.putParcelableArrayList("ITEMS", items as ArrayList<Parcelable>?)
        outState.putString("THEME", theme)
        super.onSaveInstanceState(outState)

    }
    @SuppressLint("NewApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.listview_default, container, false)
        activity = getActivity() as MainActivity
        // A rebuilt fragment has no values from newInstance, so the list and theme come only from
        // the saved bundle.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList<Parcelable>("ITEMS")
            theme = savedInstanceState.getString("THEME")
        }
        // The empty list lets the adapter be built without a null check; it then reports zero
        // rows.
        if (items == null) {
            items = arrayListOf<Participant>()
        }
        Log.d("LISTA", "SIze: ${items!!.size}")
        // A new adapter is built on every view creation, over whatever items holds at that moment.
        listAdapter = OrderAdapter(activity!!, items!!)
        swipe = view.findViewById<View>(R.id.swipe_container) as SwipeRefreshCustom?

        if (theme != null) {
            Analytics.trackEvent(Utils.AnalyticsAppCenter.TeamList.name, Utils.getAnalyticsMap("Enter"))
            Utils.navigationBar(view!!, theme!!, activity!!, MAX_VISIBILITY_TOP_BAR)
            if (swipe != null)
                swipe!!.isEnabled = true
            if (swipe != null)
                swipe!!.setOnRefreshListener {
                    if (Utils.isOnline(activity!!))
                        // The listener treats a null response as success and any non-null response
                        // as an error.
                        App.getInstance().backOffice.getCountries(object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // The response can arrive after the fragment is detached;
                                // getString would then throw IllegalStateException, so nothing is
                                // touched unless the fragment is still added.
                                if (isAdded) {
                                    if (swipe != null)
                                        swipe!!.isRefreshing = false
                                    if (response == null) {
                                        // The label decides the table: a theme equal to team_label
                                        // reloads every team (NO_LIMIT), and cyclists_label
                                        // reloads every participant. Any other theme leaves items
                                        // unchanged and rebinds the old list.
                                        if (theme == getString(R.string.team_label))
                                            items = App.getInstance().database.getTeams(DBHelper.NO_LIMIT)
                                        else if (theme == getString(R.string.cyclists_label))
                                            items = App.getInstance().database.getParticipants(DBHelper.NO_LIMIT)
                                        // An existing adapter is refreshed in place through
                                        // setData, which notifies the ListView. This keeps the
                                        // current adapter rather than replacing it.
                                        if (listAdapter != null)
                                            (listAdapter as OrderAdapter).setData(items!!)
                                        else
                                            listAdapter = OrderAdapter(activity!!, items!!)
                                    } else {
                                        Toast.makeText(activity!!, getString(R.string.error_message),
                                                Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }, BackOffice.FIRST_PAGE, BackOffice.RECORDS, false)
                    else {
                        // When offline no request is sent, so the spinner is stopped here, or it
                        // would keep spinning.
                        Toast.makeText(activity!!, getString(R.string.no_internet),
                                Toast.LENGTH_SHORT).show()
                        if (swipe != null)
                            swipe!!.isRefreshing = false
                    }
                }
        } else {
            // The embedded mode has no toolbar and no pull-to-refresh.
            view.findViewById<View>(R.id.toolbar).visibility = View.GONE
            if (swipe != null)
                swipe!!.isEnabled = false
        }

        return view
    }

    override fun onDestroyView() {
        // The same theme check as in onCreateView, so each "Exit" event pairs with an "Enter".
        if (theme != null)
            Analytics.trackEvent(Utils.AnalyticsAppCenter.TeamList.name, Utils.getAnalyticsMap("Exit"))
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The swipe container gets the ListView only when refresh is enabled. This runs after
        // onCreateView has returned, when the ListFragment's listView exists.
        if (swipe != null && swipe!!.isEnabled)
            if (swipe != null)
                swipe!!.setMyScrollableView(listView)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        var frag: Fragment
        val bundle = Bundle()
        // The row object comes from the adapter; its type decides which detail fragment opens, and
        // a row of any other type does nothing.
        val item = listView.adapter.getItem(position)
        if (item is Team) {
            // The detail screens read lowercase keys "id" and "theme", which differ from the "ID"
            // key used by InfoFragment.
            bundle.putInt("id", item.id)
            bundle.putString("theme", getString(R.string.team_label_singular))
            frag = TeamDetailFrag()
            frag.arguments = bundle
            activity!!.performTransaction(frag)
        } else if (item is Participant) {
            bundle.putInt("id", item.id)
            bundle.putString("theme", getString(R.string.cyclist_label_singular))
            frag = ParticipantDetailFrag()
            frag.arguments = bundle
            activity!!.performTransaction(frag)
        }
    }

    /**
     * An inner class, so it can pass the fragment as the owner for image loading and for clearing
     * Glide requests. It keeps its own list reference, which is replaced only through setData.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor: List<*>) : BaseAdapter() {
        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            // A null list counts as zero rows.
            return items?.size ?: 0

        }

        override fun getItem(position: Int): Any? {
            // Positions are assumed to lie between zero and getCount() - 1.
            return items!![position]
        }

        /**
         * Row ids are just positions, so they change when the data changes.
         */
        override fun getItemId(position: Int): Long { return position.toLong()
        }

        fun setData(itemsAdaptor: List<*>) {
            items = itemsAdaptor
            notifyDataSetChanged()
        }

        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.classifications_teams_cyclists_listview_item,
                        parent, false)
            // Every element must be a ClassificationItem or this cast throws ClassCastException.
            val item = getItem(position) as ClassificationItem
            try {
                Utils.fillImageView(this@TeamsParticipantsListFragment, convertView!!.findViewById<View>(R.id.image) as ImageView,
                        item,  false, hideIfNullImage = false, isCircle = false)
                // The country is read through the Team or Participant type, so an item of any
                // other subtype gets no flag update.
                if (item is Team) {
                    if (item.country != null)
                        Utils.fillImageView(this@TeamsParticipantsListFragment,
                                convertView.findViewById<View>(R.id.flag_image) as ImageView,
                                item.country!!, false, hideIfNullImage = false, isCircle = false)
                    else
                        // A recycled row drops the flag of its previous item, loaded or on its way.
                        (convertView.findViewById<View>(R.id.flag_image) as ImageView).let { Glide.with(this@TeamsParticipantsListFragment).clear(it); it.setImageDrawable(null) }
                } else if (item is Participant) {
                    if (item.country != null)
                        Utils.fillImageView(this@TeamsParticipantsListFragment,
                                convertView.findViewById<View>(R.id.flag_image) as ImageView,
                                item.country!!, false, hideIfNullImage = false, isCircle = false)
                    else
                        // A recycled row drops the flag of its previous item, loaded or on its way.
                        (convertView.findViewById<View>(R.id.flag_image) as ImageView).let { Glide.with(this@TeamsParticipantsListFragment).clear(it); it.setImageDrawable(null) }
                }

            } catch (e: SQLException) {
                e.printStackTrace()
            }

            (convertView!!.findViewById<View>(R.id.title) as TextView).text = item.name
            val flag = convertView.findViewById<View>(R.id.flag_name) as TextView
            // A null country clears the text, so a recycled row does not keep the previous item's
            // country name. For example, a team with no country after a row showing "Portugal"
            // shows an empty label.
            if (item is Team) {
                if (item.country != null)
                    flag.text = item.country!!.name
                else
                    flag.text = ""
            } else if (item is Participant) {
                if (item.country != null)
                    flag.text = item.country!!.name
                else
                    flag.text = ""
            }
            return convertView
        }
    }

    companion object {

        /**
         * A null theme gives the embedded mode with no toolbar or refresh. The list is stored as
         * passed, so later changes by the caller reach this fragment until the list is replaced.
         */
        fun newInstance(itemInfo: ArrayList<*>, theme: String?): TeamsParticipantsListFragment {
            val fragment = TeamsParticipantsListFragment()
            fragment.theme = theme
            fragment.items = itemInfo
            return fragment
        }
    }
}
