/*
 * Builds a full-screen WebView in code and lets the embed page autoplay without a tap. It forwards
 * pause, resume and destroy to the WebView, so the player follows the activity's lifecycle.
 */
package pt.aldalor.ecc2019.social_networks.youtube

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Plays the video of extra "videoId" in the YouTube embed page, on the whole screen.
 */
class YoutubeDetailActivity : Activity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webChromeClient = WebChromeClient()
        setContentView(webView)
        webView.loadUrl("https://www.youtube.com/embed/" + intent.getStringExtra("videoId") + "?autoplay=1")
    }

    override fun onPause() {
        // The WebView is paused before the activity pauses, so playback and timers stop while the
        // screen is hidden.
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
