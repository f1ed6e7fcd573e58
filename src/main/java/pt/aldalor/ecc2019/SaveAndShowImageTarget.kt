/*
 * Glide target for a downloaded bitmap. It puts the bitmap into the image view and hides the
 * loading spinner, then passes the same bitmap to the back office to be saved under the image's
 * path.
 */
package pt.aldalor.ecc2019

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import pt.aldalor.backend.database.tables.image.Image

class SaveAndShowImageTarget(private val imageView: ImageView, private val loading: ProgressBar, private val image: Image) : SimpleTarget<Bitmap>(){
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        imageView.setImageBitmap(resource)
        loading.visibility = View.GONE
        App.getInstance().backOffice.saveToInternalStorage(image.path, resource)
    }
}
