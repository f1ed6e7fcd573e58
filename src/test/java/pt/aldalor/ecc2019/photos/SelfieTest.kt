package pt.aldalor.ecc2019.photos

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.photos.selfie.PhotoAddSticker
import pt.aldalor.ecc2019.photos.selfie.PhotoGallery
import pt.aldalor.ecc2019.photos.selfie.TakeAPhoto
import pt.aldalor.ecc2019.selfie.ImagePager
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelfieTest : AppTestBase() {

    private val pictures get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name))

    private fun png(width: Int, height: Int, color: Int, file: File) = file.outputStream().use {
        Bitmap.createBitmap(IntArray(width * height) { color }, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /** The "Selfies" sync answers one sticker, item [id] with image [id]. */
    private fun serveSticker(id: Int) = serve("theme=Selfies&", """{"date":"2019-06-02T00:00:00","deletes":[],"updates":[{"ID":$id,
        "TITLE":"Sticker","CATEGORY":"Selfies","CREATED_ON":"2019-06-01T09:30:00","LAST_UPDATE_ON":"2019-06-01T12:00:00","OPTIONS":[],
        "Images_many":[{"ID":$id,"SOURCE_LINK":"${server.url("/images/$id.png")}","ORDER":0}]}]}""")

    /** More's selfies button, the photo permissions granted. */
    private fun openSelfies() {
        startApp()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.action_more).performClick()
        idle()
        activity.findViewById<View>(R.id.selfies_bt).performClick()
        await { top() as? TakeAPhoto }
    }

    /** The camera answers [result]; a taken photo is 40x30 blue, written where EXTRA_OUTPUT points. */
    private fun capture(result: Int): PhotoAddSticker? {
        activity.findViewById<View>(R.id.take_photo_bt).performClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        if (result == Activity.RESULT_OK) activity.contentResolver.openOutputStream(intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(IntArray(40 * 30) { Color.BLUE }, 40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(activity).receiveResult(intent, result, null)
        idle()
        return if (result == Activity.RESULT_OK) await { top() as? PhotoAddSticker } else null
    }

    /** A photo taken and saved without sticker, next to an older saved one: the gallery. */
    private fun openGallery(): GridView {
        openSelfies()
        pictures.mkdirs()
        png(10, 10, Color.GREEN, File(pictures, "IMG_20190101_000000.jpg"))
        capture(Activity.RESULT_OK)!!.view!!.findViewById<View>(R.id.save_bt).performClick()
        return await { (top() as? PhotoGallery)?.view }.findViewById(R.id.gridview)
    }

    @Test
    fun aCapturedPhotoGoesToTheStickerScreenAndACancelledOneStays() {
        openSelfies()
        capture(Activity.RESULT_CANCELED)
        assertTrue(top() is TakeAPhoto)
        val sticker = capture(Activity.RESULT_OK)!!
        assertEquals(40, (sticker.view!!.findViewById<ImageView>(R.id.photo).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aChosenStickerIsSavedOverThePhotoAndTheGalleryOpens() {
        serveSticker(501)
        // the sticker's image as the sync downloads it into the app's imageDir
        png(20, 20, Color.RED, File(App.instance.getDir("imageDir", Context.MODE_PRIVATE), "image_501.png"))
        openSelfies()
        val screen = capture(Activity.RESULT_OK)!!.view!!
        val stickers = await { screen.findViewById<LinearLayout>(R.id.stickers).takeIf { it.childCount == 1 } }
        stickers.getChildAt(0).performClick()
        screen.findViewById<View>(R.id.save_bt).performClick()
        await { top() as? PhotoGallery }

        val saved = BitmapFactory.decodeFile(pictures.listFiles()!!.single().path)
        assertEquals(40, saved.width)
        assertTrue(Color.red(saved.getPixel(20, 15)) > 200 && Color.blue(saved.getPixel(20, 15)) < 50)
        assertTrue(Color.blue(saved.getPixel(1, 15)) > 200)
    }

    @Test
    fun theGalleryShowsTheSavedPhotosAndATapOpensThePager() {
        val grid = openGallery()
        assertEquals(2, grid.adapter.count)
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 1)
        await { top() as? ImagePager }
    }

    @Test
    fun thePagerShowsThePhotosFromTheTappedOne() {
        val grid = openGallery()
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 1)
        val pager = await { (top() as? ImagePager)?.view }.findViewById<ViewPager>(R.id.pager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
    }
}
