package pt.aldalor.ecc2019

import android.app.Activity
import android.view.View

class NavigationBarBackListener7(private val activity: Activity) : View.OnClickListener{
    override fun onClick(v: View?) {
        // Delegates to the activity's own back handling, like the other back listeners.
        activity.onBackPressed()
    }
}
