/*
 * Switches one layout between three panels (login, register and profile) and sends each form to
 * App.instance.backOffice. Every backend call goes through listener, which treats a null answer as
 * success, shows a toast otherwise, and ignores answers that arrive after the fragment has left.
 * The profile panel reads its values from the preferences. The EDITING_PROFILE preference, set
 * here only by setEditing, decides whether the edit button starts editing or saves. onCreateView
 * must set rootView before any other method runs.
 */
package pt.aldalor.ecc2019.user_profile

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject

import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * Request code for the photo picker; onActivityResult ignores results that carry any other code.
 */
private const val PICK_PHOTO = 1

/**
 * Log in or register when no user is stored (UserId -1), else the user's profile. Opened from a
 * like's login dialog (back-stack name "DetailView"), it goes back there once logged in.
 */
class UserProfile : Fragment() {

    private lateinit var rootView: View

    /**
     * These are the fields that setEditing enables or disables together; the save branch reads the
     * same fields.
     */
    private val profileFields = intArrayOf(R.id.profile_name, R.id.profile_email, R.id.profile_phone,
            R.id.profile_option1, R.id.profile_option2, R.id.profile_public)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.user_profile, container, false)
        Utils.navigationBar(rootView, getString(R.string.profile_label), activity!!)

        rootView.findViewById<Button>(R.id.login_bt).setOnClickListener {
            val email = text(R.id.login_email)
            val password = text(R.id.login_password)
            if (validFields(email, password)) {
                val user = JsonObject()
                // BackOffice reads the e-mail back under "email".
                user.addProperty("email", email)
                user.addProperty("password", password)
                // A failed login shows login_failed rather than the general error; success goes
                // through loggedIn, which may leave this screen.
                App.instance.backOffice.loginUser(listener(R.string.login_failed) { loggedIn() }, user)
            }
        }

        rootView.findViewById<Button>(R.id.create_account_bt).setOnClickListener {
            rootView.findViewById<View>(R.id.login_layout).visibility = View.GONE
            rootView.findViewById<View>(R.id.register_layout).visibility = View.VISIBLE
        }

        rootView.findViewById<Button>(R.id.register_bt).setOnClickListener {
            val email = text(R.id.register_email)
            val name = text(R.id.register_name)
            val password = text(R.id.register_password)
            if (validFields(email, name, password)) {
                val user = JsonObject()
                // BackOffice reads the name and e-mail back under "Name" and "Email".
                user.addProperty("Name", name)
                user.addProperty("Email", email)
                user.addProperty("Password", password)
                // A successful registration is handled as a login, through loggedIn.
                App.instance.backOffice.registerUser(listener { loggedIn() }, user)
            }
        }

        rootView.findViewById<View>(R.id.forgot_password_bt).setOnClickListener {
            val email = text(R.id.login_email)
            if (validFields(email)) {
                // Recovery uses the e-mail typed in the login form; on success only a toast is
                // shown.
                App.instance.backOffice.postForgotPassword(email, listener { toast(R.string.recovery_sent) })
            }
        }

        rootView.findViewById<Button>(R.id.edit_bt).setOnClickListener {
            // The flag lives in the preferences, not in a field, so the button's meaning follows
            // whatever setEditing last stored.
            if (!App.instance.preferences.getBoolean("EDITING_PROFILE", false)) {
                setEditing(true)
            } else {
                val user = JsonObject()
                user.addProperty("Name", text(R.id.profile_name))
                user.addProperty("Email", text(R.id.profile_email))
                user.addProperty("PHONE", text(R.id.profile_phone))
                user.addProperty("OPT1", text(R.id.profile_option1))
                user.addProperty("OPT2", text(R.id.profile_option2))
                user.addProperty("IS_PUBLIC", rootView.findViewById<CheckBox>(R.id.profile_public).isChecked)
                // Only a successful update ends editing, and setEditing(false) then refills the
                // fields from the preferences; a failure keeps the edits on screen.
                App.instance.backOffice.updateUser(user, listener { setEditing(false) })
            }
        }

        rootView.findViewById<ImageView>(R.id.profile_photo).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, PICK_PHOTO)
        }

        // With no stored user the panels are left as inflated; showProfile is reached only from
        // here or after a successful login or registration.
        if (App.instance.preferences.getInt("UserId", -1) != -1) showProfile()
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick gives no data or a result other than RESULT_OK, and then nothing
        // changes.
        if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && uri != null) {
            val bitmap = BitmapFactory.decodeStream(activity!!.contentResolver.openInputStream(uri))
            // The photo is sent Base64-encoded; on success showPhoto reloads the ProfilePicture
            // preference into the image.
            App.instance.backOffice.updateUserPhoto(listener { showPhoto() }, Utils.getImageBase64(bitmap))
        }
    }

    /**
     * MainActivity hands Back here while EDITING_PROFILE is true: editing ends without saving.
     */
    fun goBack() {
        setEditing(false)
    }

    private fun loggedIn() {
        val fragmentManager = activity!!.supportFragmentManager
        // Only the top back-stack entry is checked. If it is the DetailView entry of the like
        // dialog, Back returns there; otherwise the profile panel replaces the forms.
        if (fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1).name == "DetailView") {
            activity!!.onBackPressed()
        } else {
            showProfile()
        }
    }

    private fun showProfile() {
        rootView.findViewById<View>(R.id.login_layout).visibility = View.GONE
        rootView.findViewById<View>(R.id.register_layout).visibility = View.GONE
        rootView.findViewById<View>(R.id.profile_layout).visibility = View.VISIBLE
        showPhoto()
        setEditing(false)
    }

    private fun showPhoto() {
        Glide.with(this)
                .load(App.instance.preferences.getString("ProfilePicture", ""))
                .apply(RequestOptions().circleCrop().placeholder(R.drawable.login_template))
                .into(rootView.findViewById(R.id.profile_photo))
    }

    /**
     * Enables the fields for editing, or disables them and shows the stored values again.
     */
    private fun setEditing(editing: Boolean) {
        val preferences = App.instance.preferences
        preferences.edit().putBoolean("EDITING_PROFILE", editing).apply()
        for (id in profileFields) rootView.findViewById<View>(id).isEnabled = editing
        rootView.findViewById<Button>(R.id.edit_bt).setText(if (editing) R.string.save else R.string.edit)
        if (!editing) {
            // Unsaved edits are overwritten here, which is how goBack discards them.
            rootView.findViewById<EditText>(R.id.profile_name).setText(preferences.getString("Username", ""))
            rootView.findViewById<EditText>(R.id.profile_email).setText(preferences.getString("Email", ""))
            rootView.findViewById<EditText>(R.id.profile_phone).setText(preferences.getString("Phone", ""))
            rootView.findViewById<EditText>(R.id.profile_option1).setText(preferences.getString("Option1", ""))
            rootView.findViewById<EditText>(R.id.profile_option2).setText(preferences.getString("Option2", ""))
            rootView.findViewById<CheckBox>(R.id.profile_public).isChecked = preferences.getBoolean("IsPublic", false)
        }
    }

    private fun text(id: Int) = rootView.findViewById<EditText>(id).text.toString()

    /**
     * The e-mail comes first. An empty field or an invalid e-mail is refused with a toast.
     */
    private fun validFields(email: String, vararg others: String): Boolean {
        when {
            email.isEmpty() || others.any { it.isEmpty() } -> toast(R.string.fill_all_fields)
            !Utils.validEmail(email) -> toast(R.string.invalid_email)
            else -> return true
        }
        return false
    }

    private fun toast(message: Int) {
        Toast.makeText(activity, getString(message), Toast.LENGTH_SHORT).show()
    }

    /**
     * BackOffice answers null on success, else an error text.
     */
    private fun listener(error: Int = R.string.error_message, success: () -> Unit) = object : Listener<Any> {
        override fun onResponse(result: Any?) {
            // An answer that arrives after the fragment is detached is dropped, since toast and
            // the success actions need the activity and the views.
            if (!isAdded) return
            if (result == null) success() else toast(error)
        }
    }
}
