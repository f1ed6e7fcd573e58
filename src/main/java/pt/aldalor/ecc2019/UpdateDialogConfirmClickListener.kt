/*
 * Confirm handler for the update dialog. It sends the user to the store through
 * Utils.goToGoogleStore, then finishes the activity.
 */
package pt.aldalor.ecc2019

import android.app.Activity
import android.content.DialogInterface

class UpdateDialogConfirmClickListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Utils.goToGoogleStore(activity)
        activity.finish()
    }
}
