package pt.aldalor.ecc2019

import android.app.Activity
import android.content.Intent
import android.view.View
import pt.aldalor.ecc2019.social_networks.youtube.YoutubeDetailActivity

/**
 * Plays videoId in YoutubeDetailActivity: the video button of the home slider.
 */
class YoutubeFullscreenMainMenuListener(private val activity: Activity, private val videoId: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, YoutubeDetailActivity::class.java).putExtra("videoId", videoId))
    }
}

/** The same for the video button of an info item's detail. */
typealias YoutubeFullscreenOptionListener = YoutubeFullscreenMainMenuListener
