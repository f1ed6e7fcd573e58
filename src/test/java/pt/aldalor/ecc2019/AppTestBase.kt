package pt.aldalor.ecc2019

import android.os.Looper
import android.support.v4.app.Fragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import pt.aldalor.backend.database.DBHelper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app as Android starts it (App, then MainActivity), with the backoffice on a MockWebServer
 * that the SERVICE_URL setting points at. [serve] sets what a path answers; the sync calls that
 * have no answer set get an empty page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTestBase {

    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val answers = LinkedHashMap<String, MockResponse>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val preferences get() = App.instance.preferences

    @Before
    fun startServer() {
        // An image load left running by an earlier test can fail Glide's start and leave it marked
        // as starting: start it afresh.
        com.bumptech.glide.Glide.tearDown()
        com.bumptech.glide.Glide::class.java.getDeclaredField("isInitializing").apply { isAccessible = true }.setBoolean(null, false)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val path = request.path
                synchronized(answers) { answers.entries.lastOrNull { path.contains(it.key) }?.let { return it.value } }
                return when {
                    path.contains("GetUpdatesAndDeletes") -> json("""{"date":"2019-06-01T00:00:00","updates":[],"deletes":[]}""")
                    path.contains("security/token") -> json("""{"access_token":"token","expires_in":1800}""")
                    path.contains("GetUpdatePriority") -> json("0")
                    path.contains("GetParamsByEvent") -> json("[]")
                    path.contains("GetStoreLink") -> json("""{"android_link":"market://details?id=pt.aldalor.ecc2019"}""")
                    else -> MockResponse().setResponseCode(200)
                }
            }
        })
        server.start()
        preferences.edit().putString("SERVICE_URL", server.url("/api/").toString()).commit()
    }

    @After
    fun stopServer() {
        // Stopping the activity ends its banner timer, which would go on into the next test.
        if (::controller.isInitialized && !activity.isDestroyed) {
            runCatching { controller.pause() }
            runCatching { controller.stop() }
            runCatching { controller.destroy() }
        }
        server.shutdown()
        App.instance.database.close()
        // DBHelper keeps its first instance; the next test gets a new one on its new context.
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)

    /** What requests whose path contains [path] answer from now on. */
    fun serve(path: String, body: String, code: Int = 200) {
        synchronized(answers) { answers.remove(path); answers[path] = json(body, code) }
    }

    fun startApp(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Runs the main looper, where Retrofit, Needle and fragment transactions deliver. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [value] gives non-null. */
    fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The fragment on top of the main container. */
    fun top(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.main_container)
}
