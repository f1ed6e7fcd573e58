/*
 * Shows the stored calendar events as a pager of days. showDays groups the events from the local
 * database by start date into Calendar fragments, and DaysAdapter hands those fragments to the
 * pager, whose page titles fill the tab layout. A pull on SwipeRefreshCustom asks
 * BackOffice.getCalendar to sync, and a null answer rebuilds the pages from the database. The pull
 * follows the list of the page in view and is enabled only while the pager is idle. The listener,
 * the adapter and showDays all share pages, so showDays must replace it before it sets a new
 * adapter.
 */
package pt.aldalor.ecc2019.calendar

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MAX_VISIBILITY_TOP_BAR
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom

/**
 * The calendar tab: one Calendar page per day of the stored events, with day tabs and
 * pull-to-refresh syncing the calendar from the backend.
 */
class CalendarMain : Fragment() {

    private var viewPager: ViewPager? = null
    private var swipeLayout: SwipeRefreshCustom? = null
    /**
     * Replaced whole by showDays; the adapter and the page-scroll listener read it by page index.
     */
    private var pages = ArrayList<Calendar>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.calendar_main, container, false)
        Utils.navigationBar(v, getString(R.string.calendar_label), activity!!, MAX_VISIBILITY_TOP_BAR)

        viewPager = v.findViewById(R.id.viewpager)
        swipeLayout = v.findViewById(R.id.swipe_container)
        v.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)

        viewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The pull starts only when the current day's list is at its top.
                swipeLayout!!.setMyScrollableView(pages[position].view?.findViewById(android.R.id.list))
            }

            override fun onPageScrollStateChanged(state: Int) {
                // The refresh is off while a swipe is dragging or settling, so a diagonal swipe
                // cannot start a pull; it comes back when the state returns to idle.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        swipeLayout!!.setOnRefreshListener {
            // When offline no request is made: the spinner stops at once and a toast says so.
            if (Utils.isOnline(activity!!)) {
                App.instance.backOffice.getCalendar(object : Listener<Any> {
                    override fun onResponse(result: Any?) {
                        // The answer may come after the fragment has left its activity; getString
                        // and the views need it attached.
                        if (isAdded) {
                            swipeLayout!!.isRefreshing = false
                            // A null result is taken as success, and the days are rebuilt from the
                            // updated database; any other value shows the generic error.
                            if (result == null) showDays()
                            else Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
            } else {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout!!.isRefreshing = false
            }
        }

        // Shows what the database already holds, before any sync.
        showDays()
        return v
    }

    /**
     * One page per start date, in the order of the events' start times.
     */
    private fun showDays() {
        // LinkedHashMap keeps dates in first-seen order, and a null startDate forms a key of its
        // own. Events e1 and e2 on date A and e3 on date B give {A: [e1, e2], B: [e3]}, which
        // makes two pages.
        val days = LinkedHashMap<String?, ArrayList<CalendarItem>>()
        for (item in App.instance.database.getCurrentCalendarEvents(DBHelper.NO_LIMIT, false)) {
            days.getOrPut(item.startDate) { ArrayList() }.add(item)
        }
        // Each page gets its date as key, the calendar label and a fixed colour.
        pages = ArrayList(days.map { Calendar.newInstance(it.value, it.key, getString(R.string.calendar_label), "#2E3092") })
        // A new adapter makes the pager ask getCount and getItem again against the new pages list.
        viewPager!!.adapter = DaysAdapter(childFragmentManager)
    }

    inner class DaysAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment = pages[position]

        override fun getCount(): Int = pages.size

        /**
         * The tabs take their text from this, so each tab reads as its page's date.
         */
        override fun getPageTitle(position: Int): CharSequence? = pages[position].date
    }
}
