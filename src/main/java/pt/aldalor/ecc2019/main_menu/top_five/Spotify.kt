/*
 * Shows a web page, whose address is read from the app preferences, in the fragment's container,
 * or a no-content layout when the device is offline or the page reports a load error. newInstance
 * hands in a pager listener, which is passed on to the web view. The webView field is the shared
 * state: onViewCreated destroys any earlier instance before building a new one, the error handler
 * destroys and clears it, and onPause, onResume and onDestroy act on it only while it is non-null.
 */
package pt.aldalor.ecc2019.main_menu.top_five

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.main_menu.requireView
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019._libraries.TouchyWebView

class Spotify : Fragment() {
    /**
     * Set only through newInstance, since setListener is private; a Spotify made with the
     * no-argument constructor, as the framework does when it recreates fragments, keeps null and
     * passes null to the web view.
     */
    private var viewPagerListener: TouchyWebView.ViewPagerListener? = null
    /**
     * Null whenever no page is live: while offline, after a load error, or after onDestroy.
     */
    var webView: TouchyWebView? = null

    companion object {
        fun newInstance(viewPagerListener: TouchyWebView.ViewPagerListener): Fragment {
            val spotify = Spotify()
            spotify.setListener(viewPagerListener)

            return spotify
        }
    }

    private fun setListener(viewPagerListener: TouchyWebView.ViewPagerListener) {
        this.viewPagerListener = viewPagerListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // the web view of this fragment's earlier view is destroyed before rebuilding the content
        val webview = webView
        if (webview != null) {
            webview.destroy()
            webView = null
        }

        // Clearing first keeps the no-content layout or the web view as the container's only child
        // when the view is rebuilt.
        requireView().findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        // Throws if the fragment is not attached to an activity.
        val activity = activity!!

        // When offline no web view is created, so webView stays null and the lifecycle hooks
        // below skip it.
        if (!Utils.isOnline(activity)) {
            val linearLayout = layoutInflater.inflate(R.layout.layout_no_content_available, null)

            Utils.setContentWithLeftSpace(activity, linearLayout)

            val linearParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            linearLayout.layoutParams = linearParams
            requireView().findViewById<LinearLayout>(R.id.child_container).addView(linearLayout)
        } else {
            // Defaults to null; onPageFinished dismisses the dialog only when a link was found.
            val spotifyLink = App.instance.preferences.getString("PARAMS_SPOTIFYLINK", null)

            // Cancellable with the back key but not by touching outside it.
            val progressDialog = ProgressDialog(activity)
            progressDialog.isIndeterminate = true
            progressDialog.setCancelable(true)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setContentView(R.layout.wait)


            // Inflated without a parent, so its layout params are set by hand below.
            webView = layoutInflater.inflate(R.layout.layout_webview, null) as TouchyWebView

            val linearParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)

            Utils.setContentWithLeftSpace(activity, webView!!)

            webView!!.setListener(viewPagerListener)
            webView!!.layoutParams = linearParams
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.webChromeClient = WebChromeClient()
            webView!!.webViewClient = WebViewClient()
            webView!!.isVerticalScrollBarEnabled = true
            webView!!.settings.loadWithOverviewMode = true
            webView!!.settings.useWideViewPort = true

            // Replaces the plain client set just above; the newer onReceivedError overload also
            // fires for subresource failures, so one failed request swaps out the whole page.
            webView!!.webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Nothing to swap once this fragment's view is gone.
                    if (this@Spotify.view == null) return
                    if (progressDialog.isShowing)
                        progressDialog.dismiss()

                    // The failed web view is the one released here.
                    view.destroy()
                    // Clearing the field makes the lifecycle hooks skip the destroyed view.
                    webView = null

                    requireView().findViewById<LinearLayout>(R.id.child_container).removeAllViews()

                    val linearLayout = layoutInflater.inflate(R.layout.layout_no_content_available, null)

                    Utils.setContentWithLeftSpace(this@Spotify.activity!!, linearLayout)

                    val linearParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    linearLayout.layoutParams = linearParams
                    requireView().findViewById<LinearLayout>(R.id.child_container).addView(linearLayout)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    if (spotifyLink != null && progressDialog.isShowing)
                        progressDialog.dismiss()
                }
            }

            webView!!.loadUrl(spotifyLink)

            // Added only after the client, settings and load request are in place.
            requireView().findViewById<LinearLayout>(R.id.child_container).addView(webView)
        }

    }

    override fun onPause() {
        if (webView != null) {
            // pauseTimers acts on every WebView in the process, not only this one.
            webView!!.onPause()
            webView!!.pauseTimers()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (webView != null) {
            // Resumes in the reverse order of onPause: timers first, then the view.
            webView!!.resumeTimers()
            webView!!.onResume()
        }

    }

    override fun onDestroy() {
        if (webView != null) {
            webView!!.destroy()
            webView = null
        }

        super.onDestroy()
    }
}
