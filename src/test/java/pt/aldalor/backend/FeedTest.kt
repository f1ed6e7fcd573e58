/*
 * Checks the feed calls of BackOffice against canned server answers. One test reads a post with
 * its comments and round-trips it through a Parcel. The other sends like, comment, new-post and
 * delete requests and checks each request's path or body.
 */
package pt.aldalor.backend

import android.os.Parcel
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pt.aldalor.backend.database.FeedElement

class FeedTest : BackOfficeTestBase() {

    @Test
    fun postsAreReadWithTheirComments() {
        // The stored UserId is what the client sends as user_id, as the first request check shows.
        preferences.edit().putInt("UserId", 3).commit()
        enqueue("""[{"ID":1,"USER_ID":3,"USER_NAME":"Ana","TEXT":"Hello","CREATED_ON":"2019-06-01T14:07:00","LIKES":2,"LIKED":true,
            "Comments":[{"USER_ID":4,"USER_NAME":"Rui","TEXT":"Hi","CREATED_ON":"2019-06-01T15:00:00"}]}]""")
        val answer = Answer()
        backOffice.getFeedPosts(answer, 0, 10)
        val post = (answer.await() as List<*>)[0] as FeedElement
        assertEquals("3", request().requestUrl.queryParameter("user_id"))
        assertEquals("Hello", post.text)
        // Only the start of the formatted date is checked; the hour and minute come out as given
        // in CREATED_ON.
        assertTrue(post.date!!.startsWith("14:07, 01 Jun"))
        assertEquals("Rui", post.comments[0].user_name)
        // setDataPosition(0) rewinds the parcel so that reading starts at the written post.
        val parcel = Parcel.obtain().apply { writeParcelable(post, 0); setDataPosition(0) }
        val copy = parcel.readParcelable<FeedElement>(FeedElement::class.java.classLoader)!!
        assertEquals(listOf("Hello", post.date, 2, true, "Rui"), listOf(copy.text, copy.date, copy.likes, copy.liked, copy.comments[0].user_name))
        post.comments.add(0, post.comments[0])
    }

    @Test
    fun postActionsSendTheirRequests() {
        preferences.edit().putInt("UserId", 3).commit()
        val answer = Answer()
        // An empty body reaches the listener as null.
        enqueue("")
        backOffice.likePost(1, 3, answer)
        assertNull(answer.await())
        assertEquals("/api/Feed/PostFeedLike?post_id=1&user_id=3", request().path)

        enqueue("")
        // The answer is reset so that await waits for this call's answer instead of returning the
        // previous one.
        answer.result = NONE
        backOffice.commentPost(1, 3, "Nice", answer)
        assertNull(answer.await())
        assertTrue(request().body.readUtf8().contains(""""text":"Nice""""))

        enqueue("""{"ID":9}""")
        answer.result = NONE
        backOffice.addNewPost(JsonObject().apply { addProperty("text", "New") }, answer)
        assertEquals(9, (answer.await() as JsonObject).get("ID").asInt)
        // The body carries user_id 3 although the JsonObject held only text, so BackOffice adds
        // the stored user to the body itself.
        assertTrue(request().body.readUtf8().contains(""""user_id":3"""))

        enqueue("")
        answer.result = NONE
        backOffice.deletePost(9, 3, answer)
        assertNull(answer.await())
        assertEquals("/api/Feed/DeleteFeedPost?event_id=11&post_id=9&user_id=3", request().path)
    }
}
