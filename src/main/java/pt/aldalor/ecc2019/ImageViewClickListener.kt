/*
 * Opens FullScreenImage for the image's source link when the view is clicked. The activity is
 * started through App.getInstance() rather than through an activity, so the new-task flag is set.
 */
package pt.aldalor.ecc2019

import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.image.Image

class ImageViewClickListener(private val image: Image) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(App.getInstance(), FullScreenImage::class.java)
        intent.putExtra("ImagePath", image.sourceLink)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        App.getInstance().startActivity(intent)
    }
}
