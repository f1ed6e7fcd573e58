package pt.aldalor.ecc2019._libraries

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View

/**
 * A SwipeRefreshLayout whose scrolling content need not be its direct child: the pull only starts
 * when the view given to [setMyScrollableView] is scrolled to its top.
 */
class SwipeRefreshCustom @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        SwipeRefreshLayout(context, attrs) {

    private var myScrollableView: View? = null

    fun setMyScrollableView(view: View?) {
        myScrollableView = view
    }

    override fun canChildScrollUp(): Boolean {
        val view = myScrollableView ?: return super.canChildScrollUp()
        return view.canScrollVertically(-1)
    }
}
