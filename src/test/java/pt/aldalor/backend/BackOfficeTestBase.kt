package pt.aldalor.backend

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import java.util.concurrent.TimeUnit

/**
 * BackOffice and DBHelper joined as the app joins them, against a MockWebServer that the
 * SERVICE_URL setting points at.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class BackOfficeTestBase {

    val server = MockWebServer()
    lateinit var preferences: SharedPreferences
    lateinit var database: DBHelper
    lateinit var backOffice: BackOffice

    @Before
    fun startBackOffice() {
        // An image load left running by an earlier test can fail Glide's start and leave it marked
        // as starting: start it afresh.
        com.bumptech.glide.Glide.tearDown()
        com.bumptech.glide.Glide::class.java.getDeclaredField("isInitializing").apply { isAccessible = true }.setBoolean(null, false)
        server.start()
        val context: Context = RuntimeEnvironment.getApplication()
        preferences = context.getSharedPreferences("test", Context.MODE_PRIVATE)
        preferences.edit().putString("SERVICE_URL", server.url("/api/").toString()).commit()
        database = DBHelper.getHelper(context, preferences)
        val prefs = preferences
        val db = database
        backOffice = BackOffice(object : Backend {
            override fun getPreferences(): SharedPreferences = prefs
            override fun getDatabase(): DBHelper = db
            override fun getVersionCode() = 7
            override fun getContext() = context
        })
    }

    @After
    fun stopBackOffice() {
        server.shutdown()
        database.close()
        // DBHelper keeps its first instance; the next test gets a new one on its new context.
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun enqueue(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /** Runs the main looper, where Retrofit and Needle deliver, until [value] gives non-null. */
    fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** A listener that keeps what it is answered; [NONE] until then. */
    class Answer : Listener<Any> {
        var result: Any? = NONE
        override fun onResponse(result: Any?) {
            this.result = result
        }
    }

    fun Answer.await(): Any? {
        await { if (result !== NONE) true else null }
        return result
    }

    companion object {
        val NONE = Any()
    }
}
