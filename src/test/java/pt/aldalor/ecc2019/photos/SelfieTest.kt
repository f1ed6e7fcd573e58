/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, of the selfie flow:
 * TakeAPhoto opened from More, the camera answered with a PNG written where EXTRA_OUTPUT points,
 * PhotoAddSticker with served stickers, then PhotoGallery and ImagePager. The helpers build on
 * each other: openSelfies grants the photo permissions and reaches TakeAPhoto, capture plays the
 * camera, and openGallery adds an older file and a saved photo. The pictures folder is the state
 * shared between the save step and the gallery checks.
 */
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
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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

    /**
     * The app-named folder under the public pictures directory, where the saved photos are read
     * back from and where openGallery puts an older file.
     */
    private val pictures get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name))

    /** FileProvider keeps its roots in a static cache, which would hold the previous test's cache dir. */
    @Before
    fun clearFileProviderCache() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Writes a single-colour width by height bitmap as a PNG at quality 100, whatever extension
     * the file name has.
     */
    private fun png(width: Int, height: Int, color: Int, file: File) = file.outputStream().use {
        Bitmap.createBitmap(IntArray(width * height) { color }, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /** A "Selfies" item [id], with image [id] unless [image] is false. */
    private fun sticker(id: Int, image: Boolean = true) = """{"ID":$id,"TITLE":"Sticker $id","CATEGORY":"Selfies","ORDER_VALUE":$id,
        "CREATED_ON":"2019-06-01T09:30:00","LAST_UPDATE_ON":"2019-06-01T12:00:00","OPTIONS":[],
        "Images_many":[${if (image) """{"ID":$id,"SOURCE_LINK":"${server.url("/images/$id.png")}","ORDER":0}""" else ""}]}"""

    /**
     * The items are wrapped in a sync answer with no deletes, served for requests whose path
     * contains theme=Selfies&.
     */
    private fun serveStickers(vararg items: String) =
        serve("theme=Selfies&", """{"date":"2019-06-02T00:00:00","deletes":[],"updates":[${items.joinToString(",")}]}""")

    /** The sticker screen once it lists [count] stickers. */
    private fun stickers(screen: View, count: Int) =
        await { screen.findViewById<LinearLayout>(R.id.stickers).takeIf { it.childCount == count } }

    /** More's selfies button, the photo permissions granted. */
    private fun openSelfies() {
        startApp()
        // The camera and storage permissions are granted before the selfies button is clicked.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.action_more).performClick()
        // Idles so that the More screen is in place before selfies_bt is looked up directly,
        // without await.
        idle()
        activity.findViewById<View>(R.id.selfies_bt).performClick()
        await { top() as? TakeAPhoto }
    }

    /** The camera answers [result]; a taken photo is 40x30 blue, written where EXTRA_OUTPUT points. */
    private fun capture(result: Int): PhotoAddSticker? {
        activity.findViewById<View>(R.id.take_photo_bt).performClick()
        // The camera intent is only recorded, not run; the test plays the camera by writing the
        // file and sending the result.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        // selfie_paths maps the provider's "selfie" root to the cache dir
        if (result == Activity.RESULT_OK) png(40, 30, Color.BLUE, File(activity.cacheDir, intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!))
        shadowOf(activity).receiveResult(intent, result, null)
        idle()
        // A cancelled capture returns null, and top() stays TakeAPhoto, as the first test asserts.
        return if (result == Activity.RESULT_OK) await { top() as? PhotoAddSticker } else null
    }

    /** A photo taken and saved without sticker, next to an older saved one: the gallery. */
    private fun openGallery(): GridView {
        openSelfies()
        pictures.mkdirs()
        // An older photo with a .jpg name but PNG content; together with the one saved next, the
        // gallery holds two files.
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
        // 40 is the width of the captured 40x30 PNG, so the photo view shows the taken picture at
        // its size.
        assertEquals(40, (sticker.view!!.findViewById<ImageView>(R.id.photo).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aChosenStickerIsSavedOverThePhotoAndTheGalleryOpens() {
        serveStickers(sticker(501))
        // the sticker's image as the sync downloads it into the app's imageDir
        png(20, 20, Color.RED, File(App.instance.getDir("imageDir", Context.MODE_PRIVATE), "image_501.png"))
        openSelfies()
        val screen = capture(Activity.RESULT_OK)!!.view!!
        stickers(screen, 1).getChildAt(0).performClick()
        screen.findViewById<View>(R.id.save_bt).performClick()
        await { top() as? PhotoGallery }

        // single() requires exactly one file in pictures after saving, and it is decoded back for
        // the pixel checks.
        val saved = BitmapFactory.decodeFile(pictures.listFiles()!!.single().path)
        assertEquals(40, saved.width)
        // (20, 15) is the centre of the 40x30 photo: the check expects red to dominate there, from
        // the 20x20 red sticker, while (1, 15) near the left edge is still blue.
        assertTrue(Color.red(saved.getPixel(20, 15)) > 200 && Color.blue(saved.getPixel(20, 15)) < 50)
        assertTrue(Color.blue(saved.getPixel(1, 15)) > 200)
    }

    @Test
    fun aStickerWithoutImageIsListedAndLeavesThePhotoAsItIs() {
        serveStickers(sticker(502, image = false))
        openSelfies()
        val screen = capture(Activity.RESULT_OK)!!.view!!
        stickers(screen, 1).getChildAt(0).performClick()
        val shown = (screen.findViewById<ImageView>(R.id.photo).drawable as BitmapDrawable).bitmap
        // The centre pixel is still exactly BLUE after a sticker with no image is chosen.
        assertEquals(Color.BLUE, shown.getPixel(20, 15))
    }

    @Test
    fun theGalleryShowsTheSavedPhotosAndATapOpensThePager() {
        val grid = openGallery()
        // Two entries: the older file plus the photo saved by save_bt.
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
        // The pager holds both photos and opens at the tapped position 1.
        assertEquals(1, pager.currentItem)
    }
}
