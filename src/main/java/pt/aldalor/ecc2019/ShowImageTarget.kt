/*
 * Glide target that places a loaded drawable into the image view and hides the loading progress
 * bar. Unlike SaveAndShowImageTarget, it stores nothing.
 */
package pt.aldalor.ecc2019

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ShowImageTarget(private val imageView: ImageView, private val loading: ProgressBar) : SimpleTarget<Drawable>(){
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        imageView.setImageDrawable(resource)
        loading.visibility = View.GONE
    }
}
