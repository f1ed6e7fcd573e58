/*
 * Glide target for a selfie bitmap. It first saves the bitmap through the back office, then has
 * Glide load the saved file back into the image view, centred inside with a white placeholder and
 * no animation. The view therefore shows the stored file, not the bitmap that was delivered.
 */
package pt.aldalor.ecc2019

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File

import pt.aldalor.backend.database.tables.image.Image

class SelfieImageTarget(private val image: Image, private val activity: Activity, private val imageView: ImageView) : SimpleTarget<Bitmap>(){
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val path = App.getInstance().backOffice.saveToInternalStorage(image.path, resource)
        val saved = File(path)
        Glide.with(activity).load(saved).apply(RequestOptions().centerInside().placeholder(R.color.white).dontAnimate()).into(imageView)
    }
}
