/*
 * Edits a post's text, reusing the new-post layout without its photo button and filling the field
 * from the "PostComment" preference. Publish sends the text through BackOffice.editPost with the
 * "PostId" and "UserId" preferences. On a null answer it returns to the feed through
 * SocialFeed.backToFeed.
 */
package pt.aldalor.ecc2019.social_feed

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.gson.JsonObject
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * Edits the text of the post SocialFeed stored in the "PostComment" and "PostId" preferences.
 */
class EditPost : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.new_post, container, false)
        Utils.navigationBar(view, getString(R.string.edit), activity!!)
        view.findViewById<Button>(R.id.add_photo).visibility = View.GONE

        val preferences = App.instance.preferences
        val postText = view.findViewById<EditText>(R.id.post_text)
        // An absent preference leaves the field empty.
        postText.setText(preferences.getString("PostComment", ""))
        view.findViewById<Button>(R.id.publish).setOnClickListener {
            val json = JsonObject()
            json.addProperty("text", postText.text.toString())
            // A missing post or user id is sent as -1.
            App.instance.backOffice.editPost(preferences.getInt("PostId", -1), preferences.getInt("UserId", -1), json, object : Listener<Any> {
                override fun onResponse(result: Any?) {
                    // The answer may come after the fragment is detached, and activity and
                    // getString need it attached.
                    if (isAdded) {
                        // Success is a null result here; anything else shows the no-connection
                        // toast.
                        if (result == null)
                            SocialFeed.backToFeed(activity!!)
                        else
                            Toast.makeText(context, getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        return view
    }
}
