/*
 * Starts the camera app with a content URI for a fixed cache file as its output. After a
 * successful capture it opens PhotoAddSticker with that file's path. The file is the same for
 * every capture, so each photo overwrites the last.
 */
package pt.aldalor.ecc2019.photos.selfie

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.io.File
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * Request code checked in onActivityResult.
 */
private const val TAKE_PHOTO = 1

/**
 * Selfies: the device camera writes the photo into the cache file, which PhotoAddSticker then
 * decorates. The FileProvider "<package>.fileprovider" lets the camera write there.
 */
class TakeAPhoto : Fragment() {

    /**
     * A getter built again on each read; the button and onActivityResult get the same path.
     */
    private val photoFile get() = File(activity!!.cacheDir, "selfie.jpg")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.take_a_photo, container, false)
        Utils.navigationBar(root, getString(R.string.selfies_label), activity!!)

        root.findViewById<View>(R.id.take_photo_bt).setOnClickListener {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera app gets a content URI from the FileProvider rather than a raw file path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity!!, activity!!.packageName + ".fileprovider", photoFile))
            startActivityForResult(intent, TAKE_PHOTO)
        }
        return root
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled capture leaves this screen as it was.
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            val frag = PhotoAddSticker()
            val args = Bundle()
            // The path, not a bitmap, is passed; PhotoAddSticker decodes the file itself.
            args.putString("PhotoPath", photoFile.absolutePath)
            frag.arguments = args
            (activity as MainActivity).performTransaction(frag)
        }
    }
}
