package pt.aldalor.ecc2019.social_feed

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom

class SocialFeedTest : AppTestBase() {

    private fun post(id: Int, userId: Int, text: String, likes: Int = 0, liked: Boolean = false, state: Int = 1, comments: String = "") =
        """{"ID":$id,"USER_ID":$userId,"USER_NAME":"User $userId","TEXT":"$text","CREATED_ON":"2019-06-01T14:07:00","LIKES":$likes,"LIKED":$liked,"STATE":$state,"Comments":[$comments]}"""

    private fun comment(text: String) = """{"USER_ID":4,"USER_NAME":"Rui","TEXT":"$text","CREATED_ON":"2019-06-01T15:00:00"}"""

    private fun logIn() = preferences.edit().putInt("UserId", 3).putString("Username", "Ana").commit()

    /** More's Feed button, then [button] of the feed menu; the feed once it has answered. */
    private fun openFeed(button: Int = R.id.btmural): SocialFeed {
        startApp()
        activity.findViewById<View>(R.id.action_more).performClick()
        await { activity.findViewById<View>(R.id.feed_bt) }.performClick()
        await { activity.findViewById<View>(button) }.performClick()
        return await { (top() as? SocialFeed)?.takeIf { it.listAdapter != null || status(it).visibility == View.VISIBLE } }
    }

    private fun status(feed: SocialFeed) = feed.view!!.findViewById<TextView>(R.id.status_message)

    private fun row(feed: SocialFeed, position: Int): View = feed.listAdapter!!.getView(position, null, feed.listView)

    /** The pull gesture ends in the layout's listener once its spinner animation (not run here) ends. */
    private fun pull(feed: SocialFeed) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(feed.view!!.findViewById<SwipeRefreshCustom>(R.id.refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun wallShowsPostsAndPullToRefreshReloads() {
        serve("GetFeedPosts/", "[" + post(1, 2, "Hello", likes = 2, comments = comment("One") + "," + comment("Two") + "," + comment("Three")) + "]")
        val feed = openFeed()
        val row = row(feed, 0)
        assertEquals("Hello", text(row, R.id.text))
        assertEquals("User 2 shared", text(row, R.id.post_user_name))
        assertEquals("2 likes", text(row, R.id.likes))
        assertEquals("One", text(row, R.id.comment1_text))
        assertEquals("Two", text(row, R.id.comment2_text))
        assertEquals("See all comments (3)", text(row, R.id.ver_mais_text))

        serve("GetFeedPosts/", "[" + post(2, 2, "Fresh") + "]")
        pull(feed)
        await { feed.listView.adapter.takeIf { text(row(feed, 0), R.id.text) == "Fresh" } }
    }
}
