/*
 * Robolectric tests of the users list reached from More. Each test starts the app, opens the list
 * through openList and checks what a served GetAllUsers answer becomes on screen. One test checks
 * the rows and the own QR code, one checks a failed load, and one follows the scan button through
 * the permission request to QRreader and its dialogs. openList returns only once its loaded
 * predicate holds on the fragment's view, so the assertions read a view that is already filled.
 */
package pt.aldalor.ecc2019.networking

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.R

class NetworkingTest : AppTestBase() {

    /**
     * Three users are served, the third with IS_PUBLIC false and an empty PHONE. The list tests
     * expect two rows from these, and the scan test looks the third user up by its email.
     */
    private val users = """[
        {"User_ID":1,"Name":"Demo User","Email":"demo@example.com","PHONE":"+351 910 000 001","IS_PUBLIC":true},
        {"User_ID":2,"Name":"Ana Costa","Email":"ana@example.com","PHONE":"+351 910 000 002","IS_PUBLIC":true},
        {"User_ID":3,"Name":"Ivan Petrov","Email":"ivan@example.com","PHONE":"","IS_PUBLIC":false}]"""

    /** More's contacts_users_bt, then the users list once it has loaded. */
    private fun openList(loaded: (View) -> Boolean): NetworkingList {
        startApp()
        activity.findViewById<View>(R.id.action_more).performClick()
        await { activity.findViewById<View>(R.id.contacts_users_bt) }.performClick()
        // The block yields null until the top fragment is a NetworkingList whose view exists and
        // passes loaded, so callers can safely take view!! on the result.
        return await { (top() as? NetworkingList)?.takeIf { it.view != null && loaded(it.view!!) } }
    }

    @Test
    fun listsPublicUsersAndOwnQrCode() {
        serve("GetAllUsers", users)
        preferences.edit().putString("Username", "Demo User").putString("Email", "demo@example.com").commit()
        val view = openList { it.findViewById<ListView>(R.id.users_list).count > 0 }.view!!
        val list = view.findViewById<ListView>(R.id.users_list)
        assertEquals(2, list.count)
        // Adapter position 1 is the second served user; getView with a null convertView builds the
        // row straight from the adapter.
        val row = list.adapter.getView(1, null, list)
        assertEquals("Ana Costa", row.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("ana@example.com", row.findViewById<TextView>(R.id.user_email).text.toString())
        assertEquals("+351 910 000 002", row.findViewById<TextView>(R.id.user_phone).text.toString())
        val qr = view.findViewById<ImageView>(R.id.my_qr_code)
        assertEquals(View.VISIBLE, qr.visibility)
        assertNotNull(qr.drawable)
    }

    @Test
    fun failedLoadShowsItsMessage() {
        serve("GetAllUsers", "Users unavailable", 500)
        // A failed load fills no rows, so here the predicate waits on a non-empty status text
        // instead of the list count.
        val view = openList { it.findViewById<TextView>(R.id.status_message).text.isNotEmpty() }.view!!
        assertEquals("Users unavailable", view.findViewById<TextView>(R.id.status_message).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.my_qr_code).visibility)
    }

    @Test
    fun scanAsksPermissionsThenReaderShowsTheScannedUser() {
        serve("GetAllUsers", users)
        openList { it.findViewById<ListView>(R.id.users_list).count > 0 }.view!!.findViewById<View>(R.id.scan_bt).performClick()
        val shadow = shadowOf(activity)
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS; the QRreader intent is only the next one after the result is
        // delivered below.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.nextStartedActivity.action)
        val request = shadow.lastRequestedPermission
        // Permissions are granted twice, in the shadow application and through
        // onRequestPermissionsResult with every result GRANTED, so both a later permission check
        // and the result array see them as granted.
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        val intent = shadow.nextStartedActivity
        assertEquals(QRreader::class.java.name, intent.component!!.className)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))

        // The reader is built as its own activity from the captured intent, outside the app's main
        // activity.
        val reader = Robolectric.buildActivity(QRreader::class.java, intent).setup().get()
        // The scanned text is the third user's email, so the dialog expects that user's name and
        // email, each followed by a newline.
        reader.handleResult(Result("ivan@example.com", null, null, BarcodeFormat.QR_CODE))
        assertEquals("Ivan Petrov\nivan@example.com\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // A text that matches no served email is shown unchanged as the dialog message.
        reader.handleResult(Result("hello", null, null, BarcodeFormat.QR_CODE))
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
