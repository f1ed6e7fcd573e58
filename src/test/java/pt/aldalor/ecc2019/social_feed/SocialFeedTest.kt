/*
 * Robolectric tests of the social feed screens reached through More's Feed button: the wall and
 * own-posts lists, likes, comments, the all-comments screen, and the new, edit and delete post
 * screens. JSON built by post and comment is served before each screen or reload, and rows are
 * built straight from the list adapter to check the UI, while request reads what the app sent.
 * Logging in means storing UserId and Username preferences; several tests act before and after
 * logIn to see both the refusal and the accepted path. Each reload is set up by serving the next
 * wall before the action that triggers it.
 */
package pt.aldalor.ecc2019.social_feed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Parcel
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.backend.database.FeedComment
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom
import pt.aldalor.ecc2019.networking.Networking
import java.io.File

class SocialFeedTest : AppTestBase() {

    /**
     * USER_NAME is derived from userId, so userId 2 gives "User 2". STATE defaults to 1, and
     * comments is raw JSON inserted into the Comments array.
     */
    private fun post(id: Int, userId: Int, text: String, likes: Int = 0, state: Int = 1, comments: String = "") =
        """{"ID":$id,"USER_ID":$userId,"USER_NAME":"User $userId","TEXT":"$text","CREATED_ON":"2019-06-01T14:07:00","LIKES":$likes,"LIKED":false,"STATE":$state,"Comments":[$comments]}"""

    /**
     * Every comment has the same author, USER_ID 4, which is the name the all-comments rows are
     * checked against.
     */
    private fun comment(text: String) = """{"USER_ID":4,"USER_NAME":"Rui","TEXT":"$text","CREATED_ON":"2019-06-01T15:00:00"}"""

    /**
     * The posts are joined into a JSON array for GetFeedPosts/; with no arguments this serves [],
     * the empty wall.
     */
    private fun wall(vararg posts: String) = serve("GetFeedPosts/", posts.joinToString(",", "[", "]"))

    /**
     * UserId 3 is the user_id expected in the like, edit, delete and own-posts requests below.
     */
    private fun logIn() = preferences.edit().putInt("UserId", 3).putString("Username", "Ana").commit()

    /** More's Feed button: the feed menu. */
    private fun openMenu() {
        startApp()
        activity.findViewById<View>(R.id.action_more).performClick()
        await { activity.findViewById<View>(R.id.feed_bt) }.performClick()
        await { top() as? Networking }
    }

    private fun openFeed(): SocialFeed {
        openMenu()
        return feed(R.id.btmural)
    }

    /** The feed menu's [button], then the feed once it has answered. */
    private fun feed(button: Int): SocialFeed {
        activity.findViewById<View>(button).performClick()
        // Returns once either the adapter is set or the status message is visible, so it covers
        // loaded, empty and failed answers alike.
        return await { (top() as? SocialFeed)?.takeIf { it.listAdapter != null || status(it).visibility == View.VISIBLE } }
    }

    private fun status(feed: SocialFeed) = feed.view!!.findViewById<TextView>(R.id.status_message)

    /**
     * Each call asks the adapter for a new row, which is why the awaits after a reload call row
     * again instead of keeping an earlier row.
     */
    private fun row(feed: SocialFeed, position: Int = 0): View = feed.listAdapter!!.getView(position, null, feed.listView)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun message() = shadowOf(dialog()).message.toString()

    /** The pull gesture ends in the layout's listener once its spinner animation (not run here) ends. */
    private fun pull(feed: SocialFeed) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(feed.view!!.findViewById<SwipeRefreshCustom>(R.id.refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** The entry [label] of the owner's menu of the first post. */
    private fun choose(feed: SocialFeed, label: Int) {
        row(feed).findViewById<View>(R.id.options).performClick()
        val list = shadowOf(activity.application).latestPopupWindow.contentView as ListView
        // Finds the popup entry whose item equals the label string; first throws if no entry
        // matches.
        val position = (0 until list.count).first { list.adapter.getItem(it) == activity.getString(label) }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    }

    /**
     * The block yields null until a recorded request's path contains path, and returns the first
     * one that does.
     */
    private fun request(path: String) = await { requests.find { it.path.contains(path) } }

    @Test
    fun wallShowsPostsAndPullToRefreshReloads() {
        wall(post(1, 2, "Hello", likes = 2, comments = comment("One") + "," + comment("Two") + "," + comment("Three")))
        val feed = openFeed()
        val row = row(feed)
        assertEquals("Hello", text(row, R.id.text))
        assertEquals("User 2 shared", text(row, R.id.post_user_name))
        assertEquals("2 likes", text(row, R.id.likes))
        assertEquals("One", text(row, R.id.comment1_text))
        assertEquals("Two", text(row, R.id.comment2_text))
        // With three comments, the row shows the first two and the see-all label counts all three.
        assertEquals("See all comments (3)", text(row, R.id.ver_mais_text))

        // The new wall is served before the pull, and the await rebuilds the row until its text is
        // "Fresh".
        wall(post(2, 2, "Fresh"))
        pull(feed)
        await { feed.takeIf { text(row(it), R.id.text) == "Fresh" } }
    }

    @Test
    fun myPostsNeedAUserAndShowTheApprovalLabel() {
        openMenu()
        activity.findViewById<View>(R.id.btmypub).performClick()
        // With no UserId stored, the own-posts button shows a dialog with usernotloggedin instead
        // of opening a feed.
        assertEquals(activity.getString(R.string.usernotloggedin), message())

        logIn()
        serve("GetFeedPostsFromUser/", "[" + post(4, 3, "Mine", state = 0) + "]")
        val label = row(feed(R.id.btmypub)).findViewById<TextView>(R.id.waiting_for_approval)
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals("Waiting for approval", label.text.toString())
        // The user_id query parameter carries the stored UserId 3.
        assertEquals("3", request("GetFeedPostsFromUser").requestUrl.queryParameter("user_id"))
    }

    @Test
    fun emptyAndFailedLoadsShowTheirMessage() {
        wall()
        val feed = openFeed()
        assertEquals(activity.getString(R.string.no_publishes_yet), status(feed).text.toString())

        // After a 500, the status shows the no_net_has_conection string rather than the response
        // body.
        serve("GetFeedPosts/", "Feed unavailable", 500)
        pull(feed)
        await { status(feed).text.toString().takeIf { it == activity.getString(R.string.no_net_has_conection) } }
    }

    @Test
    fun likeNeedsNetworkAndUserThenLikesAndUnlikes() {
        wall(post(1, 2, "Hello", likes = 2))
        val feed = openFeed()
        // The first click is refused with login_needed while the network is up; the second, with
        // no active network and still no user, shows no_internet, so the network check comes
        // before the login check.
        row(feed).findViewById<View>(R.id.like_post).performClick()
        assertEquals(activity.getString(R.string.login_needed), message())
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is kept so that it can be restored after the offline click.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        row(feed).findViewById<View>(R.id.like_post).performClick()
        assertEquals(activity.getString(R.string.no_internet), message())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        logIn()
        row(feed).findViewById<View>(R.id.like_post).performClick()
        // The like goes out with post_id 1 and user_id 3, and the count goes from 2 to 3 with the
        // liked mark shown; a second click on the liked post sends the dislike and the count
        // returns to 2.
        assertEquals("/api/Feed/PostFeedLike?post_id=1&user_id=3", request("PostFeedLike").path)
        await { feed.takeIf { text(row(it), R.id.likes) == "3 likes" } }
        assertEquals(View.VISIBLE, row(feed).findViewById<View>(R.id.liked).visibility)

        row(feed).findViewById<View>(R.id.like_post).performClick()
        assertEquals("/api/Feed/PostFeedDislike?post_id=1&user_id=3", request("PostFeedDislike").path)
        await { feed.takeIf { text(row(it), R.id.likes) == "2 likes" } }
    }

    @Test
    fun commentRefusesEmptyTextCapsAt300AndShowsFirst() {
        logIn()
        wall(post(1, 2, "Hello", comments = comment("Old")))
        val feed = openFeed()
        val row = row(feed)
        row.findViewById<View>(R.id.comment_post).performClick()
        // Pressing the positive button with an empty box shows the write_something dialog; idle
        // lets it appear before its message is read.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(activity.getString(R.string.write_something), message())

        row.findViewById<View>(R.id.comment_post).performClick()
        val commentDialog = dialog()
        val box = commentDialog.findViewById<EditText>(R.id.comment_box)
        box.setText("x".repeat(305))
        // Setting 305 characters keeps only 300, and the counter reads 300/300.
        assertEquals(300, box.text.length)
        assertEquals("300/300", commentDialog.findViewById<TextView>(R.id.character_count).text.toString())
        box.setText("Nice")
        commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(request("PostFeedComment").body.readUtf8().contains(""""text":"Nice""""))
        // The new comment takes the first slot and the older one moves to the second.
        await { feed.takeIf { text(row(it), R.id.comment1_text) == "Nice" } }
        assertEquals("Old", text(row(feed), R.id.comment2_text))
    }

    @Test
    fun seeAllCommentsListsEveryCommentHandedThroughTheBundle() {
        wall(post(1, 2, "Hello", comments = comment("One") + "," + comment("Two") + "," + comment("Three")))
        row(openFeed()).findViewById<View>(R.id.ver_mais).performClick()
        val comments = await { (top() as? PostComments)?.view }.findViewById<ListView>(R.id.comments_list)
        assertEquals(3, comments.count)
        val last = comments.adapter.getView(2, null, comments)
        assertEquals("Rui", text(last, R.id.user_name))
        assertEquals("Three", text(last, R.id.text))

        // Android parcels the arguments when it recreates the screen.
        val parcel = Parcel.obtain().apply { writeBundle((top() as PostComments).arguments); setDataPosition(0) }
        // FeedComment's class loader is passed so that the parcelables can be unmarshalled; index
        // 2 is the third comment.
        val restored = parcel.readBundle(FeedComment::class.java.classLoader)!!.getParcelableArray("Comments")!![2] as FeedComment
        assertEquals("Three", restored.text)
        assertEquals("Rui", restored.user_name)
    }

    @Test
    fun newPostSendsTextAndPhotoThenTheWallShowsIt() {
        logIn()
        wall(post(1, 2, "Hello"))
        openFeed().view!!.findViewById<View>(R.id.add_post).performClick()
        val screen = await { (top() as? NewPost)?.view }
        screen.findViewById<View>(R.id.add_photo).performClick()
        // The picker intent is only recorded; the test answers it with a file Uri to a 40x30 PNG
        // in the cache dir.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = File(activity.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(IntArray(40 * 30) { Color.BLUE }, 40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.post_photo).visibility)

        screen.findViewById<EditText>(R.id.post_text).setText("Hi all")
        // The PostFeedPost answer and a wall with the new post first are both served before
        // publish, so the reload after publishing shows two posts.
        serve("PostFeedPost", """{"ID":5}""")
        wall(post(5, 3, "Hi all"), post(1, 2, "Hello"))
        screen.findViewById<View>(R.id.publish).performClick()
        val body = request("PostFeedPost").body.readUtf8()
        assertTrue(body.contains(""""text":"Hi all""""))
        // The body has a photo field; its value is not checked.
        assertTrue(body.contains(""""photo":""""))
        val feed = await { (top() as? SocialFeed)?.takeIf { it.listAdapter?.count == 2 } }
        assertEquals("Hi all", text(row(feed), R.id.text))
    }

    @Test
    fun editPostSendsTheNewTextThenTheFeedReloads() {
        logIn()
        wall(post(7, 3, "Mine"))
        val feed = openFeed()
        choose(feed, R.string.edit)
        val screen = await { (top() as? EditPost)?.view }
        val box = screen.findViewById<EditText>(R.id.post_text)
        assertEquals("Mine", box.text.toString())

        box.setText("Mine, edited")
        wall(post(7, 3, "Mine, edited"))
        screen.findViewById<View>(R.id.publish).performClick()
        val edit = request("EditFeedPost")
        // The path carries post_id 7 and user_id 3; the 11 segment is not set by this test.
        assertEquals("/api/Feed/EditFeedPost/11?post_id=7&user_id=3", edit.path)
        assertTrue(edit.body.readUtf8().contains(""""text":"Mine, edited""""))
        await { (top() as? SocialFeed)?.takeIf { text(row(it), R.id.text) == "Mine, edited" } }
    }

    @Test
    fun deletePostAsksThenDeletesAndReloads() {
        logIn()
        wall(post(7, 3, "Mine"))
        val feed = openFeed()
        choose(feed, R.string.delete)
        assertEquals(activity.getString(R.string.delete_post), message())

        // An empty wall is served before confirming, so the reload after the delete ends on
        // no_publishes_yet.
        wall()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("/api/Feed/DeleteFeedPost?event_id=11&post_id=7&user_id=3", request("DeleteFeedPost").path)
        await { status(feed).text.toString().takeIf { it == activity.getString(R.string.no_publishes_yet) } }
    }
}
