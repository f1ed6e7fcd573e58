package pt.aldalor.ecc2019

import android.app.Activity
import android.content.DialogInterface

class DialogFinishClickListener(private val flag : Int, private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        //If finish is passed the activity will be closed
        if(flag == FINISH_WITH_OK)
            activity.finish()
        //If back is passed the activitys onBackPressed function will be called
        else if(flag == BACK_WITH_OK)
            activity.onBackPressed()
    }
}
