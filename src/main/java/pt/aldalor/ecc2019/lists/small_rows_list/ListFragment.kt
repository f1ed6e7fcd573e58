/*
 * Shows a list of Item rows in a support-library list fragment, picking a highlights row style or
 * a general row style by the theme string, and opens a detail screen or an external link when a
 * row is tapped. The companion factories set the theme, items and header strings before the
 * fragment is shown. onCreateView restores those values from the saved bundle, picks the adapter
 * and, for one theme, wires a search box. onActivityCreated then sets the dividers per theme. The
 * general adapter filters rows by title, ignoring case and accents, through a nested Filter that
 * swaps the list the adapter reads from, so clicks resolve positions against whatever is currently
 * shown.
 */
package pt.aldalor.ecc2019.lists.small_rows_list

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.ecc2019.BuildConfig
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.calendar.CalendarDetailFragment
import pt.aldalor.ecc2019.main_menu.CAPTAINS_THEME
import pt.aldalor.ecc2019.main_menu.DOWNLOADS_THEME
import pt.aldalor.ecc2019.main_menu.HOTELS_THEME
import pt.aldalor.ecc2019.main_menu.NEWSEC_THEME
import pt.aldalor.ecc2019.main_menu.NEWS_THEME
import pt.aldalor.ecc2019.main_menu.PARTICIPATIONPOINTS_THEME
import pt.aldalor.ecc2019.main_menu.PARTIES_THEME

/**
 * The fragment keeps its state in plain fields rather than arguments, so onSaveInstanceState and
 * the savedInstanceState branch of onCreateView must stay in step: every key written there is read
 * back under the same name.
 */
@Suppress("CAST_NEVER_SUCCEEDS")
class ListFragment : android.support.v4.app.ListFragment() {

    var subcategory: String? = null
        private set
    /**
     * Star-projected because it arrives as a generic ArrayList, but every adapter casts each
     * element to Item and saving casts the list to Parcelable elements, so entries must be both.
     */
    private var items: List<*>? = null
    private var theme: String? = null
    private var currentCategory: String? = null
    private var currentImageCategory: String? = null
    /**
     * Non-null only when the search box was built, and onListItemClick uses that as its signal to
     * hide the soft keyboard.
     */
    private var editText: EditText? = null
    /**
     * Cached in onCreateView and later used both to build the adapters and to run the
     * detail-fragment transaction.
     */
    private var activity: MainActivity? = null


    /**
     * Protected setters like this one are called only from the companion factories, before the
     * fragment is attached.
     */
    protected fun setSubCategory(subcategory: String?) {
        this.subcategory = subcategory
    }

    protected fun setArrayItemInfo(itemInfo: ArrayList<*>?) {
        this.items = itemInfo
    }

    protected fun setTheme(theme: String) {
        this.theme = theme
    }

    /**
     * Both header strings are stored, saved and restored with the other state.
     */
    protected fun setListViewHeader(currentCategory: String?, currentImageCategory: String?) {
        this.currentCategory = currentCategory
        this.currentImageCategory = currentImageCategory
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The cast needs items to be an ArrayList of Parcelable elements; the factories pass an
        // ArrayList and restoring yields one, and a null list is written as null.
        outState.putParcelableArrayList("ITEMS", items as ArrayList<out Parcelable>?)
        outState.putString("THEME", theme)
        outState.putString("CURRENT_CATEGORY", currentCategory)
        outState.putString("CURRENT_IMAGE_CATEGORY", currentImageCategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent container there is nowhere to show the list, so no view is created at
        // all.
        if(container ==  null){
            return null
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.listview, container, false)
        activity = (getActivity() as MainActivity)

        // A fragment rebuilt from saved state gets its items, theme and header strings back.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList<Parcelable>("ITEMS")
            theme =  savedInstanceState.getString("THEME")
            currentCategory = savedInstanceState.getString("CURRENT_CATEGORY")
            currentImageCategory = savedInstanceState.getString("CURRENT_IMAGE_CATEGORY")
        }


        // Falls back to an empty list so the non-null assertions below hold; a factory call with
        // null items logs a size of 0 and shows no rows.
        if (items == null) {
            items = ArrayList<Item>()
        }
        Log.d("LISTA", "SIze: " + items!!.size)

        var adapter: ListAdapter? = null
        // With a null theme no adapter is installed, so the list stays empty.
        if (theme != null) {
            // The comparison is against a localized string resource, so the highlights layout
            // follows the app's language; any other theme gets the general adapter.
            if (theme == getString(R.string.highlights_label))
                adapter = HighlightsAdapter(activity!!, items!!)
            else
                adapter = OrderAdapter(activity!!, items!!)
            setListAdapter(adapter)
        }

        val searchLayout = view.findViewById(R.id.search_layout) as LinearLayout
        // The search box appears only when the build flag is on and the theme is exactly
        // "Contactos"; in every other case the layout is collapsed.
        if (BuildConfig.SEARCH_LISTVIEW_ACTIVE && theme == "Contactos") {
            searchLayout.visibility = View.VISIBLE
            editText = view.findViewById(R.id.inputSearch) as EditText
            editText!!.addTextChangedListener(object : TextWatcher {
                // Each edit reruns the filter; android.widget.Filter does performFiltering on a
                // worker thread and delivers publishResults on the UI thread.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // When user changed the Text
                    // This cast relies on the adapter being an OrderAdapter, which is set for
                    // every theme except the highlights label.
                    (listView.adapter as OrderAdapter).filter.filter(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable) {

                }
            })
        } else {
            searchLayout.visibility = View.GONE
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // "Classificação" keeps the default divider at 5 dp, "Oradores" uses 5 dp of transparent
        // spacing, the highlights theme keeps the layout's divider untouched, and every other
        // theme gets no divider.
        if (theme == "Classificação") {
            listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme == "Oradores") {
            listView.divider = ColorDrawable(Color.TRANSPARENT)
            listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme != getString(R.string.highlights_label)) {
            listView.dividerHeight = 0
        }
        listView.isScrollContainer = false
        super.onActivityCreated(savedInstanceState)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // The keyboard is hidden before navigating so it does not stay over the next screen.
        if (editText != null) {
            val inputManager = (getActivity()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            inputManager.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }

        val bundle = Bundle()
        // The item is read from the installed adapter, so with an active search, position 0 is the
        // first filtered match rather than the first item overall.
        var item : Item = listView.adapter.getItem(position) as Item
        // The detail screen gets the item's own id, not the row position that getItemId returns.
        bundle.putInt("id", item.id)
        bundle.putString("theme", this.theme)

        val detailFragment: DetailFragment
        // For these three themes a tap only opens the item's link and never pushes a detail
        // screen; an item without a link does nothing.
        if (theme.equals(CAPTAINS_THEME) || theme.equals(DOWNLOADS_THEME) || theme.equals(PARTICIPATIONPOINTS_THEME)) {
            if (item.link != null) {
                try {
                    var link = item.link!!
                    if (!link.startsWith("http://") && !link.startsWith("https://"))
                        link = "http://" + link
                    val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    startActivity(urlIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return
        } else {
            // Calendar items get the calendar detail screen and every other item the info detail
            // screen; both are held as DetailFragment.
            if (item is CalendarItem)
                detailFragment = CalendarDetailFragment()
            else
                detailFragment = InfoDetailFragment()

            detailFragment.arguments = bundle
        }

        // The chosen detail fragment, with its id and theme arguments, is handed to the hosting
        // MainActivity to display.
        activity!!.performTransaction(detailFragment)
    }


    companion object {

        /**
         * Short form for lists with no subcategory or header: those three values are set to null.
         */
        fun newInstance(itemInfo: ArrayList<*>, theme: String): ListFragment {
            val fragment = ListFragment()
            fragment.setTheme(theme)
            fragment.setArrayItemInfo(itemInfo)
            fragment.setSubCategory(null)
            fragment.setListViewHeader(null, null)
            return fragment
        }

        /**
         * Items may be null here; onCreateView then substitutes an empty list.
         */
        fun newInstance(itemInfo: ArrayList<*>?, theme: String, subcategory: String?,currentCategory: String?,currentImageCategory: String?): ListFragment {
            val fragment = ListFragment()
            fragment.setTheme(theme)
            fragment.setArrayItemInfo(itemInfo)
            fragment.setSubCategory(subcategory)
            fragment.setListViewHeader(currentCategory, currentImageCategory)
            return fragment
        }

    }


    /**
     * Inner so getView can read the fragment's theme; it keeps the full list in itemsAdaptor and
     * the currently shown subset in itemsAdaptorFiltered, and filtering always starts from the
     * full list so a query can widen as well as narrow.
     */
    inner class OrderAdapter(private val context: Context, private val itemsAdaptor: List<*>) : BaseAdapter(), Filterable {

        private var itemsAdaptorFiltered: List<*>?

        private var directoryFilter: DirectoryFilter? = null

        /**
         * Starts unfiltered; reading filter creates the single DirectoryFilter up front through
         * getFilter.
         */
        init {
            itemsAdaptorFiltered = itemsAdaptor
            filter
        }

        /**
         * Count and lookup both use the filtered list, so positions are always relative to what is
         * on screen.
         */
        override fun getCount(): Int {
            return if (itemsAdaptorFiltered != null) {
                itemsAdaptorFiltered!!.size
            } else
                0
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) {
                itemsAdaptorFiltered!![position]
            } else
                null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Created once and reused, so every keystroke goes through the same filter instance.
         */
        override fun getFilter(): Filter {
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }
            return directoryFilter!!
        }

        /**
         * Recycled row views are reused when offered, and inflated only when none is available.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_item, parent, false)
            }

            val item = getItem(position) as Item

            // Hotel and party rows hide the whole date block, removing its space.
            if (theme.equals(HOTELS_THEME) || theme.equals(PARTIES_THEME)) {
                val date_parent = convertView!!.findViewById(R.id.date_parent) as LinearLayout
                date_parent.visibility = View.GONE
            }


            // The image fill may raise SQLException; it is logged and the row still gets its text.
            try {
                Utils.fillImageView(this@ListFragment, convertView!!.findViewById(R.id.image) as ImageView, item, false, false, false)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            val titleTextView = convertView!!.findViewById(R.id.title) as TextView
            titleTextView.text = item.title
            // News-style themes take their subtitle from the item's stored "Subtitle" option and
            // fall back to the item's HTML stripped to text, or an empty string when there is
            // none.
            if (theme == NEWS_THEME || theme == getString(R.string.moscow_label) || theme == NEWSEC_THEME) {
                val infoItem = item as InfoItem
                val options = infoItem.optionsStored
                val subTitle = Utils.getValueFrom(options, "Subtitle")
                if (subTitle == null || subTitle.length == 0)
                    (convertView.findViewById(R.id.subtitle) as TextView).text = if (infoItem.html != null) Utils.stripHtml(infoItem.html!!) else ""
                else {
                    (convertView.findViewById(R.id.subtitle) as TextView).text = subTitle
                    val subtitle = convertView.findViewById(R.id.subtitle) as TextView
                    subtitle.visibility = View.VISIBLE
                }
            } else {
                (convertView!!.findViewById(R.id.subtitle) as TextView).text = if (item.html != null) Utils.stripHtml(item.html!!) else ""
                val subTitle = convertView.findViewById(R.id.subtitle) as TextView
                subTitle.visibility = View.VISIBLE
            }
            // Link-only themes hide the date and likes with INVISIBLE, which keeps their space so
            // the row height matches the other rows.
            if (theme.equals(CAPTAINS_THEME) || theme.equals(DOWNLOADS_THEME) || theme.equals(PARTICIPATIONPOINTS_THEME)) {
                val date_parent = convertView!!.findViewById(R.id.date_parent) as LinearLayout
                date_parent.visibility = View.INVISIBLE
                val likes: TextView
                val likes_icon: ImageView
                likes = convertView.findViewById(R.id.likes) as TextView
                likes_icon = convertView.findViewById(R.id.likes_icon) as ImageView
                likes.visibility = View.INVISIBLE
                likes_icon.visibility = View.INVISIBLE

            } else {
                val dateTextView = convertView!!.findViewById(R.id.date) as TextView
                dateTextView.text = item.formatedDate
                // Only InfoItem rows have a like count to show.
                if (item is InfoItem) {
                    val likes = convertView.findViewById(R.id.likes) as TextView
                    likes.text = "" + item.likes
                }
            }

            return convertView
        }

        private inner class DirectoryFilter : Filter() {
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            /**
             * Both sides lose accents and case before the substring test, so "Conceição" matches
             * the query "CONCEI": they become "conceicao" and "concei".
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                val h = removeAccents(haystack).lowercase()
                val n = removeAccents(needle).lowercase()
                return h.contains(n)
            }

            /**
             * NFD splits an accented letter into its base letter plus combining marks, and the
             * pattern deletes those marks, leaving the base letters.
             */
            internal fun removeAccents(string: String): String {
                return ACCENTS_PATTERN.matcher(
                        Normalizer.normalize(string, Normalizer.Form.NFD)
                ).replaceAll("")
            }

            override fun performFiltering(c: CharSequence?): FilterResults {
                val results = FilterResults()
                // We implement here the filter logic
                val insensitiveCollator = Collator.getInstance()
                insensitiveCollator.strength = Collator.NO_DECOMPOSITION
                // An empty or null query shows the full original list again, which is how clearing
                // the search box restores every row.
                if (c == null || c.length <= 0) {
                    // No filter implemented we return all the list
                    results.values = itemsAdaptor
                    results.count = itemsAdaptor.size
                } else {
                    // We perform filtering operation
                    val filteredItems = ArrayList<Item>()
                    // Every title is asserted non-null here, so filtering assumes all items carry
                    // a title.
                    for (item in itemsAdaptor) {
                        val itemTitle = (item as Item).title
                        if (containsIgnoreCaseAndAccents(itemTitle!!, c.toString()))
                            filteredItems.add(item)
                    }

                    results.values = filteredItems
                    results.count = filteredItems.size
                }
                return results
            }

            /**
             * Swaps the shown list and notifies the ListView; the full list in itemsAdaptor is
             * left unchanged.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                itemsAdaptorFiltered = results.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Has no filter, so the shown list is fixed to what was passed in.
     */
    inner class HighlightsAdapter(private val context: Context, private val itemsAdaptor: List<*>) : BaseAdapter() {

        private val itemsAdaptorFiltered: List<*>?

        override fun getCount(): Int {
            return if (itemsAdaptorFiltered != null) {
                itemsAdaptorFiltered.size
            } else
                0
        }

        init {
            itemsAdaptorFiltered = itemsAdaptor
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) {
                itemsAdaptorFiltered[position]
            } else
                null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_highlight, parent, false)
            }

            val item = getItem(position) as Item
            try {
                Utils.fillImageView(this@ListFragment, convertView!!.findViewById(R.id.image) as ImageView, item, false, false, false)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            val titleTextView = convertView!!.findViewById(R.id.title) as TextView

            // InfoItem rows can hide their title through isShowTitle; other item types always show
            // one.
            if (item is InfoItem) {
                if (item.isShowTitle) {
                    titleTextView.text = item.getTitle()
                    titleTextView.visibility = View.VISIBLE
                } else
                    titleTextView.visibility = View.GONE
            } else {
                titleTextView.text = item.getTitle()
                titleTextView.visibility = View.VISIBLE
            }
            val dateTextView = convertView.findViewById(R.id.date) as TextView
            // getDimension returns pixels, so the size is applied as pixels to avoid scaling it a
            // second time.
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
            dateTextView.text = item.formatedDate
            return convertView
        }
    }



}
