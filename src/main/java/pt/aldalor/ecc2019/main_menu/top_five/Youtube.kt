/*
 * Shows a short list of the channel's videos inside the main menu and a row that opens the full
 * video list. Once the view exists, a FetchVideos task is started with this fragment as its
 * IYoutube callback, and the rows are built later, when postExecuteMethod receives the list. Each
 * row opens YoutubeDetailActivity for its video. The see-more row runs a second fetch with its own
 * callback, packs the results into a Bundle and hands a social_networks Youtube fragment to
 * MainActivity.performTransaction.
 */
package pt.aldalor.ecc2019.main_menu.top_five

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.sql.SQLException
import java.util.ArrayList

import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.social_networks.youtube.FetchVideos
import pt.aldalor.ecc2019.social_networks.youtube.IYoutube
import pt.aldalor.ecc2019.social_networks.youtube.VideoItem
import pt.aldalor.ecc2019.social_networks.youtube.YoutubeDetailActivity

class Youtube : Fragment(), IYoutube {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The channel id comes from preferences, with an empty string if it was never stored. The
        // result comes back through postExecuteMethod on this fragment, not from execute().
        FetchVideos(
            this,
            activity,
            App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""),
            true,
            5
        ).execute()
    }

    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        // The fetch can finish after the fragment is detached, when view, activity and resources
        // are no longer usable, so the result is dropped.
        if (!isAdded) {
            return
        }

        // The old rows are cleared first, so a second callback replaces the list instead of adding
        // to it.
        this.view!!.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        if (videos.isEmpty()) {
            val view = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, view)
            view.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            this.view!!.findViewById<LinearLayout>(R.id.child_container).addView(view)

        } else {
            // One row per video, in the order the list gives.
            for (index in 0 until videos.size) {
                val view = layoutInflater.inflate(R.layout.row_youtube, null)
                val item = videos[index]

                try {
                    val options = RequestOptions()
                        .priority(Priority.HIGH)
                        .placeholder(R.drawable.image_not_found)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()

                    Glide.with(this)
                        .load(item.thumbnail)
                        .apply(options)
                        .into(view.findViewById<ImageView>(R.id.thumbnail))

                } catch (e: SQLException) {
                    e.printStackTrace()
                }

                view.findViewById<TextView>(R.id.title).text = item.name

                view.findViewById<TextView>(R.id.subtitle).text = item.description

                view.findViewById<TextView>(R.id.date).text = item.date

                // The listener captures this row's item, so each row opens its own video by
                // passing idVideo under the "videoId" extra.
                view.setOnClickListener {
                    activity!!.startActivity(
                        Intent(
                            activity, YoutubeDetailActivity::class.java
                        ).apply {
                            putExtra("videoId", item.idVideo)
                        }
                    )
                }

                this.view!!.findViewById<LinearLayout>(R.id.child_container).addView(view)
            }

            //////// See more row ////////
            val seeMoreRow = layoutInflater.inflate(R.layout.layout_see_more, null)

            // The see-more row is added only when there is at least one video, and always after
            // the last one.
            seeMoreRow.findViewById<TextView>(R.id.see_more_textview).text = getString(R.string.see_more_male)

            seeMoreRow.setOnClickListener {
                // The second fetch is only started when Utils.isOnline reports a connection;
                // otherwise the user just gets a toast.
                if (Utils.isOnline(
                        activity!!
                    )
                ) {
                    // Unlike the start-up fetch, this call leaves out the trailing 5 argument.
                    FetchVideos(
                        object : IYoutube {
                            override fun postExecuteMethod(
                                videos: ArrayList<VideoItem>,
                                nextPageToken: String?,
                                isChannel: Boolean
                            ) {
                                // Left before the videos came: there is no screen to open them on.
                                if (!isAdded) return
                                val bundle = Bundle()
                                bundle.putSerializable("VIDEOS", videos)
                                bundle.putString("INFO_THEME", getString(R.string.youtube))
                                bundle.putBoolean("IS_CHANNEL", isChannel)
                                // The "NEXT_PAGE_TOKEN" key is written only when a token came
                                // back, so a null token leaves the key missing.
                                nextPageToken?.let {
                                    bundle.putString("NEXT_PAGE_TOKEN", nextPageToken)
                                }

                                // The fully qualified name is needed because this class is also
                                // called Youtube.
                                val youtube = pt.aldalor.ecc2019.social_networks.youtube.Youtube()
                                youtube.arguments = bundle

                                (activity as MainActivity).performTransaction(youtube)
                            }
                        },
                        activity,
                        App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""),
                        true
                    ).execute()

                } else {
                    Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT)
                        .show()
                }
            }

            this.view!!.findViewById<LinearLayout>(R.id.child_container).addView(seeMoreRow)
        }
    }
}
