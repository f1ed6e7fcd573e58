/*
 * Shows the newest tweets of one account, which newInstance passes as the ACCOUNT argument.
 * onCreateView only inflates the layout. onViewCreated decides on the navigation bar, builds a
 * user timeline for the account and asks for one refresh. The refresh callback hands setTweets
 * either the tweets or, on failure, an empty list. setTweets then fills the list with one compact
 * tweet view per tweet, or leaves the empty view showing.
 */
package pt.aldalor.ecc2019.social_networks

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.UserTimeline
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.main_menu.top_five.twitter.TimelineDelegate

/**
 * The newest tweets of an account. As a screen of its own (isFullScreen) it has the navigation
 * bar; as a tab of a team or rider it has none.
 */
class Twitter : Fragment() {

    companion object {
        /** How many tweets one screen shows. */
        private const val MAX_TWEETS = 20

        /**
         * account may be null and is handed on as the screen name unchanged; isFullScreen defaults
         * to false, which gives the tab form without the navigation bar.
         */
        fun newInstance(account: String?, isFullScreen: Boolean = false): Twitter {
            val twitter = Twitter()
            twitter.arguments = Bundle().apply {
                putString("ACCOUNT", account)
                putBoolean("FULLSCREEN", isFullScreen)
            }
            return twitter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.social_twitter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments!!

        if (arguments.getBoolean("FULLSCREEN"))
            Utils.navigationBar(view, getString(R.string.twitter_label), requireActivity())
        else
            view.findViewById<View>(R.id.navigation_bar).visibility = View.GONE

        // Only one refresh is requested here, so the list shows a single page of at most
        // MAX_TWEETS as asked for.
        val timeline = UserTimeline.Builder()
                .screenName(arguments.getString("ACCOUNT"))
                .maxItemsPerRequest(MAX_TWEETS)
                .build()

        TimelineDelegate(timeline).refresh(object : Callback<TimelineResult<Tweet>>() {
            override fun success(result: Result<TimelineResult<Tweet>>) {
                setTweets(result.data.items)
            }

            // A failed request shows like an account without tweets.
            override fun failure(exception: TwitterException) {
                setTweets(emptyList())
            }
        })
    }

    private fun setTweets(tweets: List<Tweet>) {
        // The answer can arrive after the screen was left.
        val view = view ?: return
        val list = view.findViewById<ListView>(R.id.tweets)
        // The empty view shows whenever the adapter has no rows, which covers both an account
        // without tweets and a failed request.
        list.emptyView = view.findViewById(R.id.empty)
        list.adapter = object : ArrayAdapter<Tweet>(view.context, 0, tweets) {
            // convertView is ignored and a new CompactTweetView is built on every call, which is
            // why the adapter's layout resource can be 0.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    CompactTweetView(context, getItem(position), R.style.tw__TweetLightStyle)
        }
    }
}
