package pt.aldalor.ecc2019.main_menu.top_five.twitter

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.Timeline
import com.twitter.sdk.android.tweetui.TimelineResult

/**
 * Loads a timeline's pages for a screen of its own (Twitter Kit's TimelineDelegate is package
 * private).
 */
class TimelineDelegate(private val timeline: Timeline<Tweet>) {

    /** Loads the newest page; the answer reaches callback on the main thread. */
    fun refresh(callback: Callback<TimelineResult<Tweet>>) {
        timeline.next(null, callback)
    }
}
