/*
 * Collects a post's text and an optional gallery photo and sends them with BackOffice.addNewPost.
 * The add-photo button opens the gallery picker with PICK_PHOTO. onActivityResult decodes the
 * chosen image into photo and shows it as a preview. Publish refuses an empty post with a dialog.
 * Otherwise it builds a JSON object with "text", plus a Base64 "photo" when one was picked, and
 * returns to the feed when the answer is a JsonObject.
 */
package pt.aldalor.ecc2019.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.google.gson.JsonObject
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * Writes a post: text and an optional photo from the device, sent with BackOffice.addNewPost.
 */
class NewPost : Fragment() {

    /**
     * Set only in onActivityResult, and a later pick replaces it; null means the post goes without
     * a photo.
     */
    private var photo: Bitmap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.new_post, container, false)
        Utils.navigationBar(view, getString(R.string.new_post), activity!!)

        view.findViewById<Button>(R.id.add_photo).setOnClickListener {
            // The picked image's URI comes back in onActivityResult.
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO)
        }
        view.findViewById<Button>(R.id.publish).setOnClickListener {
            val text = view.findViewById<EditText>(R.id.post_text).text.toString()
            // The backoffice refuses a post with neither text nor photo.
            if (text.isEmpty() && photo == null) {
                AlertDialog.Builder(context).setMessage(getString(R.string.write_something)).setNeutralButton(getString(R.string.close), null).show()
            } else {
                val json = JsonObject()
                json.addProperty("text", text)
                if (photo != null)
                    // photo is a var property, so it still needs !! after the null check.
                    json.addProperty("photo", Utils.getImageBase64(photo!!))
                App.instance.backOffice.addNewPost(json, object : Listener<Any> {
                    override fun onResponse(result: Any?) {
                        if (isAdded) {
                            // Here success is a JsonObject answer, unlike EditPost; anything else,
                            // null included, shows the no-connection toast.
                            if (result is JsonObject)
                                SocialFeed.backToFeed(activity!!)
                            else
                                Toast.makeText(context, getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a result without a URI, leaves the previous photo in place.
        if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && data?.data != null) {
            // Decoded at full size. If the stream does not decode, photo becomes null and publish
            // treats the post as having no photo.
            photo = BitmapFactory.decodeStream(activity!!.contentResolver.openInputStream(data.data!!))
            view!!.findViewById<ImageView>(R.id.post_photo).setImageBitmap(photo)
            view!!.findViewById<ImageView>(R.id.post_photo).visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Request code for the gallery pick.
         */
        private const val PICK_PHOTO = 1
    }
}
