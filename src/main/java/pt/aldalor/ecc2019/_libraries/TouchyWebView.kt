package pt.aldalor.ecc2019._libraries

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * A WebView that keeps the gestures started on it: while a finger is down, no parent (the home
 * pager, a pull-to-refresh) may take the touch stream, so the page scrolls instead of the pager.
 */
class TouchyWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    /** The pager hosting the web view; no member of it is called. */
    interface ViewPagerListener

    private var listener: ViewPagerListener? = null

    fun setListener(listener: ViewPagerListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.onTouchEvent(event)
    }
}
