/*
 * Runs the user-related backoffice calls against queued mock answers: token fetch, registration,
 * login, profile update and likes. Each test checks the requests that were sent and what ends up
 * in preferences or the database. The token test shows a two-step chain: a token POST, then a
 * priority GET sent with that token. A second getToken call is answered from the cached token
 * without any request. Login is also a chain, in which the user's likes are fetched after the
 * login answer.
 */
package pt.aldalor.backend

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pt.aldalor.backend.database.tables.InfoItem

class UserTest : BackOfficeTestBase() {

    /**
     * Builds a request body whose properties are all strings.
     */
    private fun json(vararg pairs: Pair<String, String>) =
        JsonObject().apply { pairs.forEach { addProperty(it.first, it.second) } }

    @Test
    fun tokenIsFetchedWithThePriorityThenCached() {
        // The first answer is for the token request and the second is for the priority request
        // that follows it.
        enqueue("""{"access_token":"abc","expires_in":1800}""")
        enqueue("2")
        val answer = Answer()
        backOffice.getToken(answer)
        // The first call's listener receives the update priority (2), not the token.
        assertEquals(2, answer.await())
        assertTrue(request().body.readUtf8().contains("grant_type=password"))
        val priority = request()
        // The priority request uses the token from the first answer as a Bearer header.
        assertEquals("Bearer abc", priority.getHeader("Authorization"))
        assertEquals("7", priority.requestUrl.queryParameter("version"))

        answer.result = NONE
        backOffice.getToken(answer)
        // The second call returns the cached token "abc". requestCount stays at 2, so no new
        // request was made.
        assertEquals("abc", answer.await())
        assertEquals(2, server.requestCount)
    }

    @Test
    fun failedTokenRequestReachesTheListener() {
        enqueue("""{"error":"invalid_client"}""", 400)
        val answer = Answer()
        backOffice.getToken(answer)
        // The error body of a failed token request reaches the listener unchanged.
        assertEquals("""{"error":"invalid_client"}""", answer.await())
    }

    @Test
    fun registerLoginAndUpdateStoreTheUser() {
        enqueue("""{"User_ID":12,"Picture":"http://img/u.png","IS_PUBLIC":true}""")
        val answer = Answer()
        backOffice.registerUser(answer, json("Name" to "Ana", "Email" to "ana@example.com", "Password" to "x"))
        assertNull(answer.await())
        // UserId comes from User_ID in the answer, while Username comes from the Name that was
        // sent, since the answer has no name.
        assertEquals(12, preferences.getInt("UserId", -1))
        assertEquals("Ana", preferences.getString("Username", null))
        assertTrue(preferences.getBoolean("IsPublic", false))
        assertEquals("/api/User/Register2", request().path)

        // The login answer carries ID where registration carried User_ID.
        enqueue("""{"ID":13,"Name":"Rui","PHONE":"123","OPT1":"a","IS_PUBLIC":false}""")
        // The like list fetched after login. One entry has a null INFO_ID.
        enqueue("""[{"INFO_ID":0},{"INFO_ID":null}]""")
        answer.result = NONE
        backOffice.loginUser(answer, json("email" to "rui@example.com", "password" to "y"))
        assertNull(answer.await())
        // Email is taken from the login request, because the answer does not include it.
        assertEquals("rui@example.com", preferences.getString("Email", null))
        assertEquals("123", preferences.getString("Phone", null))
        assertEquals("/api/User/Login", request().path)
        // The second request fetches the likes for the user id that came back from login.
        assertEquals("13", request().requestUrl.queryParameter("user_id"))
        // Waits until the like list from login is stored, checked through a fresh InfoItem for
        // user 13.
        await { if (database.userLikesItem(InfoItem(), 13)) true else null }

        enqueue("""{"ID":13,"Name":"Rui Silva","Email":"rui@example.com","PHONE":"456"}""")
        answer.result = NONE
        backOffice.updateUser(json("Name" to "Rui Silva"), answer)
        assertNull(answer.await())
        // The update request carries the user id stored at login.
        assertEquals("13", request().requestUrl.queryParameter("user_id"))
        assertEquals("Rui Silva", preferences.getString("Username", null))
        assertEquals("456", preferences.getString("Phone", null))
    }

    @Test
    fun likeAnswersTheCountAndTheLocalLikeFollows() {
        val item = InfoItem()
        enqueue("5")
        val answer = Answer()
        // The listener receives the like count from the answer, 5.
        backOffice.postItemLike(answer, 13, item)
        assertEquals(5, answer.await())
        assertTrue(request().body.readUtf8().contains(""""user_id":13"""))
        // Local likes are kept apart from the server call: likeItem and dislikeItem change only
        // what userLikesItem reports.
        database.likeItem(item, 13)
        assertTrue(database.userLikesItem(item, 13))
        database.dislikeItem(item, 13)
        assertTrue(!database.userLikesItem(item, 13))
    }
}
