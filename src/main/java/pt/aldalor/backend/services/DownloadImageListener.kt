package pt.aldalor.backend.services

import android.graphics.Bitmap
import android.util.Log
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Image download listener
 * Logs the size of the downloaded image, or the error if the download failed
 */

class DownloadImageListener(private val url: String) : RequestListener<Bitmap>{

    /**
     * Returning false lets Glide carry on with its normal failure handling, such as showing an
     * error drawable.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
        e?.printStackTrace()
        return false
    }

    /**
     * Returning false lets Glide still deliver the bitmap to the target; this listener only logs
     * it.
     */
    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        Log.e("BO", "URL: $url Width: ${resource!!.width} height: ${resource.height}")
        return false
    }
}
