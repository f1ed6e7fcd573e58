/*
 * Shows the stored info items of one category (the "INFO_THEME" argument) as rows, each with an
 * optional title, a web view body and an image slider. onCreateView reads the theme, sets the top
 * bar label, loads the matching items from the local database and attaches an OrderAdapter.
 * Pull-to-refresh checks connectivity, asks the back office for a token, may offer an app update,
 * and otherwise calls performUpdates. performUpdates requests the theme's infos and reloads the
 * adapter from the database. onActivityCreated relies on onCreateView having run first, because it
 * reads the swipe field assigned there.
 */
package pt.aldalor.ecc2019.lists.small_rows_list

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.FullScreenImage
import pt.aldalor.ecc2019.MAX_DOTS_SLIDER
import pt.aldalor.ecc2019.MAX_VISIBILITY_TOP_BAR
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom
import pt.aldalor.ecc2019.main_menu.ABOUTECC_THEME
import pt.aldalor.ecc2019.main_menu.CONTACTSEC_THEME
import pt.aldalor.ecc2019.main_menu.INFOS_THEME
import pt.aldalor.ecc2019.main_menu.MOSCOW_THEME
import pt.aldalor.ecc2019.main_menu.ROLLOFHONOUR_THEME
import pt.aldalor.ecc2019.main_menu.TEAMS_THEME
import pt.aldalor.ecc2019.main_menu.TOURNAMENTSFINALRANKING_THEME
import pt.aldalor.ecc2019.main_menu.TROPHYWINNERS_THEME
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.Tricks.ViewPagerEx

class DetailedList : ListFragment() {

    /**
     * Category key used three ways: as the database filter, as the back-office request argument
     * and as the fallback top bar title.
     */
    private var theme: String? = null
    /**
     * Result of the latest database query; replaced on every completed refresh.
     */
    private var items: List<*>? = null
    /**
     * Assigned only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var swipe: SwipeRefreshCustom
    private var mainActivity: MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container no view is built and nothing below runs, so swipe stays unassigned.
        container ?: return null
        val rootView = inflater.inflate(R.layout.listview_default, container, false)
        // Throws ClassCastException if the hosting activity is not a MainActivity.
        mainActivity = activity as MainActivity
        swipe = rootView.findViewById(R.id.swipe_container)
        // Throws if the fragment was created without arguments; a missing key leaves theme null,
        // which then fails at the theme!! in the else branch.
        theme = arguments!!.getString("INFO_THEME")
        // Known themes get a localized bar label; any other theme string is shown as it is.
        when (theme) {
            MOSCOW_THEME -> Utils.navigationBar(rootView, this.getString(R.string.city_label), mainActivity!!, MAX_VISIBILITY_TOP_BAR)
            INFOS_THEME -> Utils.navigationBar(rootView, this.getString(R.string.about_label), mainActivity!!, MAX_VISIBILITY_TOP_BAR)
            ABOUTECC_THEME -> Utils.navigationBar(rootView, this.getString(R.string.about_label), mainActivity!!, MAX_VISIBILITY_TOP_BAR)
            CONTACTSEC_THEME -> Utils.navigationBar(rootView, this.getString(R.string.contacts_label), mainActivity!!, MAX_VISIBILITY_TOP_BAR)
            ROLLOFHONOUR_THEME -> Utils.navigationBar(rootView, this.getString(R.string.roll_honour_label), mainActivity!!, MAX_VISIBILITY_TOP_BAR)
            TROPHYWINNERS_THEME -> Utils.navigationBar(rootView, this.getString(R.string.trophy_label), mainActivity!!, MAX_VISIBILITY_TOP_BAR)
            TEAMS_THEME -> Utils.navigationBar(rootView, this.getString(R.string.team_label), mainActivity!!, MAX_VISIBILITY_TOP_BAR)
            TOURNAMENTSFINALRANKING_THEME -> Utils.navigationBar(rootView, this.getString(R.string.tournaments_label), mainActivity!!, MAX_VISIBILITY_TOP_BAR)
            else -> Utils.navigationBar(rootView, theme!!, mainActivity!!, MAX_VISIBILITY_TOP_BAR)
        }

        val manager = App.getInstance().database
        // Fetches every item whose "category" column equals the theme, with no row limit, ordered
        // by "orderValue".
        items = manager.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)
        listAdapter = OrderAdapter(mainActivity!!, items!!)

        // Refresh flow: offline shows a toast, online requests a token and then refreshes,
        // possibly after an update dialog.
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(mainActivity!!)) {
                    // The response may arrive after the fragment is detached, so it is handled
                    // only while isAdded holds; view and getString need an attached fragment.
                    App.getInstance().backOffice.getToken(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            if (isAdded) {
                                // Only an Int response is passed to the update check; any other
                                // response skips it.
                                if (response is Int) {
                                    // Offers the app update first; the content is refreshed only if no dialog was shown
                                    if (!Utils.showUpdateDialog(response, mainActivity!!, { _: DialogInterface, _: Int -> performUpdates() }, view!!.findViewById<TextView>(R.id.update_available))) {
                                        performUpdates()
                                    } else {
                                        // A dialog is showing, so the spinner is stopped here and
                                        // the dialog's button callback runs performUpdates
                                        // instead.
                                        swipe.isRefreshing = false
                                    }
                                } else {
                                    // No version number to compare, so the content is refreshed
                                    // directly.
                                    performUpdates()
                                }
                            }
                        }

                    })
                } else {
                    Toast.makeText(mainActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    // Without this the spinner would keep turning, since no request is made.
                    swipe.isRefreshing = false
                }
            }
        })

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Use 'getListView' from ListFragment to get handle to ListView
        if (swipe.isEnabled) {
            // Only done when refreshing is enabled, and only once the ListView exists, which is
            // why it happens here rather than in onCreateView.
            swipe.setMyScrollableView(listView)
        }
    }

    /**
     *
     * ADAPTER.
     */
    inner class OrderAdapter internal constructor(private val context: Context, itemsAdaptor: List<*>) : BaseAdapter() {

        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            // A null list is treated as empty.
            return if (items != null) items!!.size else 0
        }

        override fun getItem(i: Int): Any? {
            // No bounds check; the ListView only asks for positions below getCount.
            return items!![i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Swaps in a new list and notifies the ListView so visible rows are rebound.
         */
        fun setData(itemsAdaptor: List<*>) {
            items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
            var rootView = view
            // Recycled rows are reused; a layout is inflated only when the ListView has none to
            // offer.
            if (rootView == null) {
                val mInflater = LayoutInflater.from(context)
                rootView = mInflater.inflate(R.layout.detailed_list_item, viewGroup, false)
            }
            // Assumes every element of the list is an InfoItem; anything else throws
            // ClassCastException.
            val item = getItem(position) as InfoItem
            configImageSlider(rootView!!, item)
            val web = rootView.findViewById<WebView>(R.id.web)
            Utils.setWebview(web, item)
            val title = rootView.findViewById<TextView>(R.id.title)
            // Visibility is set in both branches because a recycled row may still hold the
            // previous item's state.
            if (item.isShowTitle){
                title.text = item.title
                title.visibility = View.VISIBLE
            } else title.visibility = View.GONE

            return rootView
        }

        /**
         * Fills the image slider with the images of the given item.
         */
        private fun configImageSlider(rootView: View, item: InfoItem) {
            val slider: SliderLayout = rootView.findViewById(R.id.image_slider)
            // Clears the slides, dots, swiping and page counter a recycled row still holds from
            // its previous item.
            slider.removeAllSliders()
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible)
            slider.enableInteractions()
            rootView.findViewById<View>(R.id.customPageIndicator).visibility = View.GONE

            val gradient = slider.findViewById<View>(R.id.gradient)
            gradient.visibility = View.GONE

            // Auto-cycling is stopped on every bind, so slides change only when the user swipes.
            Utils.resizeSliderPageIndicators(slider)
            slider.stopAutoCycle()
            try {
                // A SQLException is printed and swallowed, leaving the slider empty and the
                // parent's visibility as the recycled row had it.
                val images = App.getInstance().database.lookupImagesFor(item)
                if (images.size > 0) {
                    val image_slider_parent = rootView.findViewById<View>(R.id.image_slider_parent)
                    image_slider_parent.visibility = View.VISIBLE
                    for (image in images) {
                        val textSliderView = Utils.newSlider(mainActivity!!, image, true)
                        val fullscreen_bt = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                        // With several images each slide opens the full-screen view on tap and the
                        // button is disabled; with one image the button does it instead.
                        if (images.size > 1){
                            fullscreen_bt.isClickable = false
                            // Nothing happens for an image without a sourceLink; otherwise
                            // FullScreenImage is started with its path as "ImagePath".
                            textSliderView.setOnSliderClickListener { if (image.sourceLink != null) {
                                val openedIntent = Intent(activity, FullScreenImage::class.java)
                                openedIntent.putExtra("ImagePath", image.sourceLink)
                                startActivity(openedIntent)
                            } }
                        } else {
                            fullscreen_bt.isClickable = true
                            fullscreen_bt.setOnClickListener {
                                if (image.sourceLink != null) {
                                    val openedIntent = Intent(activity, FullScreenImage::class.java)
                                    openedIntent.putExtra("ImagePath", image.sourceLink)
                                    startActivity(openedIntent)
                                }
                            }
                        }
                        slider.addSlider(textSliderView)
                    }
                    // One image hides the dots and disables swiping; between two and
                    // MAX_DOTS_SLIDER images the dots stay visible as set above; more than that
                    // replaces the dots with a text counter.
                    if (images.size == 1) {
                        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        slider.disableInteractions()
                    } else if (images.size > MAX_DOTS_SLIDER) {
                        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        val text = rootView.findViewById<TextView>(R.id.customPageIndicator)
                        text.visibility = View.VISIBLE
                        // The counter starts on the first slide, e.g. "1/12" for twelve images.
                        text.text = "1/" + slider.sliderCount
                        slider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                            override fun onPageSelected(position: Int) {
                                // Positions are zero-based, so selecting position 4 of twelve
                                // shows "5/12".
                                text.text = Integer.toString(position + 1) + "/" + slider.sliderCount
                            }

                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                            override fun onPageScrollStateChanged(state: Int) {}
                        })
                    }
                } else {
                    val image_slider_parent = rootView.findViewById<View>(R.id.image_slider_parent)
                    // Items without images collapse the whole slider area.
                    image_slider_parent.visibility = View.GONE
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

    }

    fun performUpdates () {
        // Requests the first page of the theme's infos, of size BackOffice.RECORDS; whatever the
        // response, the list is then rebuilt from the database.
        App.getInstance().backOffice.getInfos(object :Listener<Any>{
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    // Stopped before the query so the spinner ends even if the reload throws.
                    swipe.isRefreshing = false
                    items = App.getInstance().database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)
                    // Normally the adapter from onCreateView is reused; a new one is made only if
                    // none is attached.
                    if (listAdapter != null) {
                        (listAdapter as OrderAdapter).setData(items!!)
                    } else {
                        listAdapter = OrderAdapter(mainActivity!!, items!!)
                    }
                }
            }
        },theme!!,BackOffice.FIRST_PAGE,BackOffice.RECORDS)
    }
}
