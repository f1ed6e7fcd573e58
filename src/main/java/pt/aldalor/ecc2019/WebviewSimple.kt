package pt.aldalor.ecc2019

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The page of argument "URL" under a nav bar titled with argument "INFO_THEME". MainActivity also
 * forwards its onResume, onPause and onDestroy here.
 */
class WebviewSimple : Fragment() {
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.webview_simple, container, false)
        Utils.navigationBar(root, arguments!!.getString("INFO_THEME")!!, activity!!)
        webView = root.findViewById(R.id.webview)
        webView!!.settings.javaScriptEnabled = true
        // Links and redirects stay in this view instead of opening the browser.
        webView!!.webViewClient = WebViewClient()
        webView!!.loadUrl(arguments!!.getString("URL"))
        return root
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }
}
