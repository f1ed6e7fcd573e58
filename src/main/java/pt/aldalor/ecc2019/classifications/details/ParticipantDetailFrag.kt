/*
 * Shows one participant's detail screen: name, photo, flag, country name and dorsal number, with a
 * tab bar linked to a pager. onCreateView reads the "id" and "theme" arguments, loads the
 * participant from the database and logs an "Enter" analytics event. setLayout then draws the
 * navigation bar and setContent fills the views. The inner PagerAdapter gets the number of tabs
 * and builds an InfoFragment at position 0 and a Twitter fragment from option2 at position 1.
 * onDestroyView logs a matching "Exit" event for the same participant.
 */
package pt.aldalor.ecc2019.classifications.details

import android.annotation.SuppressLint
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

import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.Utils.AnalyticsAppCenter
import pt.aldalor.ecc2019.MAX_VISIBILITY_TOP_BAR
import pt.aldalor.ecc2019.classifications.InfoFragment
import pt.aldalor.ecc2019.social_networks.Twitter

class ParticipantDetailFrag : Fragment() {

    private lateinit var item: Participant
    private lateinit var theme: String
    private var activity: MainActivity? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Without a parent there is nowhere to place the view, so nothing is inflated into use.
        if (container == null) return null

        val rootView = inflater.inflate(R.layout.classification_detail_view_participant, container, false)
        activity = super.getActivity() as MainActivity?

        try {
            // Without arguments no view is returned, before item or theme are set.
            val bundle = arguments ?: return null
            val id = bundle.getInt("id")
            theme = bundle.getString("theme")!!

            // item is read later by setContent, the pager adapter and onDestroyView.
            item = App.instance.database.participantDao.queryForId(id)

            Analytics.trackEvent(
                    AnalyticsAppCenter.ParticipantDetail.name,
                    Utils.getAnalyticsMap(
                            "Enter",
                            item.name
                    )
            )

        } catch (ex: SQLException) {
            ex.printStackTrace()
        }

        setLayout(rootView)

        return rootView
    }

    override fun onDestroyView() {

        Analytics.trackEvent(
                AnalyticsAppCenter.ParticipantDetail.name,
                Utils.getAnalyticsMap(
                        "Exit",
                        item.name
                )
        )

        super.onDestroyView()
    }

    private fun setLayout(v: View) {
        Utils.navigationBar(v, theme, activity!!, MAX_VISIBILITY_TOP_BAR)
        setContent(v)
    }

    @SuppressLint("SetTextI18n")
    private fun setContent(v: View) {

        // This one check sets both the number of tabs and whether pager position 1 is reachable,
        // so tabs and pages stay matched.
        val hasTwitter = !item.option2.isNullOrEmpty()

        val nameLabel = v.findViewById<TextView>(R.id.participant_name)
        nameLabel.text = item.name

        try {
            Utils.fillImageView(this, v.findViewById<ImageView>(R.id.image), item, true, hideIfNullImage = false, isCircle = false)
            Utils.fillImageView(this, v.findViewById<ImageView>(R.id.flag_image), item.country, goToFullscreen = false, hideIfNullImage = false, isCircle = false)

        } catch (e: SQLException) {
            e.printStackTrace()
        }

        val flagName = v.findViewById<TextView>(R.id.flag_name)
        flagName.text = item.country?.name

        val dorsal = v.findViewById<TextView>(R.id.dorsal)
        // The label and the number are joined with no separator, so the number follows the label
        // text directly.
        dorsal.text = "${getString(R.string.dorsal_label)}${item.dorsal}"

        val tabLayout = v.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.info_label)))
        if (hasTwitter) tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.twitter_label)))

        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        val viewPager = v.findViewById<ViewPager>(R.id.viewpager)
        // tabCount is read after the tabs are added, so the adapter gets 2 when option2 has text
        // and 1 otherwise.
        val adapter = PagerAdapter(
                childFragmentManager, tabLayout.tabCount)
        viewPager.adapter = adapter
        // Swiping the pager updates the selected tab, and the listener below moves the pager when
        // a tab is tapped, so the two stay in step.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    inner class PagerAdapter(fm: FragmentManager, private var mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> InfoFragment.newInstance(item)
                // Position 1 exists only when the count is 2, which happens only when option2 is
                // non-empty.
                1 -> Twitter.newInstance(item.option2!!)
                else -> null
            }
        }

        /**
         * The count is fixed when the adapter is built and does not change afterwards.
         */
        override fun getCount(): Int {
            return mNumOfTabs
        }
    }
}
