package pt.aldalor.ecc2019

import android.app.Activity
import android.view.View

class NavigationBarStoreListener6(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Hands off to Utils.goToGoogleStore, and the activity is not finished.
        Utils.goToGoogleStore(activity)
    }
}
