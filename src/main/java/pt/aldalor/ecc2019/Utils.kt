/*
 * Collects the app's Android helpers on one singleton object: toolbar and update-banner setup,
 * Glide image loading, bitmap reshaping, runtime permission checks, dialogs, backend calls, date
 * formatting and screen-height arithmetic. Most methods are stateless and act only on the views,
 * bitmaps or context passed in. Shared state lives in App.instance: the preferences keys
 * "UPDATE_PRIORITY", "UserId", "SCREEN_HEIGHT", "STORE_LINK" and "PARAMS_MAPCENTERCOORDINATES",
 * plus the database and backOffice service. showUpdateDialog writes "UPDATE_PRIORITY", which every
 * navigationBar overload later reads to colour the update banner. Each permission check requests
 * what is missing and returns false at once; the outcome arrives later in the caller's permission
 * callback, where checkGrantedPermissions can judge the grant array.
 */
package pt.aldalor.ecc2019

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.j256.ormlite.dao.ForeignCollection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.calendar.CalendarDetailFragment
import pt.aldalor.ecc2019.lists.small_rows_list.DetailFragment
import pt.aldalor.ecc2019.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.ecc2019.main_menu.CONTACTS_THEME
import pt.aldalor.ecc2019.main_menu.SearchAdapter
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView

object Utils {

    /**
     * Thread-safe state held on the singleton object: success starts true and receivedResponses
     * starts at zero. Because Utils is an object, both values last for the life of the process and
     * are shared by every caller.
     */
    val success = AtomicBoolean(true)
    var receivedResponses = AtomicInteger(0)

    /**
     * Returns a new, empty map on each call, so callers can fill it without affecting one another.
     */
    fun getAnalyticsMap(): HashMap<String, String> {

        return HashMap()
    }

    @JvmOverloads
    fun getAnalyticsMap(key: String, value: String = ""): HashMap<String, String> {
        val propertyMap = getAnalyticsMap()
        propertyMap[key] = value
        return propertyMap
    }

    /**
     * Sets up the toolbar found in the activity's own layout: title text and font, back navigation
     * when the title is tapped, the reload button, and the update banner driven by the stored
     * update priority. Unlike the two View overloads, this one also applies Typeface.BOLD on top
     * of the bold font resource.
     */
    fun navigationBar(activity: Activity, theme: String, alpha: Float) {
        var themeText = theme
        // Only the contacts theme is swapped for a localized label; any other theme string is
        // shown exactly as passed in.
        if (theme == CONTACTS_THEME) {
            themeText = activity.getString(R.string.contacts_label)
        }
        val myTypeFace = ResourcesCompat.getFont(activity, R.font.helveticaneuebold)

        // The title is looked up inside the toolbar view, so the layout must contain R.id.toolbar
        // with an R.id.title child, or findViewById returns null and the next line throws.
        val titleView = activity.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)

        titleView.text = themeText
        titleView.setTypeface(myTypeFace, Typeface.BOLD)
        titleView.setOnClickListener {
            activity.onBackPressed()
        }
        // The click handler casts to MainActivity only when it runs, so passing any other Activity
        // type works until reload is tapped, and then throws ClassCastException.
        activity.findViewById<View>(R.id.reload).setOnClickListener { (activity as MainActivity).reload() }


        val updateAvailableView = activity.findViewById<TextView>(R.id.update_available)

        // When showUpdateDialog has never stored a value, the default UPDATE_DISABLED applies and
        // the banner is hidden.
        val priority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)

        if (priority != UPDATE_DISABLED) {

            updateAvailableView.visibility = View.VISIBLE

            // Any stored priority that is neither UPDATE_NORMAL nor UPDATE_CRITICAL, but is still
            // enabled, gets the forced-update colour.
            if (priority == UPDATE_NORMAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            } else if (priority == UPDATE_CRITICAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            } else {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            // Tapping the banner opens the store page through goToGoogleStore, using the stored
            // STORE_LINK when one exists.
            updateAvailableView.setOnClickListener {
                goToGoogleStore(activity)
            }
        } else {
            updateAvailableView.visibility = View.GONE
        }
    }

    /**
     * Same toolbar and banner setup as the Activity overload, but every view is searched inside v,
     * which suits a fragment's root view that is not yet attached to the activity; the title gets
     * the font without the extra BOLD style.
     */
    fun navigationBar(v: View, theme: String, activity: Activity, alpha: Float) {

        var themeText = theme
        if (theme == CONTACTS_THEME) {
            themeText = activity.getString(R.string.contacts_label)
        }
        val myTypeFace = ResourcesCompat.getFont(activity, R.font.helveticaneuebold)

        // Searching v instead of the activity means the toolbar must belong to this view tree; a
        // toolbar elsewhere in the activity is not found.
        val titleView = v.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        titleView.text = themeText
        titleView.setTypeface(myTypeFace)
        titleView.setOnClickListener {
            activity.onBackPressed()
        }
        v.findViewById<View>(R.id.reload).setOnClickListener { (activity as MainActivity).reload() }


        val updateAvailableView = v.findViewById<TextView>(R.id.update_available)

        val priority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)

        if (priority != UPDATE_DISABLED) {

            updateAvailableView.visibility = View.VISIBLE

            if (priority == UPDATE_NORMAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            } else if (priority == UPDATE_CRITICAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            } else {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            updateAvailableView.setOnClickListener {
                goToGoogleStore(activity)
            }
        } else {
            updateAvailableView.visibility = View.GONE
        }

    }

    @Suppress("DEPRECATION")
    fun stripHtml(html: String): String {
        return if (Build.VERSION.SDK_INT >= 24) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // we are using this flag to give a consistent behaviour
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }

    /**
     * Opens the detail screen for an item by passing its database id and the theme as fragment
     * arguments; the chosen fragment must reload the item itself from that id.
     */
    fun startDetailFragment(activity: MainActivity, item: Item, theme: String?) {
        val bundle = Bundle()
        bundle.putInt("id", item.id)
        bundle.putString("theme", theme)
        var nextFragment: Fragment = InfoDetailFragment()

        // Only CalendarItem instances get the calendar detail screen; every other Item subtype,
        // including InfoItem, falls back to InfoDetailFragment.
        if (item is CalendarItem) {
            nextFragment = CalendarDetailFragment()
        }

        nextFragment.arguments = bundle
        activity.performTransaction(nextFragment)
    }

    /**
     * The third toolbar overload: it matches the View-plus-alpha version but takes no alpha,
     * searching v for the toolbar, reload button and update banner.
     */
    fun navigationBar(v: View, theme: String, activity: Activity) {
        var themeText = theme
        if (theme == CONTACTS_THEME) {
            themeText = activity.getString(R.string.contacts_label)
        }
        val myTypeFace = ResourcesCompat.getFont(activity, R.font.helveticaneuebold)

        val titleView = v.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        titleView.text = themeText
        titleView.setTypeface(myTypeFace)
        titleView.setOnClickListener {
            activity.onBackPressed()
        }
        v.findViewById<View>(R.id.reload).setOnClickListener { (activity as MainActivity).reload() }


        val updateAvailableView = v.findViewById<TextView>(R.id.update_available)

        val priority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)

        if (priority != UPDATE_DISABLED) {

            updateAvailableView.visibility = View.VISIBLE

            if (priority == UPDATE_NORMAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            } else if (priority == UPDATE_CRITICAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            } else {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            updateAvailableView.setOnClickListener {
                goToGoogleStore(activity)
            }
        } else {
            updateAvailableView.visibility = View.GONE
        }

    }

    /**
     * Encodes str as a square QR code of 130 dp per side and paints it into an ARGB bitmap with
     * black modules on white. Text the writer rejects with IllegalArgumentException yields null;
     * WriterException is passed on to the caller.
     */
    @Throws(WriterException::class)
    fun createQRCode(str: String, activity: Activity): Bitmap? {

        val bitMatrix = try {
            // Width and height are converted to pixels for the current screen; at density 3.0 the
            // matrix is requested as 390 x 390.
            MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, dpToPx(130, activity), dpToPx(130, activity), null)
        } catch (iae: IllegalArgumentException) {
            return null
        }
        val width = bitMatrix.width
        val height = bitMatrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                // Pixels are stored row by row, so module (x, y) lands at index y * width + x; for
                // a 390-wide matrix, (5, 2) goes to index 785.
                pixels[offset + x] = if (bitMatrix[x, y])
                    android.graphics.Color.BLACK
                else
                    android.graphics.Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap

    }

    /**
     * Pushes nextFragment on top of the main container with add rather than replace, so the
     * current fragment stays beneath it and comes back on Back. It does nothing when current is
     * null or no longer added.
     */
    fun createFragment(current: Fragment?, nextFragment: Fragment) {

        if (current == null || !current.isAdded) {
            return
        }
        // commitAllowingStateLoss lets the transaction run even after the activity has saved its
        // state, where a plain commit would throw; the cost is that this step may be lost if the
        // activity is recreated.
        current.fragmentManager!!
                .beginTransaction()
                .add(R.id.main_container, nextFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
    }

    /**
     * Shows an item's HTML in the WebView, or hides the WebView when the item has no HTML or an
     * empty string. On API 26 and later Safe Browsing checks are turned off first.
     */
    fun setWebview(webView: WebView, item: Item) {
        if (Build.VERSION.SDK_INT >= 26) {
            webView.getSettings().setSafeBrowsingEnabled(false)
        }

        if (item.html != null && item.html!!.isNotEmpty()) {
            // Wraps the fragment in a complete page that loads the app font from assets and caps
            // images at 100% width, so wide images shrink to fit instead of forcing sideways
            // scrolling.
            val html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/" + FONT_PATH + "\")}body {font-family: MyFont;font-size: medium;} img{display: inline;height: auto;max-width: 100%;}</style></head><body>" + item.html + "</body></html>"
            webView.visibility = View.VISIBLE
            val settings = webView.settings
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

            val mime = "text/html"
            val encoding = "utf-8"

            // A null base URL with an explicit MIME type and UTF-8 encoding renders the string
            // directly, without fetching anything for the page itself.
            webView.loadDataWithBaseURL(null, html, mime, encoding, null)
            webView.isScrollContainer = false
        } else {
            webView.visibility = View.GONE
        }
    }

    @Suppress("DEPRECATION")
    private fun fromHtml(source: String): Spanned {
        return if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }
    }

    /**
     * Returns the value of the first option whose name matches exactly; a null collection, or no
     * match, gives null. With duplicate names the earliest one in iteration order wins.
     */
    fun getValueFrom(options: ForeignCollection<Option>?, name: String): String? {
        if (options != null) {
            for (opt in options) {
                if (opt.name == name) {
                    return opt.value
                }
            }
        }
        return null
    }

    /**
     * Pulls a video id out of a link through the first capture group; links with no "v=" parameter
     * give null.
     */
    fun getYoutubeIdFrom(youtubeLink: String): String? {

        var videoId: String? = null
        // The greedy leading .* makes the match use the last "v=" in the string, and the id stops
        // at the first &, ?, backslash or slash; "watch?v=abc123&t=5" gives "abc123".
        val regex = "^.*v=([^&?\\\\/]+).*$"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(youtubeLink)

        if (matcher.find()) {
            videoId = matcher.group(1)
        }
        return videoId
    }

    /**
     * Looks up the video link stored in the item's options under optionValue. The button is hidden
     * when the link is missing, empty or has no extractable id; otherwise it is shown and opens
     * the video full screen.
     */
    fun startYoutubeWithFullscreenMainMenu(activity: Activity, item: InfoItem, videoButton: ImageView, optionValue: String) {
        val link = Utils.getValueFrom(item.optionsStored,
                optionValue)
        if (link == null || link.isEmpty()) {
            videoButton.visibility = View.GONE
            return
        }
        val videoId = Utils.getYoutubeIdFrom(link)
        if (videoId == null || videoId.isEmpty()) {
            videoButton.visibility = View.GONE
        } else {
            videoButton.visibility = View.VISIBLE
            videoButton.setOnClickListener(YoutubeFullscreenMainMenuListener(activity, videoId))
        }
    }

    /**
     * Variant that keeps the button visible and swaps its icon instead: "loud" with a full-screen
     * listener on the parent view, or "loud_inactive" when there is no usable link or id.
     */
    fun startYoutubeWithFullscreenOption(activity: Activity, item: InfoItem, videoButton: ImageView, videoButtonParent: View,
                                         optionValue: String) {
        val link = Utils.getValueFrom(item.optionsStored,
                optionValue)
        if (link == null || link.isEmpty()) {
            // On this path no listener is set, so any listener already on videoButtonParent stays
            // in place.
            videoButton.setImageResource(R.drawable.loud_inactive)
            return
        }
        val videoId = Utils.getYoutubeIdFrom(link)
        if (videoId == null || videoId.isEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)

        } else {

            videoButton.setImageResource(R.drawable.loud)
            videoButtonParent.setOnClickListener(YoutubeFullscreenOptionListener(activity, videoId))
        }
    }

    /**
     * Builds one slider page for an image. A non-null image with a non-empty link loads that URL,
     * passing the not-found drawable to setUrl for both of its drawable arguments; a null image
     * shows the not-found drawable directly.
     */
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean): BaseSliderView {
        val textSliderView = DefaultSliderView(context)
        if (image != null) {
            if (image.sourceLink != null && image.sourceLink!!.isNotEmpty()) {
                textSliderView
                        .setUrl(image.sourceLink, R.drawable.image_not_found, R.drawable.image_not_found)
            }
        } else {
            textSliderView.image(R.drawable.image_not_found)
        }

        // centerCrop fills the slide and trims overflow; otherwise CenterInside fits the whole
        // picture inside the slide.
        if (centerCrop)
            textSliderView.scaleType = BaseSliderView.ScaleType.CenterCrop
        else
            textSliderView.scaleType = BaseSliderView.ScaleType.CenterInside

        return textSliderView
    }

    /**
     * Returns a new bitmap holding the source clipped to a circle, with a transparent 4 px margin
     * and a 3 px ring in the given colour resource. The source bitmap is only read, not changed.
     */
    fun getRoundedBitmap(activity: Activity, bitmap: Bitmap, color: Int): Bitmap {
        val widthOfbmp = bitmap.width
        val heightOfbmp = bitmap.height
        val radius = Math.min(heightOfbmp / 2, widthOfbmp / 2)
        val border = 4
        // The output grows by twice the margin on each axis: a 100 x 80 source gives a 108 x 88
        // canvas, and a circle of radius 40 centred at (54, 44).
        val output = Bitmap.createBitmap((widthOfbmp + border * 2), heightOfbmp + (border * 2), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(widthOfbmp / 2 + border.toFloat(), heightOfbmp / 2 + border.toFloat(), radius.toFloat(), paint)
        // SRC_IN keeps bitmap pixels only where the filled circle was drawn, so the corners
        // outside it stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, border.toFloat(), border.toFloat(), paint)
        paint.xfermode = null
        // The xfermode is cleared before the ring is drawn, so the stroke is painted over the
        // image instead of being masked by it.
        paint.style = Paint.Style.STROKE
        paint.color = activity.resources.getColor(color)
        paint.strokeWidth = 3f

        canvas.drawCircle((widthOfbmp / 2 + border).toFloat(), (heightOfbmp / 2 + border).toFloat(), radius.toFloat(), paint)

        return output


    }

    /**
     * Loads the first database image linked to item into imageView through Glide, at high priority
     * with full disk caching, optionally cropped to a circle and optionally opening full screen on
     * tap. Lifecycle is tied to the given fragment, so the load stops when that fragment does.
     */
    @Throws(SQLException::class)
    fun fillImageView(context: Fragment, imageView: ImageView, item: Any?, goToFullscreen: Boolean, hideIfNullImage: Boolean,
                      isCircle: Boolean) {
        // item may be of any type; how it maps to an image is decided by the database lookup, and
        // a null result takes the else branch below.
        val image = App.instance.database.lookupFirstImageFor(item)

        if (image != null) {

            val requestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.image_not_found)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)

            // Circle crop and center crop are alternatives here; only one of them is applied to
            // the options.
            if (isCircle) {
                requestOptions.circleCrop()
            } else {
                requestOptions.centerCrop()
            }

            Glide
                    .with(context)
                    .load(image.sourceLink)
                    .apply(requestOptions)
                    .into(imageView)

            if (goToFullscreen) {
                imageView.setOnClickListener(ImageViewClickListener(image))
            }

            imageView.visibility = View.VISIBLE
        } else {
            // When hiding, a circular view becomes INVISIBLE so it keeps its layout space, while a
            // rectangular one becomes GONE and gives up its space.
            if (hideIfNullImage) {
                if (isCircle) {
                    imageView.visibility = View.INVISIBLE
                } else {
                    imageView.visibility = View.GONE
                }
            } else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Needs both a local path and a source link. It prefers the file at image.path when it exists;
     * otherwise it downloads the bitmap into SelfieImageTarget. With no image or either field null, only the
     * not-found drawable is set and no click listener is attached.
     */
    @Throws(SQLException::class)
    fun fillImageViewSelfie(activity: Activity, imageView: ImageView, item: Any, goToFullscreen: Boolean) {
        val image = App.instance.database.lookupFirstImageFor(item)

        if (image != null && image.path != null && image.sourceLink != null) {
            // getImageFile returns null when nothing exists at the stored path, so a stale path
            // falls through to downloading from sourceLink.
            val possibleFile = image.path?.let { getImageFile(it) }
            if (possibleFile != null) {
                Glide
                        .with(activity)
                        .load(possibleFile)
                        .apply(RequestOptions()
                                .centerInside()
                                .dontAnimate()
                                .placeholder(R.color.white))
                        .into(imageView)
            } else {
                // Loads as a Bitmap into SelfieImageTarget, which receives the decoded image
                // together with the Image record and the view.
                Glide
                        .with(activity)
                        .asBitmap()
                        .load(image.sourceLink)
                        .apply(RequestOptions()
                                .priority(Priority.HIGH)
                                .placeholder(R.color.white)
                                .dontAnimate())
                        .into(SelfieImageTarget(image, activity, imageView))
            }

            if (goToFullscreen) {
                imageView.setOnClickListener(SelfieImageClickListener(activity, image))
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * Shows an advert image centred inside the view with a white placeholder and full disk
     * caching; a null sourceLink shows the not-found drawable and attaches no click listener.
     */
    @Throws(SQLException::class)
    fun fillPublicity(activity: Activity, imageView: ImageView, publicityItem: Publicity, goToFullscreen: Boolean) {
        if (publicityItem.sourceLink != null) {
            var requestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .dontAnimate()
                    .placeholder(R.color.white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
            // The Glide load is skipped once the activity is finishing, so no request is tied to
            // an activity that is closing; the click listener below is still attached.
            if (!activity.isFinishing)
                Glide
                        .with(activity)
                        .load(publicityItem.sourceLink)
                        .apply(requestOptions)
                        .into(imageView)

            if (goToFullscreen) {
                imageView.setOnClickListener(PublicityClickListener(activity, publicityItem))
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * Makes sure DCIM/Camera exists under external storage, creating any missing parent folders.
     * If external storage is unavailable it does nothing, and a failed mkdirs is not reported.
     */
    fun fixMediaDir() {
        val externalStorageDir = Environment.getExternalStorageDirectory()
        if (externalStorageDir != null) {
            val storageDir = File(externalStorageDir, "DCIM/Camera")
            if (!storageDir.exists())
                storageDir.mkdirs()
        }
    }

    /**
     * Null gives false; otherwise the whole string must match Android's WEB_URL pattern, because
     * matches() rejects text that only contains a URL.
     */
    fun canOpenLink(potentialUrl: String?): Boolean {
        if (potentialUrl == null)
            return false
        return Patterns.WEB_URL.matcher(potentialUrl).matches()
    }

    /**
     * Turns a path into a File only when something exists there, so callers can use the null
     * result as "not cached locally".
     */
    fun getImageFile(path: String): File? {
        val imageFile = File(path)
        return if (!imageFile.exists()) null else imageFile

    }

    /**
     * Gives selected and unselected page dots the same PAGER_INDICATOR_SIZE in dp, so the dots
     * look the same size whichever page is current.
     */
    fun resizeSliderPageIndicators(slider: SliderLayout) {
        slider.pagerIndicator.setDefaultSelectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
        slider.pagerIndicator.setDefaultUnselectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
    }

    /**
     * Multiplies by the screen density and rounds: 130 dp at density 2.625 is 341.25, which
     * becomes 341. A null context, or one missing its metrics, uses density 0 and returns 0.
     */
    fun dpToPx(dp: Int, context: Context?): Int {
        val density = context?.resources?.displayMetrics?.density ?: 0f
        return Math.round(dp.toFloat() * density)
    }

    /**
     * Picks the power-of-two decode subsample that keeps both halved dimensions above the
     * requested size. It expects options already filled by a bounds-only decode that set outWidth
     * and outHeight.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options,
                              reqWidth: Int,
                              reqHeight: Int): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Example: a 1500 x 2000 source with a 500 x 500 request halves to 750 x 1000; with a
            // sample of 1 both exceed 500, so it doubles to 2; 1000 / 2 = 500 is not above 500, so
            // 2 is returned.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Scales the bitmap to exactly newWidth x newHeight with FILL, so the aspect ratio is not
     * kept; a null input returns null.
     */
    fun resizeBitmap(bmp: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {

        val m = Matrix()
        bmp?.let {
            m.setRectToRect(RectF(0F, 0F, it.width.toFloat(), it.height.toFloat()), RectF(0F, 0F, newWidth.toFloat(), newHeight.toFloat()), Matrix.ScaleToFit.FILL)
            val shrBitmap = Bitmap.createBitmap(it, 0, 0, it.width, it.height, m, true)

            // The input bitmap is recycled once the scaled copy exists, so callers must not draw
            // or reuse the bitmap they passed in.
            it.recycle()

            return shrBitmap
        }

        return null
    }

    /**
     * Builds a non-cancelable notice with a fixed Portuguese title and an "Ok" button, and shows
     * it at once; the builder returned has already produced the visible dialog.
     */
    fun getDialog(activity: Activity, message:String, clickListener: DialogInterface.OnClickListener): AlertDialog.Builder {

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
                .setTitle("Aviso")
                .setPositiveButton("Ok", clickListener)
                .setCancelable(false)
                .show()

        return builder
    }

    /**
     * Wraps getDialog so that pressing Ok hands flag and the activity to
     * DialogFinishClickListener.
     */
    fun showDialog(activity: Activity, message: String, flag: Int): AlertDialog.Builder {
        return getDialog(activity, message, DialogFinishClickListener(flag, activity))
    }

    /**
     * Sets the toolbar background's alpha and shows the separator line only once that alpha
     * reaches MAX_VISIBILITY_TOP_BAR, so the line appears together with a mostly opaque bar.
     */
    fun changeTopBarBgAlpha(rootView: View, alpha: Float) {
        val topBarBgView = rootView.findViewById<View>(R.id.topBarBg)
        topBarBgView?.alpha = alpha
        if (topBarBgView.alpha >= MAX_VISIBILITY_TOP_BAR) {
            rootView.findViewById<View>(R.id.toolbar_separator).visibility = View.VISIBLE
        } else {
            rootView.findViewById<View>(R.id.toolbar_separator).visibility = View.GONE
        }
    }

    /**
     * An empty array, which is what a cancelled permission request delivers, counts as refused.
     */
    fun checkGrantedPermissions(grantResults: IntArray): Boolean {
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        // Reached only when no entry was denied, so the result is true exactly when at least one
        // result exists and all of them are granted.
        return grantResults.isNotEmpty()
    }

    /**
     * Opens the system settings page for this app, where the user can grant permissions that were
     * permanently refused. A null activity is ignored.
     */
    fun startInstalledAppDetailsActivity(context: Activity?) {
        if (context == null) {
            return
        }

        val intent = Intent()

        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + context.packageName)
        // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of this app's
        // back stack and out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

        context.startActivity(intent)
    }

    /**
     * Returns true only if both storage permissions are already granted. Otherwise it asks for
     * just the missing ones under STORAGE_PERMISSIONS and returns false, and the answer arrives
     * later in the fragment's onRequestPermissionsResult. The !! on fragment.activity throws if
     * the fragment is detached.
     */
    @SuppressLint("NewApi")
    fun checkStoragePermissions(fragment: Fragment): Boolean {
        val writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val readExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val permissionsNotGranted = ArrayList<String>()
        if (writeExternalStoragePermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (readExternalStoragePermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // The request is made through the fragment, so the result is routed back to that fragment
        // rather than only to its activity.
        if (permissionsNotGranted.size > 0) {
            fragment.requestPermissions(permissionsNotGranted.toTypedArray(), STORAGE_PERMISSIONS)
            return false
        }

        return true
    }

    @SuppressLint("NewApi")
    fun checkCalendarPermissions(fragment: Fragment): Boolean {
        val writeCalendarPermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.WRITE_CALENDAR)

        val readCalendarPermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.READ_CALENDAR)

        val permissionsNotGranted = ArrayList<String>()
        if (writeCalendarPermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.WRITE_CALENDAR)
        }

        if (readCalendarPermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.READ_CALENDAR)
        }

        if (permissionsNotGranted.size > 0) {
            fragment.requestPermissions(permissionsNotGranted.toTypedArray(), CALENDAR_PERMISSIONS)
            return false
        }

        return true
    }

    @SuppressLint("NewApi")
    fun checkLocationPermissions(fragment: Fragment): Boolean {
        val permissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionsNotGranted = ArrayList<String>()
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (permissionsNotGranted.size > 0) {
            fragment.requestPermissions(permissionsNotGranted.toTypedArray(), LOCATION_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Scans the services the system reports as running and compares class names. The name check
     * matches any running service with that class name, and a null ActivityManager throws on the
     * !!.
     */
    fun isMyServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        for (service in manager!!.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Activity form of the storage check that uses the caller's request code, so the activity can
     * tell this request apart in its own permission callback.
     */
    @SuppressLint("NewApi")
    fun checkStoragePermissions(activity: Activity, code: Int): Boolean {
        val writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val readExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val permissionsNotGranted = ArrayList<String>()
        if (writeExternalStoragePermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (readExternalStoragePermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissionsNotGranted.size > 0) {
            activity.requestPermissions(permissionsNotGranted.toTypedArray(), code)
            return false
        }

        return true
    }

    /**
     * Checks camera and fine location together and asks for any missing ones under
     * PHOTO_PERMISSIONS, the same code used by checkPhotoPermissions, so the result handler has to
     * tell the two apart from the permissions array.
     */
    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean {
        val cameraPermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.CAMERA)

        val locationPermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION)

        val permissionsNotGranted = ArrayList<String>()

        if (cameraPermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.CAMERA)
        }
        if (locationPermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (permissionsNotGranted.size > 0) {
            fragment.requestPermissions(permissionsNotGranted.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Needs camera, write storage and read storage together; if any is missing, just those are
     * requested under PHOTO_PERMISSIONS and false is returned.
     */
    fun checkPhotoPermissions(fragment: Fragment): Boolean {

        val cameraPermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.CAMERA)

        val writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val readExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val permissionsNotGranted = ArrayList<String>()

        if (cameraPermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.CAMERA)
        }

        if (writeExternalStoragePermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (readExternalStoragePermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissionsNotGranted.isNotEmpty()) {
            fragment.requestPermissions(permissionsNotGranted.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Hides the soft keyboard for the focused view; when nothing has focus, the token comes from a
     * new View that is not attached to any window.
     */
    fun hideKeyboard(activity: Activity) {
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // check if no view has focus:
        inputManager.hideSoftInputFromWindow(activity.currentFocus?.windowToken ?: View(activity).windowToken, 0)
    }

    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun validEmail(email: String): Boolean {
        val EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$"
        val pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(email)
        return matcher.find()

    }

    /**
     * Same three-permission check as the other checkPhotoPermissions, but it uses the caller's
     * request code instead of PHOTO_PERMISSIONS.
     */
    fun checkPhotoPermissions(fragment: Fragment, code: Int): Boolean {
        val cameraPermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.CAMERA)

        val writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val readExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val permissionsNotGranted = ArrayList<String>()

        if (cameraPermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.CAMERA)
        }

        if (writeExternalStoragePermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (readExternalStoragePermissionCheck == PackageManager.PERMISSION_DENIED) {
            permissionsNotGranted.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissionsNotGranted.isNotEmpty()) {
            fragment.requestPermissions(permissionsNotGranted.toTypedArray(), code)
            return false
        }

        return true
    }

    /**
     * Shows an image with a progress bar. A local copy at image.path is loaded directly, while a
     * missing file is downloaded as a Bitmap into SaveAndShowImageTarget, which receives the Image
     * record along with the views. image.path is typed as non-null String, so a null path throws
     * here.
     */
    fun loadImageGlide(imageView: ImageView, loading: ProgressBar, image: Image) {

        val showImageTarget = ShowImageTarget(imageView, loading)
        val showAndSaveImageTarget = SaveAndShowImageTarget(imageView, loading, image)

        val path: String = image.path

        // The file's existence is checked here and then looked up again for the load; a file
        // removed in between makes Glide load null and show the placeholder.
        if (getImageFile(path) != null) {
            Glide
                    .with(imageView.context)
                    .load(getImageFile(path))
                    .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                    .into(showImageTarget)
        } else {

            Glide
                    .with(imageView.context)
                    .asBitmap()
                    .load(image.sourceLink)
                    .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                    .into(showAndSaveImageTarget)
        }
    }

    /**
     * All three requests report to the same BackOfficeResponseListener instance, which receives
     * their responses in whatever order they arrive.
     */
    fun performBackOfficeRequests(listener: Listener<Any>, theme: String) {

        val myListener = BackOfficeResponseListener(listener)
        // Highlights are requested with a null theme, so only the infos request is narrowed by
        // theme; all three ask for the first page with the same record count.
        App.instance.backOffice.getHighlights(myListener, null, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getInfos(myListener, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getCalendar(myListener, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    /**
     * Uses the platform AlertDialog, not the support one, with one listener for both buttons; that
     * listener receives backToDetailView and the fragment, and its code decides what each button
     * does.
     */
    fun showLoginNeededDialog(current: Fragment, backToDetailView: Boolean) {

        val builder = android.app.AlertDialog.Builder(current.activity)

        val clickListener = LoginNeededDialogClickListener(backToDetailView, current)
        builder
                .setMessage(current.getString(R.string.login_needed))
                .setPositiveButton(current.getString(R.string.ok), clickListener)
                .setNegativeButton(current.getString(R.string.cancelar), clickListener)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Toggles the like state for the logged-in user. A stored UserId of -1 means nobody is logged
     * in and shows the login dialog, passing true when the fragment is a DetailFragment.
     */
    fun likeItem(fragment: Fragment, likeIcon: ImageView, likesNum: TextView?, item: InfoItem) {

        val userID = App.instance.preferences.getInt("UserId", -1)

        if (userID == -1) {
            showLoginNeededDialog(fragment, fragment is DetailFragment)
        }
        else {

            val userLikesItem = userLikesItem(item)
            Log.d("userliked",""+userLikesItem.toString())

            // The icon is changed before the server call returns, so the screen responds at once;
            // the listener then gets the item, counter view, user id and icon to act on the
            // response.
            if (userLikesItem) {

                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                App.instance.backOffice.postItemDislike(DislikeItemListener(item, likesNum, userID, likeIcon), userID, item)

            } else {

                likeIcon.startAnimation(AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse))
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                App.instance.backOffice.postItemLike(LikeItemListener(item, likesNum, userID, fragment, likeIcon), userID, item)

            }
        }
    }

    /**
     * Asks the local database, not the server, so the answer reflects whatever like records were
     * last stored on the device; no logged-in user means false.
     */
    fun userLikesItem(item: Item): Boolean {

        val userID = App.instance.preferences.getInt("UserId", -1)
        return if (userID == -1) {
            false
        } else {
            App.instance.database.userLikesItem(item, userID)
        }
    }

    /**
     * True when there is an active network that is connected or connecting; this only says a link
     * exists, not that the internet can be reached.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    /**
     * Compresses the bitmap to JPEG and returns the bytes as Base64 text, lowering quality until
     * the compressed size is no more than MB_3 bytes.
     */
    fun getImageBase64(bm: Bitmap): String {

        var baos = ByteArrayOutputStream()

        var quality = 100
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        // Each pass starts a new stream and drops quality by 15: 100, 85, 70, 55 and so on,
        // stopping at the first size that fits.
        while (baos.size() > MB_3) {
            baos = ByteArrayOutputStream()
            quality -= 15
            bm.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Writes the bitmap to app-private storage in the "imageDir" folder, which Context.getDir
     * stores as "app_imageDir", under image_<name>.<extension>, replacing any file of the same
     * name. Errors are only printed, and the path is returned even if the write failed.
     */
    fun saveToInternalStorage(context: Context, bitmapImage: Bitmap, name: String, extension: String): String {
        val cw = ContextWrapper(context)

        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

        val mypath = File(directory, "image_" + name + "." + extension)

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath, false)
            // Exactly "png" picks lossless PNG; any other extension, including "PNG" or "jpeg", is
            // written as JPEG at quality 100.
            bitmapImage.compress(if (extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return mypath.absolutePath
    }


    /**
     * Fills a newHeight x newWidth bitmap (note the parameter order) by scaling the source to
     * cover it and centring it, so the overflow on one axis is cut off. Example: a 200 x 100
     * source into 100 x 100 gives scale 1, left -50, top 0, so 50 px are dropped from each side.
     */
    fun scaleCenterCrop(c: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        val sourceWidth = c.width
        val sourceHeight = c.height

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        val xScale = newWidth.toFloat() / sourceWidth
        val yScale = newHeight.toFloat() / sourceHeight
        val scale = Math.max(xScale, yScale)

        // Now get the size of the source bitmap when scaled
        val scaledWidth = scale * sourceWidth
        val scaledHeight = scale * sourceHeight

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        val left = (newWidth - scaledWidth) / 2
        val top = (newHeight - scaledHeight) / 2

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        val dest = Bitmap.createBitmap(newWidth, newHeight, c.config)
        val canvas = Canvas(dest)
        canvas.drawBitmap(c, null, targetRect, null)

        return dest
    }

    /**
     * Same circle clipping and 4 px margin as the Activity overload, but the ring is white and 1
     * dp wide. A null context leaves the paint at its default colour and makes dpToPx return 0.
     */
    fun getRoundedBitmap(context: Context?, bitmap: Bitmap): Bitmap {
        val widthOfbmp = bitmap.width
        val heightOfbmp = bitmap.height
        val radius = Math.min(heightOfbmp / 2, widthOfbmp / 2)
        val border = 4
        val output = Bitmap.createBitmap((widthOfbmp + border * 2), heightOfbmp + (border * 2), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(widthOfbmp / 2 + border.toFloat(), heightOfbmp / 2 + border.toFloat(), radius.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, border.toFloat(), border.toFloat(), paint)
        paint.xfermode = null
        paint.style = Paint.Style.STROKE

        // Without a context the white colour cannot be looked up, so the ring keeps the paint's
        // default colour.
        if (context != null)
            paint.color = context.resources.getColor(android.R.color.white)

        // A stroke width of 0, as with a null context, draws a hairline one pixel wide, so a ring
        // is still drawn.
        paint.strokeWidth = dpToPx(1, context).toFloat()
        canvas.drawCircle((widthOfbmp / 2 + border).toFloat(), (heightOfbmp / 2 + border).toFloat(), radius.toFloat(), paint)

        return output
    }


    /**
     * Only checks that both latitude and longitude are non-null and non-empty; the text is not
     * parsed, so "abc" counts as valid.
     */
    fun itemHasValidCoordinates(item: InterestPoint): Boolean {

        if (item.latitude.isNullOrEmpty()) {
            return false
        } else if (item.longitude.isNullOrEmpty()) {
            return false
        }
        return true
    }

    /**
     * getPackageInfo throws NameNotFoundException for unknown packages, which becomes false; any
     * other failure is not caught here.
     */
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Scales the image to fit the given box while keeping its aspect ratio. When maxWidth or
     * maxHeight is 0 or negative, the image is returned unchanged.
     */
    fun resizeMaxWidth(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {

        if (maxHeight > 0 && maxWidth > 0) {
            val width = image.width
            val height = image.height
            val ratioBitmap = width.toFloat() / height.toFloat()
            val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

            var finalWidth = maxWidth
            var finalHeight = maxHeight
            // A landscape box fixes the height and derives the width from the image ratio: box 800
            // x 600 with a 400 x 400 image gives 600 x 600. Otherwise the width is fixed: box 600
            // x 800 with a 1000 x 500 image gives 600 x 300.
            if (ratioMax > 1) {
                finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
            } else {
                finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
        } else {
            return image
        }
    }

    /**
     * Returns true only when Google Play services report SUCCESS. For errors the user can fix, the
     * library's resolution dialog is shown under PLAY_SERVICES_RESOLUTION_REQUEST, and false is
     * still returned right away.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            }
            return false
        }
        return true
    }

    /**
     * Checks for a working internet connection by requesting an endpoint that answers 204 with an
     * empty body. It runs on the calling thread and waits up to 1.5 s to connect.
     */
    fun isInternetAvailable(context: Context): Boolean {

        // Installs a permit-all thread policy for the calling thread, so StrictMode does not flag
        // the network call below on that thread; the policy stays in place after this method
        // returns.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        if (isOnline(context)) {
            try {
                val urlc = URL("http://clients3.google.com/generate_204").openConnection() as HttpURLConnection
                urlc.setRequestProperty("User-Agent", "Android")
                urlc.setRequestProperty("Connection", "close")
                urlc.connectTimeout = 1500
                urlc.connect()
                // Requires both status 204 and a zero content length, so a network page that
                // intercepts the request with a 200 or a body counts as offline; any exception
                // also ends in false.
                return urlc.responseCode == 204 && urlc.contentLength == 0
            } catch (e: Exception) {

            }

        }
        return false
    }

    /**
     * Formats epoch milliseconds with the shared hourFormat, in whatever time zone that formatter
     * holds.
     */
    fun formatMyHour(time: Long): String {

        val date = Date(time)
        return hourFormat.format(date)
    }

    @Throws(ParseException::class)
    fun formatMyDate(dateString: String): Date {

        // Sets the shared dateFormat to UTC on each call before parsing, so any other code using
        // that same formatter afterwards also works in UTC.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.parse(dateString)
    }

    /**
     * Moves the view 150 px up over 500 ms; what happens at the end is left to
     * SlideUpAnimationListener, which is given the view.
     */
    fun slideUp(view: View) {
        val animate = TranslateAnimation(
                0f,                 // fromXDelta
                0f,                 // toXDelta
                0f,                 // fromYDelta
                -150f) // toYDelta
        animate.duration = 500
        animate.setAnimationListener(SlideUpAnimationListener(view))
        view.startAnimation(animate)
    }

    /**
     * Parses a UTC timestamp and renders it as hour then day, joined by one space, using the
     * shared formatters.
     */
    @Throws(ParseException::class)
    fun formatMyLastUpdate(dateString: String): String {
        val date = formatMyDate(dateString)
        return hourFormat.format(date) + " " + dayFormat.format(date)
    }

    /**
     * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
     * row. The query goes through the activity's managed cursor, so the activity handles the
     * cursor's lifecycle.
     */
    fun getRealPathFromURI(contentUri: Uri, context: Activity): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)

        val cursor = context.managedQuery(contentUri, proj, null, null, null)
        val column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }

    /**
     * Creates, if needed, a folder named after the app inside the public Pictures directory and
     * returns an unused-looking File there named "IMG_" plus a yyyyMMdd_HHmmss timestamp. The file
     * is not created on disk, and a failed mkdirs gives null.
     */
    @SuppressLint("SimpleDateFormat")
    fun getOutputMediaFile(type: Int, context: Context): File? {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.resources.getString(R.string.app_name))
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("photo", "APP_PREFERENCES failed to create directory")
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val mediaFile: File
        // type 1 is an image
        if (type == 1) {
            mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
        } else {
            return null
        }

        return mediaFile
    }

    /**
     * Decodes the whole byte array as an image; bytes that BitmapFactory cannot decode make it
     * return null.
     */
    fun convertToBitmap(data: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * Stores updateValue as the new update priority and updates the banner to match. DISABLED
     * hides it and NORMAL colours it, both returning false without a dialog. Any other value
     * builds a dialog and returns true: CRITICAL offers continue through updatesListener, and
     * anything else offers only exit, which finishes the activity.
     */
    fun showUpdateDialog(updateValue: Int, activity: Activity, updatesListener: (DialogInterface, Int) -> Unit,
                         updateAvailableView: TextView): Boolean {

        updateAvailableView.setOnClickListener(UpdateDialogStoreClickListener(activity))

        // The previous priority is read before the new one is written, so the comparison at the
        // end can tell whether this level is higher than what was stored before.
        val priority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        App.instance.preferences.edit().putInt("UPDATE_PRIORITY", updateValue).apply()

        // These early returns skip the dialog, but the new value has already been saved and the
        // store click listener is already attached.
        if (updateValue == UPDATE_DISABLED) {
            updateAvailableView.visibility = View.GONE
            return false
        } else if (updateValue == UPDATE_NORMAL) {
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            updateAvailableView.visibility = View.VISIBLE
            return false
        }

        val builder = android.app.AlertDialog.Builder(activity)

        builder.setTitle(activity.getString(R.string.updates_dialog)).setPositiveButton(activity.getString(R.string.update), UpdateDialogConfirmClickListener(activity))
        updateAvailableView.visibility = View.VISIBLE
        // Only exactly UPDATE_CRITICAL gets a way to continue; any other value reaching this point
        // is treated as a forced update.
        if (updateValue == UPDATE_CRITICAL) {
            builder.setMessage(activity.getString(R.string.updates_normal))
            builder.setNegativeButton(activity.getString(R.string.continue_string), updatesListener)
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
        } else {
            builder.setMessage(activity.getString(R.string.updates_forced))
            builder.setNegativeButton(activity.getString(R.string.exit), DialogFinishClickListener(FINISH_WITH_OK, activity))
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
        }
        // The dialog appears only when the new value is numerically higher than the stored one, so
        // the same level is not announced again on later calls; the return value is true either
        // way.
        if (updateValue > priority) {
            builder.setCancelable(false).create().show()
        }

        return true
    }

    fun goToGoogleStore(activity: Activity) {

        val storeLink = App.instance.preferences.getString("STORE_LINK", "market://details?id=" + activity.applicationContext.packageName)
        Log.e("BO", "App package: $storeLink")
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)))
    }

    /**
     * Reads this app's versionCode, falling back to 1 if the package lookup fails.
     */
    fun getVersionCode(context: Context): Int {
        var code: Int = 1

        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            code = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return code
    }

    /**
     * Works out the same leftover height as getLeftSpace and posts it, with all the parts, to
     * ContentHeightRunnable on the main thread. Nothing happens until "SCREEN_HEIGHT" has been
     * stored.
     */
    fun setContentWithLeftSpace(activity: Activity, view: View) {

        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)

        if (screenHeight != -1) {
            val bigSliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabDimen = activity.resources.getDimension(R.dimen.tab_dimen).toInt()

            var statusBarHeight = 0
            val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = activity.resources.getDimensionPixelSize(resourceId)
            }

            var tabsHeight = 0
            val tabsResourceId = activity.resources.getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            if (tabsResourceId > 0) {
                tabsHeight = activity.resources.getDimensionPixelSize(tabsResourceId)
            }

            // Posting through the main Looper queues the work after the current layout pass
            // instead of applying it in the middle of the current call.
            val handler = Handler(Looper.getMainLooper())
            handler.post(ContentHeightRunnable(screenHeight, tabsHeight, bigSliderHeight, tabDimen, statusBarHeight, view))
        }
    }

    /**
     * Returns the vertical space left after removing the bottom tabs, big slider, tab dimension
     * and status bar from the stored screen height, or -1 when "SCREEN_HEIGHT" is unknown. A
     * system dimension that cannot be found counts as 0.
     */
    fun getLeftSpace(activity: Activity, view: View): Int {

        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)

        if (screenHeight != -1) {
            val bigSliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabDimen = activity.resources.getDimension(R.dimen.tab_dimen).toInt()

            var statusBarHeight = 0
            val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = activity.resources.getDimensionPixelSize(resourceId)
            }

            var tabsHeight = 0
            val tabsResourceId = activity.resources.getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            if (tabsResourceId > 0) {
                tabsHeight = activity.resources.getDimensionPixelSize(tabsResourceId)
            }

            // Example: 1920 - 168 tabs - 600 slider - 144 tab dimen - 72 status bar leaves 936 px.
            return screenHeight - tabsHeight - bigSliderHeight - tabDimen - statusBarHeight
        }
        return -1
    }

    /**
     * Parses a colour string, adding "#" when it is missing, so "FF0000" and "#FF0000" give the
     * same red. Null or unparseable text falls back to the back_row_color resource.
     */
    fun getColor(color: String?, context: Activity): Int {
        if (color != null) {

            var colorVal = color
            // The prefix is only added, never checked, so names such as "red" turn into "#red" and
            // fall through to the fallback colour.
            if (!colorVal.startsWith("#")) {
                colorVal = "#$color"
            }

            try {
                return android.graphics.Color.parseColor(colorVal)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        }
        return context.resources.getColor(R.color.back_row_color)
    }

    /**
     * Uses the stored "lat|lng" preference as the map centre when it is present and parses, for
     * example "1.5|2.5" gives LatLng(1.5, 2.5). An empty preference, a single part, or numbers
     * that do not parse fall back to userOrDefaultPosition.
     */
    fun centermap(activity: Activity,mGoogleApiClient: GoogleApiClient): LatLng {
        if (App.instance.preferences.getString("PARAMS_MAPCENTERCOORDINATES", "") != "") {
            val centercoord = App.instance.preferences.getString("PARAMS_MAPCENTERCOORDINATES", "")
            // split takes the pipe as a literal delimiter, not a regex, so no escaping is needed;
            // parts after the second are ignored.
            val coordarray = centercoord.split("|");
            try {
                if (coordarray.size > 1) {
                    return LatLng(coordarray[0].toDouble(), coordarray[1].toDouble())
                }
            } catch (e: NumberFormatException) {
                return userOrDefaultPosition(activity,mGoogleApiClient)
            }

        }
        return userOrDefaultPosition(activity,mGoogleApiClient)
    }

    /**
     * When centerUser is set and fine location is granted, it returns the fused provider's last
     * known location, which needs mGoogleApiClient to be connected. Otherwise it returns the fixed
     * coordinates below.
     */
    fun userOrDefaultPosition(activity: Activity, mGoogleApiClient:GoogleApiClient): LatLng {
        if (centerUser && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            // Without a last known location yet, the fixed coordinates below are used.
            if (lastLocation != null) {
                return LatLng(lastLocation.latitude, lastLocation.longitude)
            }
        }
        val personLatitude = "39.2204519".toDouble()
        val personLongitude = "-8.1988817".toDouble()
        return LatLng(personLatitude, personLongitude)
    }

    /**
     * Shows the search bar, fills its autocomplete with every info item from the database, focuses
     * the field and asks for the soft keyboard. Selecting a result and closing the bar are handled
     * by the two listeners, which receive the bar, the field, the fragment and the root view.
     */
    fun setupSearchBar(current: Fragment, rootView: View, menu: String) {
        val searchLinearLayout = rootView.findViewById<LinearLayout>(R.id.search_bar)
        searchLinearLayout.visibility = View.VISIBLE

        val searchEditText = rootView.findViewById<AutoCompleteTextView>(R.id.search)

        // The list is built once when the bar opens, so items stored later do not appear until
        // setupSearchBar runs again.
        val infoItemsList = App.instance.database.allInfoItems()
        val adapter = SearchAdapter(rootView.context, ArrayList<Item>(infoItemsList))
        searchEditText.setAdapter(adapter)
        searchEditText.requestFocus()

        val imgr = current.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)

        searchEditText.onItemClickListener = SearchItemClickListener(adapter, searchLinearLayout, searchEditText, current, rootView)

        rootView.findViewById<View>(R.id.close_search).setOnClickListener(SearchBarCloseClickListener(searchLinearLayout, searchEditText, current, rootView))
    }

    /**
     * Fixed set of labels with no fields or behaviour of their own; callers use only the constant
     * names.
     */
    enum class AnalyticsAppCenter {
        MainScreen,
        Live,
        Directo,
        Map,
        Classifications,
        StageDetail,
        ParticipantDetail,
        NewsDetail,
        Selfies,
        TeamDetail,
        TeamList,
        ListWithTheme,
        MapDetail,
        Weather,
        SelfiesGallery,
        Login
    }
}
