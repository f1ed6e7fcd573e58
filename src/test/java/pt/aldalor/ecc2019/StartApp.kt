package pt.aldalor.ecc2019

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric, against a running backoffice (the stand-in of
 * stubs/backoffice by default, which also answers the Twitter and YouTube calls): App and MainActivity as Android creates them, one sync (the
 * navigation bar's reload), then a picture of the screen in target/screen.png and the texts on
 * screen. Not a test: run it with
 * mvn test -Dtest=StartApp -Dbackoffice=http://127.0.0.1:8089/api/
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val backoffice = System.getProperty("backoffice", "http://127.0.0.1:8089/api/")
        val server = backoffice.removeSuffix("api/")
        App.instance.preferences.edit().putString("SERVICE_URL", backoffice)
            .putString("TWITTER_URL", server + "twitter/").putString("YOUTUBE_URL", server).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.reload()
        // The sync answers on the main looper, and the images load on Glide's threads.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen", "target/screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
