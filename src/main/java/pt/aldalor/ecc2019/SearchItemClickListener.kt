/*
 * Handles a tap on a search suggestion. It looks up the chosen item in the SearchAdapter by
 * position, closes the search bar the same way the close button does, and opens the detail
 * fragment for that item in MainActivity.
 */
package pt.aldalor.ecc2019

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.ecc2019.main_menu.SearchAdapter

class SearchItemClickListener(private val searchAdapter: SearchAdapter, private val searchBarLayout: LinearLayout, private val search : AutoCompleteTextView, private val current : Fragment, private val rootView: View) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = searchAdapter.getSelectedItem(position)
        val bundle = Bundle()
        // Info and calendar items get their own id keys, and any other item is treated as a route.
        if(item is InfoItem)
            bundle.putInt("InfoId", item.id)
        else if(item is CalendarItem)
            bundle.putInt("CalendarId", item.id)
        else
            bundle.putInt("RouteId", item.id)
        //close the search bar and launch detailView for the selected item
        searchBarLayout.visibility = View.GONE
        search.setText("")
        Utils.hideKeyboardFrom(current.activity!!, rootView)
        // The cast to MainActivity throws if the fragment is hosted by any other activity, and so
        // does the !! if it has been detached.
        Utils.startDetailFragment(current.activity!! as MainActivity, item, "")
    }
}
