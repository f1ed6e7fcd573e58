/*
 * Shows the detail screen for one database item, with a fading top bar, a web view, an image
 * slider, a date and share and browser buttons. A subclass must assign item and theme before
 * calling setLayout, which builds the top bar, wires the scroll fade and then fills the web view,
 * slider, content and bottom buttons in that order. setContent and setBottomButtons are open hooks
 * that subclasses extend after calling super. Sharing waits on a storage permission check, and
 * onRequestPermissionsResult either shares or shows a message and calls
 * Utils.startInstalledAppDetailsActivity.
 */
package pt.aldalor.ecc2019.lists.small_rows_list

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.support.v4.app.Fragment
import android.text.Html
import android.util.Log
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.FullScreenImage
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.MAX_OPACITY_TOP_BAR
import pt.aldalor.ecc2019.MAX_DOTS_SLIDER
import pt.aldalor.ecc2019.STORAGE_PERMISSIONS
import pt.aldalor.ecc2019.main_menu.NEWSEC_THEME
import pt.aldalor.ecc2019.main_menu.HOTELS_THEME
import pt.aldalor.ecc2019.main_menu.PARTIES_THEME
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

open class DetailFragment : Fragment() {
    /**
     * Both item and theme are lateinit, so reading either before a subclass assigns it throws
     * UninitializedPropertyAccessException; setLayout and every hook below read them.
     */
    protected open lateinit var item: Item
    protected lateinit var theme: String

    protected fun setLayout(v: View, activity: Activity) {
        // NEWSEC_THEME gets a localized label as the bar title; any other theme string is shown as
        // it stands.
        if(theme == NEWSEC_THEME) Utils.navigationBar(v, getString(R.string.news_ecc_label), activity, MAX_OPACITY_TOP_BAR)
        else Utils.navigationBar(v, theme, activity, MAX_OPACITY_TOP_BAR)

        val scrollView = v.findViewById<ScrollView>(R.id.scroll_view_list)
        // The listener stays on the view tree observer, and the isAdded check keeps it from
        // reading resources once the fragment is detached, which would throw.
        scrollView.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {

            override fun onScrollChanged() {
                if(isAdded) {
                    val i = scrollView.scrollY

                    // The fade spans the small slider height plus 50 px, so the bar reaches full
                    // opacity a little after the slider scrolls away.
                    val y = resources.getDimension(R.dimen.slider_height_small).toInt() + 50
                    // Worked example: if slider_height_small is 300 px then y is 350; scrollY 175
                    // gives z 0.5, scrollY 500 clamps to 350 giving z 1.0, and a negative
                    // overscroll clamps to 0. The float multiply keeps the division from
                    // truncating to 0.
                    val min = Math.min(Math.max(i, 0), y)
                    val z = (1.toFloat() * min) / y

                    Utils.changeTopBarBgAlpha(v, z)
                }
            }
        })

        // setContent and setBottomButtons run last, so subclass overrides see the web view and
        // slider already filled.
        Utils.setWebview(v.findViewById<View>(R.id.web) as WebView, item)
        configImageSlider(v)
        setContent(v)
        setBottomButtons(v)
    }


    override fun onResume() {
        super.onResume()

        // The scroll is reset 100 ms after resume so it lands after layout; the null-aware calls
        // skip it if the view is gone by then.
        Handler().postDelayed({ view?.findViewById<ScrollView>(R.id.scroll_view_list)?.scrollTo(0, 0) }, 100)

        Log.d("Detail", "OnResume")
    }

    private fun configImageSlider(rootView: View) {
        val slider = rootView.findViewById<SliderLayout>(R.id.slider)
        Utils.resizeSliderPageIndicators(slider)
        // Auto-cycling is stopped, so slides only change when the user swipes.
        slider.stopAutoCycle()

        try {
            // The lookup can throw SQLException, caught below; the slider then stays empty with no
            // placeholder.
            val images = App.instance.database.lookupImagesFor(item)

            if (images.size > 0) {
                (slider.parent as RelativeLayout).visibility = View.VISIBLE
                for (image in images) {
                    val sliderView = Utils.newSlider(activity!!, image, true)

                    val expandButton = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                    // With several images each slide opens its own image full screen and the
                    // expand button is made unclickable; with exactly one image the expand button
                    // opens it instead. An image without sourceLink opens nothing.
                    if (images.size > 1) {
                        expandButton.isClickable = false

                        sliderView.setOnSliderClickListener {
                            if (image.sourceLink != null) {
                                val fullscreenImage = Intent(activity, FullScreenImage::class.java)
                                fullscreenImage.putExtra("ImagePath", image.sourceLink)
                                startActivity(fullscreenImage)
                            }
                        }
                    } else {
                        expandButton.isClickable = true

                        expandButton.setOnClickListener {
                            if (image.sourceLink != null) {
                                val fullscreenImage = Intent(activity, FullScreenImage::class.java)
                                fullscreenImage.putExtra("ImagePath", image.sourceLink)
                                startActivity(fullscreenImage)
                            }
                        }
                    }

                    slider.addSlider(sliderView)
                }

                // Indicator choice: one image hides the dots and disables swiping, more than
                // MAX_DOTS_SLIDER replaces the dots with a text counter, and any count in between
                // keeps the default dots.
                if (images.size == 1) {
                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    slider.disableInteractions()
                } else if (images.size > MAX_DOTS_SLIDER) { //Too many elements, show text
                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val customPageIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    customPageIndicator.visibility = View.VISIBLE
                    // Example: 7 slides with a limit of 5 shows "1/7" at first.
                    customPageIndicator.text = "1/" + slider.sliderCount

                    slider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(i: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        override fun onPageSelected(i: Int) {
                            // Page indices are zero-based, so index 2 shows "3/7".
                            val n: Int = i + 1
                            customPageIndicator.text = n.toString() + "/" + slider.sliderCount
                        }

                        override fun onPageScrollStateChanged(i: Int) {}
                    })
                }
            } else {
                // With no images a single placeholder slide is shown, with dots hidden and swiping
                // disabled.
                slider.addSlider(DefaultSliderView(activity!!).image(R.drawable.image_not_found).setScaleType(BaseSliderView.ScaleType.CenterCrop))
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                slider.disableInteractions()
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    protected open fun setContent(rootView: View) {
        // For hotels, parties, map or calendar items the date row is hidden, yet the date text
        // view is still filled and sized.
        if (theme == HOTELS_THEME || theme == PARTIES_THEME || theme == getString(R.string.map) || item is CalendarItem) {
            rootView.findViewById<LinearLayout>(R.id.date_parent).visibility = View.GONE

            val date = rootView.findViewById<TextView>(R.id.date)
            date.text = item.formatedDate
            date.setTextSize(COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
        }
    }

    private fun shareItem() {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + item.title)
            intent.type = "message/rfc822"
            // Only this last type assignment takes effect on the intent.
            intent.type = "plain/text"

            // Null or empty HTML gives an empty body; otherwise the markup is stripped to plain
            // text, so title "A" and body "<b>B</b>" send "A", a blank line, then "B".
            val body = if (item.html == null || item.html.isEmpty()) "" else (Html.fromHtml(item.html)).toString()
            intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + body)

            try {
                startActivity(Intent.createChooser(intent, getString(R.string.share_method)))
            } catch (ex: ActivityNotFoundException) {
                // ActivityNotFoundException means no app can take the share, so the user sees the
                // compatible apps message instead of the generic error.
                Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any other request code, as well as a denied grant, takes the else branch.
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareItem()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    protected open fun setBottomButtons(v: View) {
        val shareButton = v.findViewById<View>(R.id.share_button)
        // shareItem also runs from onRequestPermissionsResult once permission is granted.
        shareButton.setOnClickListener { if (Utils.checkStoragePermissions(this@DetailFragment)) shareItem() }

        val openInBrowserBt = v.findViewById<View>(R.id.openInBrowser)
        // Without a link the icon is tinted gray and no click listener is set, so the button does
        // nothing.
        if (item.link != null) {
            val openInBrowserIcon: ImageView = v.findViewById(R.id.openInBrowser_icon)
            openInBrowserIcon.drawable.setColorFilter(resources.getColor(R.color.theme_softer), PorterDuff.Mode.SRC_ATOP)

            openInBrowserBt.setOnClickListener {
                try {
                    var link = item.link
                    if (!link.startsWith("http://") && !link.startsWith("https://"))
                        link = "http://$link"

                    val openInBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    startActivity(openInBrowser)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            val openInBrowserIcon = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            openInBrowserIcon.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        }
    }
}
