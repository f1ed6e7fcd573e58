/*
 * Fetches up to five tweets from the timeline of the screen name stored in the app preferences and
 * lists them in the fragment's container. Each tweet is rendered as a compact tweet view, then
 * restyled with the app font, colour and text sizes, and a "see more" row is added that opens a
 * full Twitter screen for the same name. A failed request is handled as an empty list, which shows
 * a no-content layout instead. font and textColor are filled in onCreateView before the request
 * starts and are read when the results are drawn.
 */
package pt.aldalor.ecc2019.main_menu.top_five

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.UserTimeline
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.FONT_PATH
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.main_menu.requireView
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.main_menu.top_five.twitter.TimelineDelegate

class Twitter : Fragment() {
    /**
     * Assigned in onCreateView before the timeline refresh starts, so setTweets finds it set.
     */
    private lateinit var font: Typeface
    /**
     * A resolved colour value, not a resource id; 0 until onCreateView runs.
     */
    private var textColor: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.top_five_container, container, false)

        val activity = activity!!
        font = Typeface.createFromAsset(activity.assets, FONT_PATH)
        textColor = activity.resources.getColor(R.color.theme_softer)

        val preferences = App.instance.preferences
        // Defaults to an empty string when no id has been stored.
        val twitterId = preferences.getString("PARAMS_TWITTERID", "")

        val timeline = UserTimeline.Builder()
                .maxItemsPerRequest(5)
                .screenName(twitterId)
                .build()

        // Both outcomes end in setTweets: success passes the returned items, failure passes an
        // empty list.
        val callback = object : Callback<TimelineResult<Tweet>>() {
            override fun success(result: Result<TimelineResult<Tweet>>) {
                val tweets = result.data.items

                setTweets(tweets)
            }

            override fun failure(exception: TwitterException) {
                setTweets(ArrayList())
            }
        }

        val timelineTwitter = TimelineDelegate(timeline)

        timelineTwitter.refresh(callback)

        return view
    }

    private fun setTweets(tweets: List<Tweet>) {
        // The callback may arrive after the fragment is detached; in that case nothing is drawn.
        if (isAdded) {
            // Clearing first stops a later refresh from stacking rows on earlier ones.
            requireView().findViewById<LinearLayout>(R.id.child_container).removeAllViews()

            if (tweets.isEmpty()) {
                val linearLayout = layoutInflater.inflate(R.layout.layout_no_content_available, null)

                Utils.setContentWithLeftSpace(this.activity!!, linearLayout)

                val linearParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                linearLayout.layoutParams = linearParams
                requireView().findViewById<LinearLayout>(R.id.child_container).addView(linearLayout)
            } else {
                for (index in 0 until tweets.size) {
                    val tw: Tweet = tweets[index]

                    val compactTweetView = CompactTweetView(this.context, tw, R.style.tw__TweetLightStyle)

                    // Only direct children and one level of nested LinearLayout are restyled;
                    // deeper views keep the library style.
                    val childCount = compactTweetView.childCount
                    for (i in 0 until childCount) {
                        val v = compactTweetView.getChildAt(i)

                        if (v is TextView) {
                            v.typeface = font
                            v.setTextColor(textColor)

                            // getDimension returns pixels, so the size is applied in PX to avoid
                            // scaling it a second time.
                            resources.getDimension(R.dimen.row_text_normal).also { v.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
                        } else if (v is LinearLayout) {
                            for (j in 0 until v.childCount) {
                                val child = v.getChildAt(j)

                                if (child is TextView) {
                                    child.setTextColor(textColor)

                                    // In a nested row of three TextViews, index 0 becomes bold at
                                    // medium size, and indexes 1 and 2 get the normal font and
                                    // size.
                                    if (j == 0) {
                                        child.setTypeface(font, Typeface.BOLD)
                                        resources.getDimension(R.dimen.row_text_medium).also { child.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
                                    } else {
                                        child.typeface = font
                                        resources.getDimension(R.dimen.row_text_normal).also { child.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
                                    }
                                }
                            }
                        }

                    }

                    requireView().findViewById<LinearLayout>(R.id.child_container).addView(compactTweetView)
                }

                // Added only when at least one tweet was shown.
                val seeMoreView = layoutInflater.inflate(R.layout.layout_see_more_twitter, null)
                (seeMoreView.findViewById<View>(R.id.see_more_textview) as TextView).text = getString(R.string.see_more_male)
                seeMoreView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val activity = activity!!
                        if (Utils.isOnline(activity)) {
                            // Read again at click time, so the currently stored id is used; a null
                            // or empty id makes the click do nothing.
                            val twitterName = App.instance.preferences.getString("PARAMS_TWITTERID", "")
                            if (!twitterName.isNullOrEmpty())
                                (activity as MainActivity).performTransaction(pt.aldalor.ecc2019.social_networks.Twitter.newInstance(twitterName, true))

                        } else {
                            // While offline, only a short message is shown and no screen is
                            // opened.
                            Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
                requireView().findViewById<LinearLayout>(R.id.child_container).addView(seeMoreView)
            }
        }
    }
}
