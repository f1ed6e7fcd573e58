/*
 * Handles clicks on the login-needed dialog. The positive button adds a UserProfile fragment over
 * main_container, and every button dismisses the dialog.
 */
package pt.aldalor.ecc2019

import android.support.v4.app.Fragment
import android.content.DialogInterface

import pt.aldalor.ecc2019.user_profile.UserProfile

class LoginNeededDialogClickListener(private val backToDetailView: Boolean, private val current: Fragment) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if(which == DialogInterface.BUTTON_POSITIVE){
            //If user has clicked ok then user profile fragment will be opened
            val fragment = UserProfile()
            // The back-stack entry is named DetailView only when the caller asked to return to a
            // detail view, otherwise it is unnamed.
            val backStack = if(backToDetailView) "DetailView" else null
            // commitAllowingStateLoss lets the transaction run even after the activity has saved
            // its state, and the !! throws if the fragment is detached.
            current.activity!!
                    .supportFragmentManager
                    .beginTransaction()
                    .add(R.id.main_container, fragment)
                    .addToBackStack(backStack)
                    .commitAllowingStateLoss()
        }
        dialog!!.dismiss()
    }
}
