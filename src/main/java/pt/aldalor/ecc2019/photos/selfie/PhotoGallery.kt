/*
 * Shows the image files in the app's folder under public Pictures as a grid loaded with Glide, and
 * a tap opens ImagePager with the whole list and the tapped position. The paths are read once,
 * when the view is created, so the grid does not change while it is shown.
 */
package pt.aldalor.ecc2019.photos.selfie

import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.selfie.ImagePager

/**
 * The saved selfies (the folder of Utils.getOutputMediaFile), newest first; a tap opens
 * ImagePager at that photo.
 */
class PhotoGallery : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.photos_gallery, container, false)
        Utils.navigationBar(root, getString(R.string.selfies_label), activity!!)
        // The layout's pull-to-refresh is turned off; nothing on this screen refreshes.
        root.findViewById<View>(R.id.swipe_container).isEnabled = false

        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
        // Paths are in descending string order. When listFiles gives null, as for a missing
        // folder, the grid is empty.
        val photos = ArrayList(dir.listFiles()?.map { it.absolutePath }?.sortedDescending() ?: listOf())

        val grid = root.findViewById<GridView>(R.id.gridview)
        grid.adapter = object : ArrayAdapter<String>(activity!!, R.layout.photos_gallery_item, photos) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The item layout's root is the ImageView itself, hence the cast.
                val view = convertView ?: inflater.inflate(R.layout.photos_gallery_item, parent, false)
                Glide.with(this@PhotoGallery).load(File(photos[position])).into(view as ImageView)
                return view
            }
        }
        grid.setOnItemClickListener { _, _, position, _ ->
            val frag = ImagePager()
            val args = Bundle()
            // The same list the grid shows, so POSITION points ImagePager at the tapped photo.
            args.putStringArrayList("PHOTOS", photos)
            args.putInt("POSITION", position)
            frag.arguments = args
            (activity as MainActivity).performTransaction(frag)
        }
        return root
    }
}
