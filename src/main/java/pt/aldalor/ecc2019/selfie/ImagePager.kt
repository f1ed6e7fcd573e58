/*
 * Shows the image files in the "PHOTOS" argument, one ImageView per page loaded with Glide, and
 * opens at "POSITION". The adapter creates each page's view and adds it to the pager, then removes
 * it when the pager lets the page go.
 */
package pt.aldalor.ecc2019.selfie

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * The photos of "PHOTOS" (file paths), one per page, starting at "POSITION".
 */
class ImagePager : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.image_pager, container, false)
        Utils.navigationBar(root, getString(R.string.selfies_label), activity!!)

        val photos = arguments!!.getStringArrayList("PHOTOS")!!
        val pager = root.findViewById<ViewPager>(R.id.pager)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = photos.size

            // Each page's object is its ImageView, so the object and the view are the same
            // instance.
            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(container.context)
                Glide.with(this@ImagePager).load(File(photos[position])).into(image)
                // The view must be added to the container here; the pager does not add what
                // instantiateItem returns.
                container.addView(image)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        // Set after the adapter, so there are pages to move to; a missing POSITION gives 0.
        pager.currentItem = arguments!!.getInt("POSITION")
        return root
    }
}
