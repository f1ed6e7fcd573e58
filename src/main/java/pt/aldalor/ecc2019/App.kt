package pt.aldalor.ecc2019

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.twitter.sdk.android.core.Twitter
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice

/**
 * The application: holds the preferences, the database and the BackOffice every screen uses.
 */
class App : Application(), Backend {

    private lateinit var prefs: SharedPreferences
    private lateinit var helper: DBHelper
    /** Built on first use, so a SERVICE_URL set before then is the server it talks to. */
    val backOffice: BackOffice by lazy { BackOffice(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        Twitter.initialize(this)
        // The layouts size their content from the screen's height.
        prefs.edit()
            .putInt("SCREEN_WIDTH", resources.displayMetrics.widthPixels)
            .putInt("SCREEN_HEIGHT", resources.displayMetrics.heightPixels)
            .apply()
        helper = DBHelper.getHelper(this, prefs)
    }

    override fun getPreferences(): SharedPreferences = prefs

    override fun getDatabase(): DBHelper = helper

    override fun getVersionCode(): Int = Utils.getVersionCode(this)

    override fun getContext(): Context = this

    companion object {
        lateinit var instance: App

        @JvmName("getInstanceCompat")
        fun getInstance(): App = instance
    }
}
