/*
 * Closes the search bar by hiding its layout, clearing the query text and hiding the keyboard from
 * rootView. The !! on current.activity throws if the fragment is no longer attached.
 */
package pt.aldalor.ecc2019

import android.support.v4.app.Fragment
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

class SearchBarCloseClickListener(private val searchBarLayout: LinearLayout, private val search : AutoCompleteTextView, private val current : Fragment, private val rootView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        searchBarLayout.visibility = View.GONE
        search.setText("")
        Utils.hideKeyboardFrom(current.activity!!, rootView)
    }
}
