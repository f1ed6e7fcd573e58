/*
 * Shows a pull-to-refresh grid of images for the info items of one category, which arrives in the
 * fragment arguments under "INFO_THEME". onCreateView loads that category's items from the local
 * database into itemsAdaptor. The inner adapter reads this list for its count and cells, and the
 * click listener reads it to open a full-screen image. A swipe checks connectivity. update then
 * asks the back office for a token and may show an update dialog, and performUpdates fetches the
 * category's infos and reloads the list from the database when the response is null. Each async
 * callback does nothing once the fragment is no longer added.
 */
package pt.aldalor.ecc2019.photos.gallery

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.FullScreenImage
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom

class ImageGrid : Fragment(){

    protected lateinit var gridView: GridView
    private var activity : Activity? = null
    private lateinit var swipe: SwipeRefreshCustom
    private lateinit var adapter: ImageAdapter

    /**
     * Only ever replaced whole, never mutated. The inner adapter reads this field live, so
     * reassigning it and calling notifyDataSetChanged is enough to refresh the grid.
     */
    private var itemsAdaptor: List<InfoItem> = ArrayList()

    private var theme: String? = null

    private var progress: ProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.photos_gallery, container, false)
        activity = getActivity()
        val bundle = arguments
        // Arguments must be set. Null arguments throw here, and a missing "INFO_THEME" key throws
        // on the theme!! below.
        theme = bundle!!.getString("INFO_THEME")
        Utils.navigationBar(root, theme!!, activity!!)

        gridView = root.findViewById(R.id.gridview)

        // The grid swaps to this view whenever the adapter count is zero, for example when the
        // category has no items.
        gridView.emptyView = root.findViewById(R.id.no_content_available)

        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position indexes the same list the adapter counts. Items with no image, or whose
                // first image has no sourceLink, ignore the tap.
                val image = App.instance.database.lookupFirstImageFor(itemsAdaptor[position])
                if (image?.sourceLink != null) {
                    val intent = Intent(getActivity(), FullScreenImage::class.java)
                    intent.putExtra("ImagePath", image.sourceLink)
                    startActivity(intent)
                }
            }
        }
        // Loads items whose category equals theme, with no row limit, sorted by orderValue.
        itemsAdaptor = App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)

        adapter = ImageAdapter()
        gridView.setAdapter(adapter)

        swipe = root.findViewById<View>(R.id.swipe_container) as SwipeRefreshCustom
        swipe.setMyScrollableView(root.findViewById<View>(R.id.gridview))
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // When offline, the spinner is stopped here because no back-office callback will
                // run to clear it.
                if (Utils.isOnline(activity!!)) {
                    update()
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipe.setRefreshing(false)
                }
            }
        })
        return root
    }

    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The response can arrive after the fragment is detached, when activity and view
                // would be null and the !! calls would throw.
                if (this@ImageGrid.isAdded) {
                    // An Int response goes to showUpdateDialog. If that returns true, the spinner
                    // stops and performUpdates runs only from the dialog's button callback. If it
                    // returns false, or the response is not an Int, updates run at once.
                    if (response is Int) {
                        if (Utils.showUpdateDialog(response,
                                        activity!!,
                                        { _, _ -> performUpdates() },
                                        view!!.findViewById<View>(R.id.update_available) as TextView)) {
                            swipe.setRefreshing(false)
                        } else {
                            performUpdates()
                        }
                    } else {
                        performUpdates()
                    }
                }
            }
        })
    }

    inner class ImageAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return itemsAdaptor.size
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptor[position]
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position, so ids are not stable across reloads.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Recycled cells keep their inflated layout, and only the image is refilled for the
            // new position.
            if (convertView == null) {
                convertView = activity!!.layoutInflater.inflate(R.layout.photos_gallery_item, parent, false)
            }
            val image = convertView!!.findViewById<View>(R.id.itemgallery) as ImageView
            Utils.fillImageView(this@ImageGrid, image, this.getItem(position), false, false, false)

            return convertView

        }
    }

    internal fun performUpdates() {
        val listenerInfo = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (this@ImageGrid.isAdded) {
                    // The spinner stops on any response. The list is reloaded only when the
                    // response is null; any other value leaves the grid as it was.
                    swipe.setRefreshing(false)
                    if (response == null) {
                        itemsAdaptor = App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
        // Requests the first page of BackOffice.RECORDS records for this theme.
        App.instance.backOffice.getInfos(listenerInfo, theme!!, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }
}
