/*
 * Opens a selfie in FullScreenImage, passing the image's path rather than its source link under
 * the ImagePath extra.
 */
package pt.aldalor.ecc2019

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.image.Image

class SelfieImageClickListener(private val activity: Activity, private val image: Image) : View.OnClickListener{
    override fun onClick(v: View?) {
        val intent = Intent(activity, FullScreenImage::class.java)
        intent.putExtra("ImagePath", image.path)
        activity.startActivity(intent)
    }
}
