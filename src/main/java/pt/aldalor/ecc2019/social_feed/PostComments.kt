/*
 * Shows a post's comments in a list: onCreateView sets the navigation bar, unpacks the FeedComment
 * array from the arguments and binds each comment to a row through an inline ArrayAdapter. Each
 * row shows the author's name, the text and the creation time, and Glide loads the author's photo.
 */
package pt.aldalor.ecc2019.social_feed

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.FeedComment
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * Every comment of a post, handed by SocialFeed under "Comments" as a Parcelable array.
 */
class PostComments : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.post_comments, container, false)
        Utils.navigationBar(view, getString(R.string.comments), activity!!)

        // The arguments must hold the array. A missing array throws at the !!, and any element
        // that is not a FeedComment throws at the cast, so the caller has to pass exactly this
        // type.
        val comments = arguments!!.getParcelableArray("Comments")!!.map { it as FeedComment }
        view.findViewById<ListView>(R.id.comments_list).adapter = object : ArrayAdapter<FeedComment>(activity!!, R.layout.post_comments_item, comments) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused, so every field below is set again for each position;
                // otherwise the row would keep the previous comment's data.
                val row = convertView ?: inflater.inflate(R.layout.post_comments_item, parent, false)
                val comment = getItem(position)!!
                row.findViewById<TextView>(R.id.user_name).text = comment.user_name
                row.findViewById<TextView>(R.id.text).text = comment.text
                row.findViewById<TextView>(R.id.created).text = comment.created
                Glide.with(context)
                        .load(comment.user_photo)
                        .apply(RequestOptions().centerCrop().placeholder(R.drawable.login_template))
                        .into(row.findViewById<ImageView>(R.id.user_photo))
                return row
            }
        }
        return view
    }
}
