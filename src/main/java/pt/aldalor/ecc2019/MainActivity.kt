/*
 * Hosts the app's main screen. A bottom navigation bar swaps top-level screens into one container,
 * and detail screens are added on top of them through the back stack. Notification and AR intents,
 * on launch and when the running activity receives a new intent, open a matching detail screen.
 * Whether a stacked screen or a top-level one is showing decides if the bottom bar is visible and
 * if the rotating banner runs. showBanners and stopBanners share one timer field plus a banner
 * index and a weight counter kept in preferences. Back pops the stack and re-runs hooks on the
 * screen it reveals; at the top level, two presses within two seconds leave.
 */
package pt.aldalor.ecc2019

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019._libraries.BottomNavigationViewHelper
import pt.aldalor.ecc2019._libraries.ContextWrapper
import pt.aldalor.ecc2019.calendar.CalendarDetailFragment
import pt.aldalor.ecc2019.calendar.CalendarMain
import pt.aldalor.ecc2019.lists.small_rows_list.DetailFragment
import pt.aldalor.ecc2019.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.ecc2019.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.ecc2019.main_menu.MainMenu
import pt.aldalor.ecc2019.main_menu.More
import pt.aldalor.ecc2019.main_menu.MoreEcc
import pt.aldalor.ecc2019.main_menu.NEWS_THEME
import pt.aldalor.ecc2019.map.MapDetailFragment
import pt.aldalor.ecc2019.photos.selfie.PhotoAddSticker
import pt.aldalor.ecc2019.photos.selfie.PhotoGallery
import pt.aldalor.ecc2019.photos.selfie.TakeAPhoto
import pt.aldalor.ecc2019.selfie.ImagePager
import pt.aldalor.ecc2019.user_profile.UserProfile

class MainActivity : AppCompatActivity() {

    /**
     * Window in milliseconds within which a second Back press at the top level closes the
     * activity.
     */
    private val TIME_INTERVAL = 2000
    /**
     * Time of the last top-level Back press that showed the exit toast; it starts at 0, so the
     * first press never exits.
     */
    private var mBackPressed: Long = 0
    /**
     * The banner rotation timer, non-null only while banners rotate; showBanners checks it so it
     * never starts a second timer, and stopBanners cancels it and sets it back to null.
     */
    private var timerProgressBarPub: Timer? = null

    /**
     * Assigned in onCreate; showBanners and its timer read it, so they rely on onCreate having
     * run.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * These lazy lookups run on first use, which comes after setContentView in onCreate has
     * inflated the layout.
     */
    private val bottom_navigation by lazy { findViewById<BottomNavigationView>(R.id.bottom_navigation) }
    private val bottom_navigation_divider by lazy { findViewById<View>(R.id.bottom_navigation_divider) }

    /**
     * Wraps the base context in the saved "Language" locale, defaulting to "en", before any
     * resource is read, so every string this activity loads comes in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale(App.instance.preferences.getString("Language", "en"))
        super.attachBaseContext(ContextWrapper.wrap(newBase, locale))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Home goes into the container with no back stack entry, so a detail screen opened by the
        // intent below is stacked above it and Back returns to Home.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.main_container, MainMenu())
            .commitAllowingStateLoss()

        preferences = App.instance.preferences
        // Each extra defaults to -1, meaning absent. The when takes the first one present, in the
        // order info, calendar, AR, so an intent carrying both an info id and a calendar id opens
        // only the info detail.
        val notificationId = intent.getIntExtra("Notification_InfoId", -1)
        val notificationCategory = intent.getStringExtra("Notification_Category")
        val notificationCalendarId = intent.getIntExtra("Notification_CalendarId", -1)
        val notificationARID = intent.getIntExtra("AR_InfoId", -1)
        when {
            notificationId != -1 -> {
                startDetailViewFromIntent("id", notificationId, notificationCategory)
            }
            // Passing a null category makes startDetailViewFromIntent choose the calendar detail
            // screen.
            notificationCalendarId != -1 -> {
                startDetailViewFromIntent(
                    "id",
                    notificationCalendarId,
                    null
                )
            }
            // An AR id opens the map detail screen, themed with the map label and given the id
            // under "id".
            notificationARID != -1 -> {
                val frag = MapDetailFragment()
                val args = Bundle()
                args.putString("theme", getString(R.string.map))
                args.putInt("id", notificationARID)
                frag.arguments = args
                performTransaction(frag)
            }
        }

        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()

        // This click happens before the listener below is installed, so it only selects Home on
        // the bar and replaces no fragment.
        bottom_navigation.findViewById<View>(R.id.action_home).performClick()

        BottomNavigationViewHelper.disableShiftMode(bottom_navigation)
        // Choosing the item that is already selected does nothing. Any other item replaces the
        // container's content without a back stack entry, so top-level screens never pile up.
        // Returning true lets the bar mark the item as selected.
        bottom_navigation.setOnNavigationItemSelectedListener { item ->
            if (bottom_navigation.selectedItemId != item.itemId) {
                bottom_navigation_divider.visibility = View.VISIBLE
                when (item.itemId) {
                    R.id.action_home -> {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.main_container, MainMenu())
                            .commitAllowingStateLoss()
                    }
                    R.id.action_news -> {
                        val mBundle = Bundle()
                        mBundle.putString("INFO_THEME", NEWS_THEME)
                        val frag = ViewPagerWithList()
                        frag.arguments = mBundle
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.main_container, frag)
                            .commitAllowingStateLoss()
                    }
                    R.id.action_calendar -> {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.main_container, CalendarMain())
                            .commitAllowingStateLoss()
                    }
                    R.id.action_more -> {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.main_container, More())
                            .commitAllowingStateLoss()
                    }
                    R.id.action_more_new -> {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.main_container, MoreEcc())
                            .commitAllowingStateLoss()
                    }
                }
            }
            true
        }

    }

    /**
     * Forwards resume only to Home or a web view screen in the container, matching the pause
     * forwarded in onPause.
     */
    override fun onResume() {
        super.onResume()
        when (val frag = supportFragmentManager.findFragmentById(R.id.main_container)) {
            is MainMenu -> frag.onResume()
            is WebviewSimple -> frag.onResume()
        }
    }

    /**
     * The fragment is paused before super.onPause, while the activity is still in its resumed
     * state.
     */
    override fun onPause() {
        when (val frag = supportFragmentManager.findFragmentById(R.id.main_container)) {
            is MainMenu -> frag.onPause()
            is WebviewSimple -> frag.onPause()
        }
        super.onPause()
    }

    /**
     * Clicks the bar item so the listener set in onCreate does the swap, exactly as a user tap
     * would.
     */
    fun goToNews() {
        bottom_navigation?.findViewById<View>(R.id.action_news)!!.performClick()
    }

    fun goToCalendar() {
        bottom_navigation?.findViewById<View>(R.id.action_calendar)!!.performClick()
    }

    /**
     * The navigation bars' reload: syncs the event's parameters, banners, store link and content
     * again, then refreshes the screen on top.
     */
    fun reload() {
        // These two requests are sent without a listener and are not waited for; only the
        // parameters request below chains further work.
        App.instance.backOffice.getPublicity(null, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getStoreLink()
        // The content comes after the parameters, so Home's refresh finds the tabs they set.
        App.instance.backOffice.getParamsItem(object : Listener<Any> {
            // The content request for the news theme starts only after the parameters answer
            // arrives. A null result counts as success: Home gets a full refresh, and any other
            // top screen only re-runs onResume. A non-null result shows the error toast. With an
            // empty container, top is null and nothing is refreshed.
            override fun onResponse(result: Any?) = Utils.performBackOfficeRequests(object : Listener<Any> {
                override fun onResponse(result: Any?) {
                    if (result == null)
                        when (val top = supportFragmentManager.findFragmentById(R.id.main_container)) {
                            is MainMenu -> top.refresh()
                            else -> top?.onResume()
                        }
                    else
                        Toast.makeText(this@MainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }, NEWS_THEME)
        })
    }

    /**
     * Starts a separate activity for the given class, with no extras.
     */
    fun startNewIntent(classe: Class<*>) {
        val intent = Intent(this, classe)
        startActivity(intent)
    }

    /**
     * Works like performTransaction, except that a PhotoGallery first has the top back stack entry
     * popped, so the gallery takes the place of the screen it was opened from. The transaction
     * runs on a new thread, and the visibility changes are posted back to the UI thread.
     */
    fun performTransactionPhoto(frag: Fragment) {
        object : Thread() {
            override fun run() {
                val transaction = supportFragmentManager.beginTransaction()

                when (frag) {
                    is PhotoGallery -> {
                        // popBackStack is asynchronous, so the pop runs later with the fragment
                        // manager's pending operations rather than at once.
                        supportFragmentManager.popBackStack()
                        transaction.add(
                            R.id.main_container,
                            frag,
                            "PhotoGallery"
                        )
                    }
                    else -> {
                        transaction.add(R.id.main_container, frag)
                    }
                }

                // Each screen added here gets its own back stack entry, and onBackPressed branches
                // on the count of those entries.
                transaction.addToBackStack(null)
                transaction.commitAllowingStateLoss()

                runOnUiThread {
                    // Top-level screens (Home, the news list, the calendar and the two More
                    // screens) keep the bar visible and the banners stopped. Any other screen
                    // hides the bar and shows banners, unless it is a photo screen. For example, a
                    // ViewPagerWithList whose INFO_THEME is not NEWS_THEME counts as a detail
                    // screen and hides the bar.
                    if (frag !is MainMenu &&
                        !(frag is ViewPagerWithList && frag.arguments?.getString(
                            "INFO_THEME",
                            ""
                        ) == NEWS_THEME)
                        && frag !is CalendarMain && frag !is More && frag !is MoreEcc
                    ) {
                        bottom_navigation.visibility = View.GONE
                        bottom_navigation_divider.visibility = View.GONE

                        when (frag) {
                            is ImagePager, is PhotoAddSticker, is PhotoGallery, is TakeAPhoto -> {
                                // Photo screens hide the banner area so nothing covers the image,
                                // and stop the banners of a screen underneath; Back restarts them.
                                stopBanners()
                                findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
                            }
                            else -> {
                                showBanners()
                            }
                        }

                    } else {
                        bottom_navigation.visibility = View.VISIBLE
                        bottom_navigation_divider.visibility = View.VISIBLE
                        stopBanners()
                    }
                }
            }
        }.start()
    }

    /**
     * Runs the same dispatch as onCreate for an intent delivered to the running activity, so the
     * new detail screen is stacked on whatever is already showing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val notificationId = intent.getIntExtra("Notification_InfoId", -1)
        val notificationCategory = intent.getStringExtra("Notification_Category")
        val notificationCalendarId = intent.getIntExtra("Notification_CalendarId", -1)
        val notificationARID = intent.getIntExtra("AR_InfoId", -1)
        when {
            notificationId != -1 -> {
                startDetailViewFromIntent("id", notificationId, notificationCategory)
            }
            notificationCalendarId != -1 -> {
                startDetailViewFromIntent(
                    "id",
                    notificationCalendarId,
                    null
                )
            }
            notificationARID != -1 -> {
                val frag = MapDetailFragment()
                val args = Bundle()
                args.putString("theme", getString(R.string.map))
                args.putInt("id", notificationARID)
                frag.arguments = args
                performTransaction(frag)
            }
        }
    }

    override fun onBackPressed() {
        // Branches on the count of stacked screens: exactly one, none, or more than one.
        if (supportFragmentManager.backStackEntryCount == 1) {
            val frag = supportFragmentManager.findFragmentById(R.id.main_container)
            // A profile being edited handles Back itself through goBack instead of being popped.
            if (frag is UserProfile && App.instance.preferences.getBoolean(
                    "EDITING_PROFILE",
                    false
                )
            ) {
                frag.goBack()
                return
            }

            // Popping the only stacked screen returns to a top-level screen, so the bar comes back
            // and the banners stop.
            bottom_navigation.visibility = View.VISIBLE
            bottom_navigation_divider.visibility = View.VISIBLE
            // popBackStackImmediate runs the pop now, so findFragmentById below finds the screen
            // that has just been revealed.
            supportFragmentManager.popBackStackImmediate()
            when (val fragment = supportFragmentManager.findFragmentById(R.id.main_container)) {
                is More -> {
                    fragment.onResume()
                }
                is MoreEcc -> {
                    fragment.onResume()
                }
            }
            stopBanners()
        } else if (supportFragmentManager.backStackEntryCount == 0) {
            // Press-twice-to-exit. A first press at 10000 ms shows the toast and stores 10000. A
            // second press at 11500 is before 12000, so it exits. A press at 12500 only shows the
            // toast again and stores the new time.
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed()
            } else {
                Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT)
                    .show()
                mBackPressed = System.currentTimeMillis()
            }
        } else {
            // With two or more stacked screens, the same editing-profile check as above comes
            // first.
            val frag = supportFragmentManager.findFragmentById(R.id.main_container)
            if (frag is UserProfile && App.instance.preferences.getBoolean(
                    "EDITING_PROFILE",
                    false
                )
            ) {
                frag.goBack()
                return
            }
            // With entries on the stack, this pops the top one at once, so the lookup below finds
            // the screen now showing. Each listed type re-runs its hook, because being uncovered
            // calls nothing on it; Home rebuilds its top-five fragments.
            super.onBackPressed()
            when (val fragment = supportFragmentManager.findFragmentById(R.id.main_container)) {
                is DetailFragment -> fragment.onResume()
                is TakeAPhoto -> fragment.onResume()
                is MainMenu -> fragment.addTopFiveFragments()
                is More -> fragment.onResume()
                is MoreEcc -> fragment.onResume()
            }
            // Leaving a photo screen for another stacked screen brings its banners back.
            if (isPhotoScreen(frag) && !isPhotoScreen(supportFragmentManager.findFragmentById(R.id.main_container))) {
                showBanners()
            }
        }
    }

    /**
     * Groups the screens that hide the banner area. Back and onStart use it to decide whether
     * banners come back.
     */
    private fun isPhotoScreen(frag: Fragment?) = frag is ImagePager || frag is PhotoAddSticker || frag is PhotoGallery || frag is TakeAPhoto

    /**
     * Adds the fragment on top of the container's current content with a back stack entry.
     * UserProfile is tagged and its entry named "UserProfile", so startUserProfileFrag can pop it
     * by name. Other screens get unnamed entries.
     */
    fun performTransaction(frag: Fragment) {
        object : Thread() {
            override fun run() {

                val transaction = supportFragmentManager.beginTransaction()

                when (frag) {
                    is PhotoGallery -> {
                        transaction.add(R.id.main_container, frag, "PhotoGallery")
                        transaction.addToBackStack(null)
                    }
                    is UserProfile -> {
                        transaction.add(R.id.main_container, frag, "UserProfile")
                        transaction.addToBackStack("UserProfile")
                    }
                    else -> {
                        transaction.add(R.id.main_container, frag)
                        transaction.addToBackStack(null)
                    }
                }
                transaction.commitAllowingStateLoss()

                runOnUiThread {
                    if (frag !is MainMenu &&
                        !(frag is ViewPagerWithList && frag.arguments?.getString(
                            "INFO_THEME",
                            ""
                        ) == NEWS_THEME)
                        && frag !is CalendarMain && frag !is More && frag !is MoreEcc
                    ) {
                        bottom_navigation.visibility = View.GONE
                        bottom_navigation_divider.visibility = View.GONE

                        when (frag) {
                            is ImagePager, is PhotoAddSticker, is PhotoGallery, is TakeAPhoto -> {
                                // The banners of a screen underneath stop too; Back restarts them.
                                stopBanners()
                                findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
                            }
                            else -> {
                                showBanners()
                            }
                        }

                    } else {
                        bottom_navigation.visibility = View.VISIBLE
                        bottom_navigation_divider.visibility = View.VISIBLE
                        stopBanners()
                    }
                }
            }
        }.start()
    }

    fun startUserProfileFrag() {
        // Pops the most recent "UserProfile" entry together with every entry above it before
        // adding a fresh profile, so the new one replaces it instead of stacking over it. If no
        // entry has that name, nothing is popped.
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        performTransaction(UserProfile())
    }

    /**
     * A null or blank category selects the calendar detail screen, themed with the calendar label.
     * Any other category selects the info detail screen, themed with that category. For example,
     * (\"id\", 42, \"Sports\") opens an InfoDetailFragment with theme \"Sports\" and id 42.
     */
    private fun startDetailViewFromIntent(argumentKey: String, id: Int, category: String?) {
        val args = Bundle()
        var frag: Fragment = InfoDetailFragment()
        if (category.isNullOrBlank()) {
            frag = CalendarDetailFragment()
            args.putString("theme", getString(R.string.calendar_label))
        } else {
            args.putString("theme", category)
        }
        args.putInt(argumentKey, id)
        frag.arguments = args
        performTransaction(frag)
    }

    /**
     * Removes the stored token and its date when the activity is destroyed, so a later read finds
     * none until one is stored again.
     */
    override fun onDestroy() {
        super.onDestroy()
        when (val frag = supportFragmentManager.findFragmentById(R.id.main_container)) {
            is MainMenu -> frag.onDestroy()
            is WebviewSimple -> frag.onDestroy()
        }
        val editor = App.instance.preferences.edit()
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.apply()
    }

    override fun onStart() {
        super.onStart()
        // Banners belong only to stacked detail screens. onStop cancels them, so they restart here
        // only when such a screen is on the stack and no photo screen is on top.
        if (supportFragmentManager.backStackEntryCount >= 1 && !isPhotoScreen(supportFragmentManager.findFragmentById(R.id.main_container))) {
            showBanners()
        }
    }

    /**
     * Stops the timer while the activity is not visible. This also leaves the banner layout
     * INVISIBLE, which is one of the two states in which showBanners will show it again.
     */
    override fun onStop() {
        super.onStop()
        stopBanners()
    }

    /**
     * Reads the active banners of type PUB_BANNER. Only when the banner layout is hidden does it
     * make the layout visible and start a timer. The timer fires at once and then every 5 seconds,
     * and each tick shows the current banner, counts a print and may advance. An SQLException from
     * the query is only printed.
     */
    internal fun showBanners() {
        try {
            val banners =
                App.instance.database.queryForActivePublicityWithType(PUB_BANNER, DBHelper.NO_LIMIT)
            val mIvBannerImage = findViewById<View>(R.id.mainActivityBanner) as ImageButton

            Log.d("PUB", "----- VOU MOSTRAR BANNERS ----")
            // Resets a saved index that no longer fits the list, so banners[id] starts in range.
            // With 3 banners, a stored 5 becomes 0.
            if (preferences.getInt("ID_LISTA", 0) >= banners.size) {
                preferences.edit().putInt("ID_LISTA", 0).apply()
            }
            // With no active banners, the layout keeps its current visibility and no timer starts.
            if (banners.size != 0) {
                // A visible layout means banners are already running, so a repeated call returns
                // before creating anything.
                if (!(findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.INVISIBLE || findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.GONE)) {
                    return
                }
                findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE

                if (timerProgressBarPub == null) {
                    timerProgressBarPub = Timer()
                    timerProgressBarPub!!.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            // TimerTask runs on the timer's own thread; the view, database and
                            // preference work is posted to the main thread, and skipped once the
                            // activity is finishing.
                            runOnUiThread {
                                if (!isFinishing) {
                                    val id = preferences.getInt("ID_LISTA", 0)
                                    // banners is the list read when the timer started. It is not
                                    // queried again on each tick.
                                    val pub = banners[id]
                                    Utils.fillPublicity(this@MainActivity, mIvBannerImage, pub, false)
                                    // Each tick adds one print to the banner shown and saves it.
                                    pub.numberOfPrints = pub.numberOfPrints + 1
                                    App.instance.database.publicityDao.createOrUpdate(pub)
                                    val editor = preferences.edit()
                                    // WEIGHT_CONTROL counts the ticks spent on the current banner
                                    // and persists across restarts. With weight 3, ticks one and
                                    // two leave the counts at 1 and 2, both below 3, so the banner
                                    // stays. Tick three reaches 3, and the index advances with the
                                    // count reset, giving 15 seconds on screen. With weight 1 or
                                    // less, the index advances on every tick. Past the last index
                                    // it wraps to 0.
                                    editor.putInt(
                                        "WEIGHT_CONTROL",
                                        preferences.getInt("WEIGHT_CONTROL", 0) + 1
                                    )
                                    editor.apply()
                                    // Keep the same banner until it has been shown as many times as its weight
                                    if (pub.weight > 1 && preferences.getInt(
                                            "WEIGHT_CONTROL",
                                            0
                                        ) < pub.weight
                                    ) {
                                    }
                                    else if (id + 1 < banners.size) {
                                        // Moves to the next banner and restarts its tick count.
                                        val editor1 = preferences.edit()
                                        editor1.putInt("ID_LISTA", id + 1)
                                        editor1.putInt("WEIGHT_CONTROL", 0)
                                        editor1.apply()
                                    }
                                    else {
                                        // The last banner was shown, so rotation wraps back to the
                                        // first.
                                        val editor1 = preferences.edit()
                                        editor1.putInt("ID_LISTA", 0)
                                        editor1.putInt("WEIGHT_CONTROL", 0)
                                        editor1.apply()
                                    }

                                    // The listener is replaced on every tick, so a tap counts a
                                    // click for, and opens, the banner showing at that moment.
                                    mIvBannerImage.setOnClickListener {
                                        try {
                                            pub.numberOfClicks = pub.numberOfClicks + 1
                                            App.instance.database.publicityDao.createOrUpdate(pub)
                                            if (Utils.canOpenLink(pub.url)) {
                                                var url = pub.url
                                                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                                    url = "http://$url"
                                                }
                                                val browserIntent =
                                                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                                startActivity(browserIntent)
                                            }
                                        } catch (ex: Exception) {
                                            // A failure while counting the click or opening the
                                            // link is printed and goes no further.
                                            ex.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                    }, 0, 5000L)
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * Cancels and clears the timer so the next showBanners can start a new one. Setting INVISIBLE
     * rather than GONE keeps the banner area's space in the layout and meets showBanners'
     * hidden-layout check.
     */
    internal fun stopBanners() {
        Log.d("PUB", "----- VOU PARAR BANNERS ----")
        timerProgressBarPub?.cancel()
        timerProgressBarPub = null
        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.INVISIBLE
    }
}
