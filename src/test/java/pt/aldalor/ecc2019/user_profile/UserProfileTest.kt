/*
 * Robolectric tests that drive the user profile screen through the app's own views: each test
 * opens it from the More menu or from a news item's like button, types into its fields and clicks
 * its buttons. Each test then checks shared preferences, the recorded HTTP requests and the
 * fragment on top. Replies are registered with serve before the action that makes the call, keyed
 * by a fragment of the request path, and requests is searched by the same fragment afterwards.
 * State that arrives later is waited for with await, whose lambda yields null until the expected
 * value appears. loggedIn must run before openProfile when a test needs a signed-in user.
 */
package pt.aldalor.ecc2019.user_profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.ecc2019.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.ecc2019.main_menu.More
import java.io.File

class UserProfileTest : AppTestBase() {

    /**
     * Reply for login and update; its User_ID, Name, Email and Picture are what the tests expect
     * under the preference keys UserId, Username, Email and ProfilePicture.
     */
    private val user = """{"User_ID":1,"Name":"Demo User","Email":"demo@example.com","Picture":"images/teal.png",
        "Trace":"0","PHONE":"+351 910 000 001","OPT1":"Lisbon Riders","OPT2":"","IS_PUBLIC":true}"""

    /**
     * Returns the fragment itself so later tests can check by identity that back navigation kept
     * the same instance.
     */
    private fun openProfile(): UserProfile {
        startApp()
        activity.findViewById<View>(R.id.action_more).performClick()
        idle()
        (top() as More).view!!.findViewById<View>(R.id.userimage).performClick()
        return await { top() as? UserProfile }
    }

    /**
     * These helpers always look in the fragment on top, so they throw ClassCastException whenever
     * another fragment is showing.
     */
    private fun view(id: Int): View = (top() as UserProfile).view!!.findViewById(id)
    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    private fun text(id: Int) = (view(id) as EditText).text.toString()
    private fun click(id: Int) { view(id).performClick(); idle() }
    /**
     * Body of the latest matching request; last throws NoSuchElementException if no such request
     * was made.
     */
    private fun bodyOf(path: String) = requests.last { it.path.contains(path) }.body.readUtf8()

    /**
     * Writes the signed-in state directly, with no login call; commit writes synchronously, so the
     * profile opened next already reads it.
     */
    private fun loggedIn() {
        preferences.edit().putInt("UserId", 1).putString("Username", "Demo User")
                .putString("Email", "demo@example.com").putString("Phone", "+351 910 000 001").commit()
    }

    @Test
    fun logsInFromMoreAndSyncsLikes() {
        serve("User/Login", user)
        // One like for item 101, which the test waits to see stored in the local likes table.
        serve("GetLikesByUser", """[{"INFO_ID":101,"USER_ID":1}]""")
        openProfile()
        type(R.id.login_email, "demo@example.com")
        type(R.id.login_password, "demo1234")
        click(R.id.login_bt)

        await { App.instance.database.userLikesDao.queryForAll().takeIf { it.size == 1 } }
        assertEquals(1, preferences.getInt("UserId", -1))
        assertEquals("Demo User", preferences.getString("Username", ""))
        assertEquals("demo@example.com", preferences.getString("Email", ""))
        assertEquals("images/teal.png", preferences.getString("ProfilePicture", ""))
        // The login body uses the lowercase key email.
        assertTrue(bodyOf("User/Login").contains("\"email\":\"demo@example.com\""))
        assertEquals(View.VISIBLE, view(R.id.profile_layout).visibility)

        activity.onBackPressed()
        idle()
        // Once a user is stored, More hides its login prompt.
        assertEquals(View.INVISIBLE, (top() as More).view!!.findViewById<View>(R.id.login_label).visibility)
    }

    @Test
    fun registersOnlyWithValidFields() {
        openProfile()
        click(R.id.create_account_bt)
        type(R.id.register_email, "new@example.com")
        type(R.id.register_password, "secret12")
        // The name is still empty here, so no request is sent; the count check below relies on
        // this.
        click(R.id.register_bt)
        assertEquals(activity.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast())

        type(R.id.register_name, "New Rider")
        // An address without a domain suffix is refused before any request.
        type(R.id.register_email, "new@example")
        click(R.id.register_bt)
        assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast())

        // This reply carries no name or email, so the stored Username and Email must come from the
        // form.
        serve("User/Register2", """{"User_ID":4,"Picture":null,"Trace":null,"IS_PUBLIC":false}""")
        type(R.id.register_email, "new@example.com")
        click(R.id.register_bt)
        await { preferences.getInt("UserId", -1).takeIf { it == 4 } }
        assertEquals("New Rider", preferences.getString("Username", ""))
        assertEquals("new@example.com", preferences.getString("Email", ""))
        // Exactly one request proves that both rejected attempts sent nothing.
        assertEquals(1, requests.count { it.path.contains("User/Register2") })
        assertEquals(View.VISIBLE, view(R.id.profile_layout).visibility)
    }

    @Test
    fun editsProfileAndBackLeavesWithoutSaving() {
        loggedIn()
        val profile = openProfile()
        assertEquals("Demo User", text(R.id.profile_name))
        assertFalse(view(R.id.profile_name).isEnabled)

        // edit_bt toggles: the first click enters editing and enables the fields, the second
        // saves.
        click(R.id.edit_bt)
        assertTrue(preferences.getBoolean("EDITING_PROFILE", false))
        type(R.id.profile_name, "Unsaved")
        // Back while editing only leaves edit mode; the profile stays on top and the unsaved name
        // is reverted.
        activity.onBackPressed()
        idle()
        assertTrue(top() === profile)
        assertFalse(preferences.getBoolean("EDITING_PROFILE", true))
        assertEquals("Demo User", text(R.id.profile_name))

        serve("User/UpdateUser", user.replace("Demo User", "Demo Rider"))
        click(R.id.edit_bt)
        type(R.id.profile_name, "Demo Rider")
        click(R.id.edit_bt)
        await { preferences.getString("Username", "").takeIf { it == "Demo Rider" } }
        assertFalse(preferences.getBoolean("EDITING_PROFILE", true))
        assertFalse(view(R.id.profile_name).isEnabled)
        assertEquals(1, requests.count { it.path.contains("User/UpdateUser") })
        // The user id goes in the query string, while the changed name goes in the JSON body.
        assertTrue(requests.last { it.path.contains("User/UpdateUser") }.path.contains("user_id=1"))
        assertTrue(bodyOf("User/UpdateUser").contains("\"Name\":\"Demo Rider\""))
    }

    @Test
    fun changesPhotoFromDevicePictures() {
        loggedIn()
        openProfile()
        click(R.id.profile_photo)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)

        val file = File(activity.cacheDir, "photo.png")
        // A real 8x8 PNG, so the app has image data to read from the returned uri.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The reply is a bare JSON string, whose URL becomes ProfilePicture.
        serve("User/UpdateUserPicture", "\"http://localhost/images/user1.png\"")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        await { preferences.getString("ProfilePicture", "").takeIf { it == "http://localhost/images/user1.png" } }
        val body = bodyOf("User/UpdateUserPicture")
        assertTrue(body.contains("\"USER_ID\":1"))
        // A non-empty PICTURE field shows the image content was sent.
        assertFalse(body.contains("\"PICTURE\":\"\""))
    }

    @Test
    fun asksForPasswordRecovery() {
        openProfile()
        type(R.id.login_email, "demo@example.com")
        // Recovery uses the address typed into the login field.
        click(R.id.forgot_password_bt)
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.recovery_sent) } }
        // The @ in the address must appear percent-encoded in the path.
        assertTrue(requests.any { it.path.contains("User/RecoverPassword/11?email=demo%40example.com") })
    }

    @Test
    fun likeWithoutUserLogsInAndGoesBackToDetail() {
        // One news item, ID 101, so the list shows exactly one row.
        serve("theme=News&", """{"date":"2019-06-01T00:00:00","deletes":[],"updates":[{"ID":101,"CATEGORY":"News",
            "TITLE":"Welcome","CREATED_ON":"2019-05-30T09:00:00","LAST_UPDATE_ON":"2019-05-30T09:00:00","LIKES":0,
            "OPTIONS":[],"Images_many":[]}]}""")
        startApp()
        activity.findViewById<View>(R.id.action_news).performClick()
        val news = await { top() as? ViewPagerWithList }
        val list = await { (news.childFragmentManager.fragments.firstOrNull() as? ListFragment)?.listView?.takeIf { it.adapter?.count == 1 } }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val detail = await { (top() as? InfoDetailFragment)?.takeIf { it.view != null } }

        (detail.view!!.findViewById<ImageView>(R.id.likes_icon).parent as View).performClick()
        // With no user stored, liking asks first; confirming opens the profile.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { top() as? UserProfile }
        val fragmentManager = activity.supportFragmentManager
        // The detail screen stays as the top back stack entry, so leaving the profile returns to
        // it.
        assertEquals("DetailView", fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1).name)

        serve("User/Login", user)
        serve("GetLikesByUser", "[]")
        type(R.id.login_email, "demo@example.com")
        type(R.id.login_password, "demo1234")
        click(R.id.login_bt)
        // After login the app pops back to the detail screen by itself.
        await { (top() as? InfoDetailFragment)?.takeIf { preferences.getInt("UserId", -1) == 1 } }
        assertTrue(top() === detail)
    }
}
