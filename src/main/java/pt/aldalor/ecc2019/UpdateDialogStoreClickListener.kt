/*
 * Click handler that opens the store through Utils.goToGoogleStore and, unlike the dialog confirm
 * handler, leaves the activity open.
 */
package pt.aldalor.ecc2019

import android.app.Activity
import android.view.View

class UpdateDialogStoreClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        Utils.goToGoogleStore(activity)
    }
}
