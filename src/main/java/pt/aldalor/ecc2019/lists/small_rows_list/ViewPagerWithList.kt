/*
 * Shows the items of one theme as pages of a ViewPager, each page a ListFragment, with a top bar,
 * a pull-to-refresh layout and a loading dialog. onCreateView reads the theme argument, builds the
 * bar, starts a network update when online and at once fills the pager from the local database
 * through getInfo. update asks the back office for a token, may show an update dialog, and then
 * calls performUpdates. On success, performUpdates clears the page lists and calls getInfo again.
 * The fragments list is shared by getInfo, the adapter and the page listener, so it must match the
 * pages the adapter reports.
 */
package pt.aldalor.ecc2019.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import java.sql.SQLException
import java.util.TreeMap

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MAX_VISIBILITY_TOP_BAR
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom
import pt.aldalor.ecc2019.main_menu.CAPTAINS_THEME
import pt.aldalor.ecc2019.main_menu.DOWNLOADS_THEME
import pt.aldalor.ecc2019.main_menu.NEWSEC_THEME
import pt.aldalor.ecc2019.main_menu.NEWS_THEME
import pt.aldalor.ecc2019.main_menu.PARTICIPATIONPOINTS_THEME

class ViewPagerWithList : Fragment() {

    /**
     * Root layout inflated in onCreateView; getInfo looks up the tab strip and tab layout in it.
     */
    private var v: View? = null
    /**
     * Taken from the INFO_THEME argument. It picks the bar title and whether items come from
     * highlights or from a category filter.
     */
    private var theme: String? = null
    /**
     * Last page reported by onPageScrolled. It is -1 until the first scroll, and getInfo restores
     * it after a rebuild.
     */
    private var currentPagerPosition: Int = 0
    private var viewPager: ViewPager? = null
    private var preferences: SharedPreferences? = null
    /**
     * One ListFragment per key of infos, in key order. The adapter reads this list directly rather
     * than a copy.
     */
    private var fragments: ArrayList<ListFragment>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    /**
     * A TreeMap, so pages follow the sorted order of the subcategory keys.
     */
    private var infos: MutableMap<String, ArrayList<*>>? = null
    private var currentCategory: String? = null
    private var currentSubcategory: String? = null
    private var currentImageCategory: String? = null

    private var BO: BackOffice? = null
    /**
     * Indeterminate, non-cancelable dialog shown while getInfo reads the database and builds the
     * pages.
     */
    private var progressLoad: ProgressDialog? = null
    @JvmField
    var activity: Activity? = null
    /**
     * Pull-to-refresh container. The page listener points its scrollable view at the list of the
     * current page.
     */
    internal var swipeLayout: SwipeRefreshCustom? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The fragment must be created with arguments holding INFO_THEME, or the !! throws.
        theme = arguments!!.getString("INFO_THEME")

        v = inflater.inflate(R.layout.lists_viewpager, container, false)
        viewPager = v!!.findViewById(R.id.viewpager)
        activity = getActivity()
        preferences = App.instance.preferences
        fragments = ArrayList()
        infos = TreeMap()

        swipeLayout = v!!.findViewById(R.id.swipe_container)

        progressLoad = ProgressDialog(activity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)

        currentPagerPosition = -1
        // NEWS_THEME hides the toolbar. The other known themes get a localized title, and any
        // other theme uses its own string as the title, so theme must be non-null there.
        if (theme == NEWS_THEME) {
            v!!.findViewById<View>(R.id.toolbar).visibility = View.GONE
        } else if (theme == NEWSEC_THEME) {
            Utils.navigationBar(v!!, getString(R.string.news_ecc_label), activity!!, MAX_VISIBILITY_TOP_BAR)
        } else if (theme == CAPTAINS_THEME) {
            Utils.navigationBar(v!!, getString(R.string.captains_meeting_label), activity!!, MAX_VISIBILITY_TOP_BAR)
        } else if (theme == DOWNLOADS_THEME) {
            Utils.navigationBar(v!!, getString(R.string.downloads), activity!!, MAX_VISIBILITY_TOP_BAR)
        } else if (theme == PARTICIPATIONPOINTS_THEME) {
            Utils.navigationBar(v!!, getString(R.string.participant_points_label), activity!!, MAX_VISIBILITY_TOP_BAR)
        } else {
            Utils.navigationBar(v!!, theme!!, activity!!, MAX_VISIBILITY_TOP_BAR)
        }

        // Cached data is shown either way; only the network refresh needs a connection.
        if (Utils.isOnline(activity!!)) update()

        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                update()
            } else {
                // When offline, no callback will stop the spinner, so it is stopped here.
                Toast.makeText(activity, this@ViewPagerWithList.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout!!.isRefreshing = false
            }
        }

        try {
            // Runs synchronously against the local database, so cached items appear before any
            // network answer. It also creates pageAdapter, which the callbacks of performUpdates
            // later use.
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return v
    }

    private fun update() {
        // An Int response goes to Utils.showUpdateDialog. If the dialog is shown, the spinner
        // stops and performUpdates waits for the dialog button. A null or non-Int response goes
        // straight to performUpdates.
        App.instance.backOffice.getToken( object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                // The answer can arrive after the fragment is detached, when activity and view are
                // gone.
                if (isAdded) {
                    if (response != null && response is Int) {
                        val dialogShown: Boolean = Utils.showUpdateDialog(response, activity!!, { dialog, which ->
                            performUpdates()
                        } , view!!.findViewById(R.id.update_available))

                        if (!dialogShown) performUpdates()
                        else swipeLayout!!.isRefreshing = false
                    } else performUpdates()
                }
            }
        })
    }

    internal fun performUpdates() {
        // The highlights theme loads highlights with a null filter, and other themes load infos
        // for the theme. Both ask for FIRST_PAGE with RECORDS items. In both callbacks a null
        // response counts as success and a non-null one as an error.
        if (theme == getString(R.string.highlights_label)) {
            App.instance.backOffice.getHighlights(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipeLayout!!.isRefreshing = false
                        if (response == null) {
                            // getInfo appends to fragments and infos, so they are emptied first;
                            // otherwise every refresh would duplicate the pages. The notify lets
                            // the old adapter see zero pages before it is replaced.
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else {
                            // On error the old pages stay as they are.
                            Toast.makeText(activity, this@ViewPagerWithList.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, null, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        } else {
            App.instance.backOffice.getInfos(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipeLayout!!.isRefreshing = false
                        if (response == null) {
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else {
                            Toast.makeText(activity, this@ViewPagerWithList.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, theme!!, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        }
    }

    /**
     * Reads the theme's items, stores them under the no-subcategory label, makes one ListFragment
     * per key, and installs a new adapter and page listener. It then restores the last page and,
     * for the Moscow theme, adds tabs.
     */
    private fun getInfo() {
        // LOADING ANIMATION
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }

        val items: List<*>

        if (theme == getString(R.string.highlights_label)) {
            items = App.instance.database.getHighlights(DBHelper.NO_LIMIT)
        }
        else {
            // Items whose category equals the theme, sorted on orderValue.
            items = App.instance.database.getInfoItemsFiltered("category",
                theme, DBHelper.NO_LIMIT, "orderValue", true) // list of info items filtered (by type)

        }

        // The cast expects the database to return an ArrayList.
        infos!![getString(R.string.info_sem_subcategoria)] = items as ArrayList<*>

        for (subcategory in infos!!.keys) {
            fragments!!.add(ListFragment.newInstance(infos!![subcategory], theme!!, subcategory, null, null))
        }

        // No infos available
        if (infos!!.keys.size == 0) {
            fragments!!.add(ListFragment.newInstance(ArrayList<Any>(), theme!!))
        }

        // A new adapter on the child fragment manager replaces the one from any earlier call.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)

        viewPager!!.adapter = pageAdapter

        // The listener of an earlier call goes first, so refreshes don't pile them up; the tab
        // layout below adds its own again.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                // Pages whose view or list is not created yet are skipped. The position is still
                // recorded below.
                if (fragments != null && fragments!!.size > 0 && fragments!![position] != null
                        && fragments!![position].view != null && fragments!![position].listView != null) { // if each of the members belonging to these fragments are not NULL
                    swipeLayout!!.setMyScrollableView(fragments!![position].listView)
                }

                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                // Refresh is possible only while the pager is idle, so a sideways swipe does not
                // start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        val pagerTabStrip = v!!.findViewById<PagerTabStrip>(R.id.pagertabstrip) // View paging indicator in the top strip

        // if there's no subcategories
        if (fragments!!.size <= 1) {
            // With one page there is nothing to switch between, so the strip is hidden.
            pagerTabStrip.visibility = View.GONE
        } else {
            pagerTabStrip.visibility = View.VISIBLE
        }

        if (progressLoad != null) {
            if (progressLoad!!.isShowing) progressLoad!!.dismiss()
        }

        if (currentPagerPosition != -1) {
            // Example: after scrolling to page 2, a refresh rebuilds the pager and reopens page 2.
            viewPager!!.currentItem = currentPagerPosition
        }

        // TAB LAYOUT
        if (theme == getString(R.string.moscow_label)) {
            // setupWithViewPager creates tabs from the adapter's page titles. A further tab is
            // then appended for each subcategory title read from the database.
            val subcategories = App.instance.database.getSubcategoryDaoThemeFiltered(theme)

            val tabLayout = v!!.findViewById<TabLayout>(R.id.tab_layout)

            tabLayout.setupWithViewPager(viewPager)

            for (subcategory in subcategories) {
                tabLayout.addTab(tabLayout.newTab().setText(subcategory.title))
            }
            tabLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Pages come live from the fragments list. A state adapter keeps only the state of pages that
     * are off screen.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The title is the page's subcategory, which for pages built by getInfo is the
            // no-subcategory label.
            return if (fragments!!.size > 0) fragments!![position].subcategory else ""
        }
    }
}
