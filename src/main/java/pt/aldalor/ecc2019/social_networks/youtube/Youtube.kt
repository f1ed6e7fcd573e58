/*
 * Lists a channel's or playlist's videos and grows the list page by page. onViewCreated seeds the
 * videos list and token from the arguments once per fragment instance, adds the see-more footer
 * only while a token remains, and binds an adapter directly over that same list. A footer tap runs
 * nextPage, which starts a FetchVideos for the next token. postExecuteMethod appends the answer,
 * stores the new token, drops the footer on the last page and refreshes the adapter. The loading
 * flag ties the two together, so only one page request runs at a time.
 */
package pt.aldalor.ecc2019.social_networks.youtube

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import java.util.ArrayList

/**
 * A channel's or playlist's videos, as FetchVideos answered them (arguments VIDEOS, INFO_THEME,
 * IS_CHANNEL and, while there is a next page, NEXT_PAGE_TOKEN). The "see more" row at the end
 * loads the next page; a tap on a video plays it in YoutubeDetailActivity.
 */
class Youtube : Fragment(), IYoutube {
    private lateinit var videos: ArrayList<VideoItem>
    private var nextPageToken: String? = null
    private var loading = false
    private var adapter: ArrayAdapter<VideoItem>? = null
    private var seeMoreRow: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.social_youtube, container, false)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments!!
        Utils.navigationBar(view, arguments.getString("INFO_THEME") ?: getString(R.string.youtube), requireActivity())

        // A view created again keeps the pages loaded so far.
        if (!::videos.isInitialized) {
            // The arguments' list is copied into a new ArrayList, so appending pages never changes
            // the list kept in the arguments Bundle.
            videos = ArrayList(arguments.getSerializable("VIDEOS") as? ArrayList<VideoItem> ?: ArrayList())
            nextPageToken = arguments.getString("NEXT_PAGE_TOKEN")
        }

        val list = view.findViewById<ListView>(R.id.videos)
        if (nextPageToken != null) {
            seeMoreRow = layoutInflater.inflate(R.layout.layout_see_more, list, false).apply {
                setOnClickListener { nextPage() }
                // The footer is not selectable, so the list's item click never fires for it and
                // clicked positions map straight onto videos; the row's own click listener handles
                // taps on it.
                list.addFooterView(this, null, false)
            }
        }
        list.emptyView = view.findViewById(R.id.empty)
        // The adapter is built over the same videos list that postExecuteMethod appends to, so
        // notifyDataSetChanged is enough to show a new page. Resource 0 is unused because getView
        // inflates row_youtube itself.
        adapter = object : ArrayAdapter<VideoItem>(view.context, 0, videos) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: layoutInflater.inflate(R.layout.row_youtube, parent, false)
                val item = videos[position]
                Glide.with(this@Youtube)
                    .load(item.thumbnail)
                    .apply(RequestOptions().placeholder(R.drawable.image_not_found).centerCrop())
                    .into(row.findViewById<ImageView>(R.id.thumbnail))
                row.findViewById<TextView>(R.id.title).text = item.name
                row.findViewById<TextView>(R.id.subtitle).text = item.description
                row.findViewById<TextView>(R.id.date).text = item.date
                return row
            }
        }
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(activity, YoutubeDetailActivity::class.java).putExtra("videoId", videos[position].idVideo))
        }
    }

    private fun nextPage() {
        if (loading)
            return
        if (!Utils.isOnline(requireActivity())) {
            Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
            return
        }
        loading = true
        val isChannel = arguments!!.getBoolean("IS_CHANNEL")
        // The id comes from the stored settings, not the arguments. With IS_CHANNEL true it is the
        // channel id and FetchVideos uses search; otherwise it is the playlist id.
        val id = App.instance.preferences.getString(if (isChannel) "PARAMS_YOUTUBECHANNELID" else "PARAMS_YOUTUBEPLAYLISTID", "")
        FetchVideos(this, activity, id, isChannel, FetchVideos.DEFAULT_MAX_RESULTS, nextPageToken).execute()
    }

    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        loading = false
        // A failed page (nothing, no token) keeps the row, to try again.
        if (videos.isEmpty() && nextPageToken == null)
            return
        this.videos.addAll(videos)
        this.nextPageToken = nextPageToken
        // When the view is gone the data is still kept, so a recreated view shows it; with no
        // token left, onViewCreated then adds no footer.
        val list = view?.findViewById<ListView>(R.id.videos) ?: return
        if (nextPageToken == null)
            list.removeFooterView(seeMoreRow)
        adapter?.notifyDataSetChanged()
    }
}
