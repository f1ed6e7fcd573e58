/*
 * Shows the main screen: a highlights image slider above a tab strip whose pager holds news, the
 * schedule and up to three more pages picked by stored settings. onViewCreated wires
 * pull-to-refresh, the tabs and the pager, then calls refresh, which rebuilds the slider from the
 * local database and works out the tab set again. A pull-to-refresh asks Utils for a backend
 * request and runs refresh again when the response is null. The tab strip and PagerAdapter share
 * extraPages and the tab count, so addTopFiveFragments updates the tabs before notifying the
 * adapter.
 */
package pt.aldalor.ecc2019.main_menu

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.microsoft.appcenter.analytics.Analytics

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.BuildConfig
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019._libraries.MagicViewPager
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom
import pt.aldalor.ecc2019.main_menu.top_five.News
import pt.aldalor.ecc2019.main_menu.top_five.Schedule
import pt.aldalor.ecc2019.main_menu.top_five.Spotify
import pt.aldalor.ecc2019.main_menu.top_five.Twitter
import pt.aldalor.ecc2019.main_menu.top_five.Youtube
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

/**
 * Limit handed to getHighlights when the slider loads its highlights.
 */
const val MAX_ELEMENTS = 5L

const val SUBTITLE = "Subtitle"
/**
 * Key handed with each info item to Utils.startYoutubeWithFullscreenMainMenu in
 * updateMainSliderValues.
 */
const val NEWS_VIDEO = "Video Link"
/**
 * First entry of the build's theme array; it is the theme passed to every pull-to-refresh backend
 * request.
 */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
/**
 * Milliseconds, compared against differences of System.currentTimeMillis in the refresh throttle.
 */
const val TIME_INTERVAL = 5000 // 5 secs

class MainMenu : Fragment() {
    /**
     * Page last reported by onPageScrolled; addTopFiveFragments saves it before rebuilding the
     * pages and restores it after.
     */
    private var currentPagerPosition: Int = 0
    private var viewPager: MagicViewPager? = null
    private lateinit var tabLayout: TabLayout
    private lateinit var adapter: PagerAdapter
    /**
     * Pages whose setting is set, as (preference key, tab label, fragment constructor), each
     * indexed by its place in the full list of three; the adapter's getItem and getItemId read it.
     */
    private var extraPages = listOf<IndexedValue<Triple<String, String, () -> Fragment>>>()

    /**
     * Time the last pull-to-refresh request was sent.
     */
    internal var lastRefreshTime: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.main_menu, container, false)
        // Each view creation is reported as entering the main screen; onDestroyView reports the
        // exit.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Enter"))
        return view
    }

    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Exit"))
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Throttles pull-to-refresh to one backend request per TIME_INTERVAL.
                // lastRefreshTime starts at 0, so the first pull always passes. A pull 3 s after the
                // last request only hides the spinner.
                if (System.currentTimeMillis() - lastRefreshTime > TIME_INTERVAL) {
                    Log.d("Refresh", "Going to refresh")
                    // Offline pulls leave lastRefreshTime untouched, so a retry after reconnecting
                    // is not throttled.
                    if (Utils.isOnline(requireActivity())) {
                        // Stamped before the request is sent, so the throttle counts from sending,
                        // not from the response.
                        lastRefreshTime = System.currentTimeMillis()
                        val listener = object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // The response can arrive after the fragment is detached, when
                                // requireView and getString would throw, so it is then ignored.
                                if (isAdded) {
                                    requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                                    // A null response reloads the slider and tabs from the
                                    // database; "error" also shows a toast; any other value only
                                    // stops the spinner.
                                    if (response == null)
                                        refresh()
                                    else if (response == "error")
                                        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        Utils.performBackOfficeRequests(listener, NEWS_THEME)
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                    }
                } else {
                    Log.d("Refresh", "NOT going to refresh")
                    requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                }
            }
        })

        tabLayout = requireView().findViewById(R.id.tab_layout)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.news_label)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.calendar_label)))
        viewPager = requireView().findViewById<View>(R.id.viewpager) as MagicViewPager
        // The adapter starts with the two fixed tabs; addTopFiveFragments, run by refresh, raises
        // the count.
        adapter = PagerAdapter(childFragmentManager, tabLayout.getTabCount())
        viewPager?.setAdapter(adapter)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Records the page at the left edge while scrolling, which is the current page
                // once scrolling settles.
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {
                // Keeps the tab strip in step with swipes; the tab listener below moves the pager
                // when a tab is tapped.
                tabLayout.getTabAt(position)?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.currentItem = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })

        // Must follow the setup above: addTopFiveFragments uses tabLayout and adapter, which are
        // lateinit.
        refresh()
    }

    /**
     * Reads the highlights and page settings again; called at view creation and after a null
     * pull-to-refresh response.
     */
    fun refresh() {
        val context = requireContext()
        configMainImageSlider(context)
        addTopFiveFragments()
    }

    override fun onStop() {
        // Stops automatic paging while the fragment is stopped; onResume restarts it.
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        if (requireView().findViewById<SliderLayout>(R.id.image_slider_main) != null) {
            // A single highlight never cycles, matching configMainImageSlider, which stops cycling
            // for it.
            if (requireView().findViewById<SliderLayout>(R.id.image_slider_main).sliderCount > 1) {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main).startAutoCycle()
            }
        }
    }

    private fun configMainImageSlider(context: Context) {
        Utils.resizeSliderPageIndicators(requireView().findViewById(R.id.image_slider_main))
        // Clears the slides of an earlier refresh before new ones are added.
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).removeAllSliders()
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(R.id.gradient).setBackgroundResource(R.drawable.detailview_gradient)
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(R.id.gradient).visibility = View.VISIBLE
        try {
            val items = App.instance.database.getHighlights(MAX_ELEMENTS)
            // The slider shows only with highlights.
            if (items.size > 0) {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.VISIBLE
                for (item in items) {
                    // Each highlight shows its first image and, when tapped, opens its detail view
                    // under the highlights label.
                    val image = App.instance.database.lookupFirstImageFor(item)
                    val baseSliderView = Utils.newSlider(context, image, true)
                    baseSliderView.setOnSliderClickListener {view ->
                        val activity = getActivity() as MainActivity
                        Utils.startDetailFragment(activity, item, getString(R.string.highlights_label))
                    }

                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).addSlider(baseSliderView)
                }

                // Fills the title and date from the highlight at the slider's current position.
                updateMainSliderValues(items[requireView().findViewById<SliderLayout>(R.id.image_slider_main).currentPosition])
                // With one highlight the slider is frozen, and taps go to its parent view instead.
                if (items.size == 1) {
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).disableInteractions()
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
                    (requireView().findViewById<SliderLayout>(R.id.image_slider_main).parent as View).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val activity = getActivity() as MainActivity
                            Utils.startDetailFragment(activity, items[0], getString(R.string.highlights_label))
                        }
                    })
                } else
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {

                        }

                        override fun onPageSelected(position: Int) {
                            if (position <= items.size - 1) {
                                updateMainSliderValues(items[position])
                            }
                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                        }
                    })

            } else
                requireView().findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.GONE
        } catch (e: SQLException) {
            // A database failure is only logged; the slides were already cleared above, so the
            // slider keeps none.
            e.printStackTrace()
        }

    }

    fun addTopFiveFragments() {
        val page = currentPagerPosition
        // Further pages, each only while its setting is set; getItem takes them after Schedule.
        extraPages = listOf(
                Triple("PARAMS_YOUTUBECHANNELID", getString(R.string.youtube), ::Youtube),
                Triple("PARAMS_TWITTERID", getString(R.string.twitter_label), ::Twitter),
                Triple("PARAMS_SPOTIFYLINK", "Spotify", ::Spotify)).withIndex()
            .filter { !App.instance.preferences.getString(it.value.first, "").isNullOrEmpty() }
        // Keeps the two fixed tabs from onViewCreated and drops the rest, so repeated refreshes do
        // not stack labels.
        while (tabLayout.tabCount > 2) tabLayout.removeTabAt(2)
        extraPages.forEach { tabLayout.addTab(tabLayout.newTab().setText(it.value.second)) }
        // More than two tabs keep their labels whole and scroll; two fill the width.
        tabLayout.tabMode = if (tabLayout.tabCount > 2) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED
        // Example: with only the Twitter and Spotify settings set, extraPages holds indices 1 and
        // 2, the tabs are news, schedule, Twitter and Spotify, the count becomes 4, and getItemId
        // gives the last two ids 3 and 4.
        adapter.mNumOfTabs = tabLayout.tabCount
        // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every page
        // for the new set.
        adapter.notifyDataSetChanged()
        // Removing tabs and rebuilding move the pager; the page to restore is the one before.
        currentPagerPosition = page
        if (currentPagerPosition != 0 && viewPager != null)
            viewPager?.setCurrentItem(currentPagerPosition)
    }

    /**
     * Writes the highlight's title and start date into the overlay views inside the slider; called
     * on first fill and on each page change.
     */
    private fun updateMainSliderValues(item: Item) {
        if (requireView().findViewById<SliderLayout>(R.id.image_slider_main) != null) {
            requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.title_main).text = item.title
            requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.date).text = item.startDate
            // getDimension returns pixels, so the size is set in px to match the resource.
            requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.date).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))

            if (item is InfoItem) {
                // Only info items get the video button wired, with the NEWS_VIDEO key.
                Utils.startYoutubeWithFullscreenMainMenu(requireActivity(), item, requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.video_button), NEWS_VIDEO)
            }
        }
    }

    /**
     * Inner so that getItem and getItemId read the fragment's extraPages; addTopFiveFragments sets
     * mNumOfTabs before notifying it.
     */
    inner class PagerAdapter(fm: FragmentManager, internal var mNumOfTabs: Int) : FragmentPagerAdapter(fm) {

        /**
         * Position last measured; -1 makes the first setPrimaryItem call always measure.
         */
        internal var mCurrentPosition = -1

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            // we only want to set the current object once
            if (position != mCurrentPosition) {
                val fragment = obj as Fragment
                val pager = container as MagicViewPager
                // mCurrentPosition is set only once a view was measured, so a page whose view is
                // still missing is tried again on the next call.
                if (fragment.view != null) {
                    mCurrentPosition = position
                    pager.measureCurrentView(fragment.view)
                } else {
                    // A page made primary before its view exists is retried once after 200 ms on
                    // the current thread's looper.
                    Handler().postDelayed({
                        if (fragment.view != null) {
                            mCurrentPosition = position
                            pager.measureCurrentView(fragment.view)
                        }
                    }, 200)
                }
            }
        }

        override fun getItem(position: Int): Fragment? {
            // Positions follow the tab order added in onViewCreated: 0 is news, 1 is the schedule,
            // then the pages of extraPages.
            when (position) {
                0 -> return News()
                1 -> return Schedule()
                else -> return extraPages.getOrNull(position - 2)?.value?.third?.invoke()
            }
        }

        // An extra page keeps its own id, so the fragment of a dropped page is not reused for the next.
        override fun getItemId(position: Int): Long = if (position < 2) position.toLong() else 2L + extraPages[position - 2].index

        /**
         * Reports mNumOfTabs, which must equal the tab strip's count so tabs and pages line up.
         */
        override fun getCount(): Int {
            return mNumOfTabs
        }

        override fun getItemPosition(obj: Any): Int {
            // Every notifyDataSetChanged then drops and re-instantiates all pages;
            // FragmentPagerAdapter finds existing fragments by getItemId, so a page that keeps its
            // id gets its fragment back.
            return POSITION_NONE
        }
    }
}
