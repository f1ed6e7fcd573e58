/*
 * Opens the publicity item's source link in FullScreenImage, passed under the ImagePath extra. The
 * activity is started from an activity context, so no new-task flag is set.
 */
package pt.aldalor.ecc2019

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.Publicity

class PublicityClickListener(private val activity: Activity, private val publicityItem: Publicity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, FullScreenImage::class.java)
        intent.putExtra("ImagePath", publicityItem.sourceLink)
        activity.startActivity(intent)
    }
}
