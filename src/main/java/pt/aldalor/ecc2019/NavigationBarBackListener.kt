package pt.aldalor.ecc2019

import android.app.Activity
import android.view.View

class NavigationBarBackListener(private val activity: Activity) : View.OnClickListener{
    override fun onClick(v: View?) {
        // Delegates to the activity's own back handling.
        activity.onBackPressed()
    }
}
