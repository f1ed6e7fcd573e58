package pt.aldalor.ecc2019._libraries

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * A ViewPager as tall as its current page: the page set with [measureCurrentView] is measured at
 * the pager's width with an unbounded height, and the pager takes that height.
 */
class MagicViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var currentView: View? = null

    fun measureCurrentView(view: View?) {
        currentView = view
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        val view = currentView
        if (view != null) {
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (view.measuredHeight > 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(view.measuredHeight, MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
