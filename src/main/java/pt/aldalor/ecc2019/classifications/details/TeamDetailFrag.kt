/*
 * Shows one team's detail screen. onCreateView reads an id and a theme from the arguments, loads
 * that Team from the database, copies its participants into a name-sorted list and logs an "Enter"
 * analytics event. It then builds the navigation bar, an image slider, a name and flag header, and
 * a tab bar kept in step with a ViewPager. The pager's adapter hands the team, the sorted
 * participants and the Twitter account to child fragments. onDestroyView logs the matching "Exit"
 * event using the same loaded team, so item must have been set by then.
 */
package pt.aldalor.ecc2019.classifications.details

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.microsoft.appcenter.analytics.Analytics

import java.sql.SQLException
import java.util.ArrayList

import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.FullScreenImage
import pt.aldalor.ecc2019.MAX_DOTS_SLIDER
import pt.aldalor.ecc2019.MAX_OPACITY_TOP_BAR
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.classifications.InfoFragment
import pt.aldalor.ecc2019.classifications.TeamsParticipantsListFragment
import pt.aldalor.ecc2019.social_networks.Twitter
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

class TeamDetailFrag : Fragment() {
    /**
     * Set once in onCreateView and then read by the slider, the header, the pager adapter and
     * onDestroyView.
     */
    private lateinit var item: Team
    private val participants = ArrayList<Participant>() //sorted by name
    private lateinit var theme: String
    /**
     * Holds the host cast to MainActivity; the later !! uses expect the host to be a MainActivity.
     */
    private var activity: MainActivity? = null

    /**
     * Returns null, meaning no view, when there is no container to attach to or no arguments
     * bundle.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.classification_detail_view_teams, container, false)
        activity = getActivity() as MainActivity?

        try {
            val bundle = arguments ?: return null

            // The caller must put both "id" and "theme" into the arguments.
            val id = bundle.getInt("id")
            theme = bundle.getString("theme")
            item = App.instance.database.teamDao.queryForId(id)
            // A view made again for this fragment starts the list afresh.
            participants.clear()
            for (participant in item.participants) {
                participants.add(participant)
            }
            // Compares the upper-cased names, so "alice" sorts before "Bob". A plain compareTo
            // would put "Bob" first, since capitals sort before lowercase letters.
            participants.sortWith(Comparator { s1, s2 -> s1.name.uppercase().compareTo(s2.name.uppercase()) })

            // Paired with the "Exit" event sent from onDestroyView, both keyed by the team name.
            Analytics.trackEvent(Utils.AnalyticsAppCenter.TeamDetail.name, Utils.getAnalyticsMap("Enter", item.name))
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        // Runs after the try block, even when the query threw and was only logged.
        setLayout(view)
        return view
    }

    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.TeamDetail.name, Utils.getAnalyticsMap("Exit", item.name))
        super.onDestroyView()
    }

    private fun setLayout(v: View) {
        // The order is navigation bar with the theme, then the slider, then the tabs and header.
        Utils.navigationBar(v, theme, activity!!, MAX_OPACITY_TOP_BAR)
        configImageSlider(v)
        setContent(v)
    }

    /**
     * Fills the slider with the team's images. With several images, tapping a slide opens it full
     * screen and the expand button is made unclickable. With exactly one image, the expand button
     * opens it instead. With no images, a placeholder is shown.
     */
    private fun configImageSlider(rootView: View) {
        val mSlider = rootView.findViewById<SliderLayout>(R.id.slider)
        val gradientImg = mSlider.findViewById<View>(R.id.gradient)
        gradientImg.visibility = View.GONE
        Utils.resizeSliderPageIndicators(mSlider)
        mSlider.stopAutoCycle()
        try {
            val database = App.instance.database
            val images = database.lookupImagesFor(item)
            if (images.size > 0) {
                for (image in images) {
                    val slider = Utils.newSlider(activity!!, image, false)
                    // Looked up on each pass. When there is one image the loop runs once, so the
                    // button's listener captures that single image.
                    val expandButton = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                    if (images.size > 1) {
                        expandButton.isClickable = false
                        // Opens FullScreenImage with the image's sourceLink under "ImagePath". A
                        // slide whose image has no link does nothing when tapped.
                        slider.setOnSliderClickListener { if (image.sourceLink != null) {
                            val intent = Intent(getActivity(), FullScreenImage::class.java)
                            intent.putExtra("ImagePath", image.sourceLink)
                            startActivity(intent)
                        }
                        }
                    } else {
                        expandButton.isClickable = true
                        expandButton.setOnClickListener {
                            if (image.sourceLink != null) {
                                val intent = Intent(getActivity(), FullScreenImage::class.java)
                                intent.putExtra("ImagePath", image.sourceLink)
                                startActivity(intent)
                            }
                        }
                    }
                    mSlider.addSlider(slider)
                }
                // A single image hides the dots and disables interaction, since there is nothing
                // to swipe to.
                if (images.size == 1) {
                    mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    mSlider.disableInteractions()
                } else if (images.size > MAX_DOTS_SLIDER) { // too many dots: show a "current/total" text instead
                    mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val customPageIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    customPageIndicator.visibility = View.VISIBLE
                    // Starts at "1/N" because the first page is shown first.
                    customPageIndicator.text = "1/" + mSlider.sliderCount
                    mSlider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(i: Int, v: Float, vi: Int) {}
                        override fun onPageScrollStateChanged(i: Int) {}
                        override fun onPageSelected(i: Int) {
                            // onPageSelected gives a zero-based index, so index 4 of 12 slides
                            // shows "5/12".
                            customPageIndicator.text = (i + 1).toString() + "/" + mSlider.sliderCount
                        }
                    })
                }
            } else {
                // Placeholder for a team with no images. Dots are hidden and interaction disabled,
                // just as for a single image.
                mSlider.addSlider(DefaultSliderView(activity!!)
                        .image(R.drawable.image_not_found)
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop))
                mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                mSlider.disableInteractions()
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    private fun setContent(rootView: View) {
        // option2 is treated as the Twitter account, and whether it is set decides if a third tab
        // exists. Null or an empty string leaves the tab out.
        val twitterAccount = item.option2
        val displayTwitter: Boolean
        displayTwitter = twitterAccount != null && twitterAccount.length != 0

        val title = rootView.findViewById<TextView>(R.id.title_main)
        title.text = item.name

        try {
            val imageView = rootView.findViewById<ImageView>(R.id.flag_image)
            // Draws the flag from the team's country.
            Utils.fillImageView(this, imageView, item.country, false, false, false)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        val flagTextView = rootView.findViewById<TextView>(R.id.flag_name)
        // If the team has no country, the text is set to null and the label shows empty.
        flagTextView.text = item.country?.name


        val tabLayout: TabLayout = rootView.findViewById(R.id.tab_layout)
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.info_label)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.cyclists_label)))
        if (displayTwitter) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.twitter_label)))
        }
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        val viewPager: ViewPager = rootView.findViewById(R.id.viewpager)
        // Passing the tab count as the page count gives the pager 2 or 3 pages, one for each tab.
        val adapter = PagerAdapter(getChildFragmentManager(), tabLayout.tabCount)
        viewPager.adapter = adapter
        // The two listeners keep both widgets in step. Swiping the pager moves the tab highlight,
        // and selecting a tab moves the pager.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Maps each pager position to a new child fragment. A FragmentStatePagerAdapter may destroy
     * pages and later call getItem again to rebuild them.
     */
    inner class PagerAdapter(fm: FragmentManager,
                             private var mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment? {
            var fragment: Fragment? = null
            when (position) {
                0 -> fragment = InfoFragment.newInstance(item)
                // Passes the name-sorted list built in onCreateView.
                1 -> fragment = TeamsParticipantsListFragment.newInstance(participants, null)
                // Position 2 is reached only when the count is 3, that is, when a Twitter account
                // is set.
                2 -> fragment = Twitter.newInstance(item.option2)
            }
            return fragment
        }

        override fun getCount(): Int {
            return mNumOfTabs
        }
    }
}
