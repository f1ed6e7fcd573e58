/*
 * Fragment for a networking menu whose two buttons open SocialFeed through
 * MainActivity.performTransaction. One opens the general feed unconditionally. The other opens a
 * personal feed only when a username is stored in preferences, and otherwise shows an alert. It
 * also handles the PHOTO_PERMISSIONS result by starting QRreader.
 */
package pt.aldalor.ecc2019.networking

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.PHOTO_PERMISSIONS
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.social_feed.SocialFeed

class Networking : Fragment() {

    /**
     * Shadows the Fragment's own activity property; it is only assigned in onCreateView, which the
     * click listeners depend on.
     */
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.networking_menu, container, false)
        Utils.navigationBar(view, getString(R.string.feed), getActivity()!!)
        activity= getActivity()

        val btmural = view.findViewById<View>(R.id.btmural) as Button
        val btmypub = view.findViewById<View>(R.id.btmypub) as Button

        btmypub.setOnClickListener{
            if (checkUserHasSession()){
                val bundle = Bundle()
                // This flag is the only difference from the btmural feed, which is created without
                // arguments.
                bundle.putBoolean("isPersonalFeed",true)
                val socialFeed = SocialFeed()
                socialFeed.arguments= bundle
                (activity as MainActivity).performTransaction(socialFeed)
            }else{
                // The OK button's handler is empty, so the dialog only informs and then closes.
                AlertDialog.Builder(context)
                        .setMessage(context!!.getString(R.string.usernotloggedin))
                        .setPositiveButton("OK"){_,_ ->

                        }.show()
            }
        }

        btmural.setOnClickListener{
            (activity as MainActivity).performTransaction(SocialFeed())
        }
        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PHOTO_PERMISSIONS ->{
                // QRreader starts only when Utils.checkGrantedPermissions accepts grantResults;
                // other request codes fall through the when and are ignored.
                if(Utils.checkGrantedPermissions(grantResults)) {
                    (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
                }
            }
        }
    }

    companion object {
        private fun checkUserHasSession(): Boolean {
            // A missing "Username" key returns the "" default, so it counts as no session, just
            // like an empty stored name.
            return App.instance.preferences.getString("Username","") !=""
        }
    }
}
