/*
 * Loads the photo named by the "PhotoPath" argument at reduced size and lists the stored "Selfies"
 * stickers as a row of images. The chosen sticker is drawn over a copy of the photo, and save
 * writes the outcome as a JPEG. photo keeps the decoded original, while result holds the image
 * shown and saved; result starts as photo itself. The sticker row is built from the database at
 * once and again when BackOffice.getInfos answers, whatever the answer.
 */
package pt.aldalor.ecc2019.photos.selfie

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.FileOutputStream
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * The backoffice category of the stickers (BackOffice.getInfos downloads its images).
 */
const val SELFIES_THEME = "Selfies"

/**
 * The photo taken by TakeAPhoto ("PhotoPath") with one of the "Selfies" stickers over it; save
 * writes it as a new file (Utils.getOutputMediaFile) and opens the gallery.
 */
class PhotoAddSticker : Fragment() {

    /**
     * The decoded original; it is never drawn on, so each sticker choice starts from it.
     */
    private lateinit var photo: Bitmap
    /**
     * What the save button writes; the same object as photo until a sticker is added.
     */
    private lateinit var result: Bitmap
    private lateinit var photoView: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.photo_add_sticker, container, false)
        Utils.navigationBar(root, getString(R.string.selfies_label), activity!!)

        // Camera photos are large: decoded at about 1080 px.
        val path = arguments!!.getString("PhotoPath")
        // Two-pass decode: the first pass reads only the size, which Utils.calculateInSampleSize
        // turns into a subsampling factor, and the second decodes at that factor.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = Utils.calculateInSampleSize(options, 1080, 1080)
        options.inJustDecodeBounds = false
        photo = BitmapFactory.decodeFile(path, options)
        result = photo
        photoView = root.findViewById(R.id.photo)
        photoView.setImageBitmap(photo)

        showStickers(root)
        App.instance.backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Rebuilt whatever the answer, so new stickers show after a sync and the stored
                // ones stay after a failure.
                if (isAdded) showStickers(root)
            }
        }, SELFIES_THEME, BackOffice.FIRST_PAGE, BackOffice.RECORDS)

        root.findViewById<View>(R.id.save_bt).setOnClickListener {
            // Nothing is saved when Utils.getOutputMediaFile gives null.
            val file = Utils.getOutputMediaFile(1, activity!!) ?: return@setOnClickListener
            // use closes the stream even if compress throws; the quality is 90 out of 100.
            FileOutputStream(file).use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            (activity as MainActivity).performTransactionPhoto(PhotoGallery())
        }
        return root
    }

    private fun showStickers(root: View) {
        val stickers = root.findViewById<LinearLayout>(R.id.stickers)
        // Cleared first, because the row is built twice.
        stickers.removeAllViews()
        // Stickers are listed sorted by orderValue.
        for (item in App.instance.database.getInfoItemsFiltered("category", SELFIES_THEME, DBHelper.NO_LIMIT, "orderValue", true)) {
            val sticker = layoutInflater.inflate(R.layout.photo_sticker_item, stickers, false) as ImageView
            Utils.fillImageViewSelfie(activity!!, sticker, item, false)
            sticker.setOnClickListener { addSticker(item) }
            stickers.addView(sticker)
        }
    }

    /**
     * Draws the sticker over a copy of the photo, centred and as large as fits, keeping its
     * proportions; a new choice replaces the previous sticker.
     */
    private fun addSticker(item: InfoItem) {
        // No sticker is drawn when the item has no stored image or its file does not decode.
        val sticker = BitmapFactory.decodeFile(App.instance.database.lookupFirstImageFor(item)?.path ?: return) ?: return
        // The smaller ratio makes the sticker fit both ways. A 1000×750 photo and a 500×500
        // sticker give min(2, 1.5) = 1.5, so the sticker becomes 750×750 with left 125 and top 0,
        // drawn into (125, 0, 875, 750).
        val scale = Math.min(photo.width / sticker.width.toFloat(), photo.height / sticker.height.toFloat())
        val left = (photo.width - sticker.width * scale) / 2
        val top = (photo.height - sticker.height * scale) / 2
        // Canvas needs a mutable ARGB_8888 copy. Copying the original each time means an earlier
        // sticker is not kept.
        result = photo.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(result).drawBitmap(sticker, null, RectF(left, top, photo.width - left, photo.height - top), null)
        photoView.setImageBitmap(result)
    }
}
