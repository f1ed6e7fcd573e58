/*
 * Builds a menu screen that sends the user to list screens, to social links and to a profile
 * screen. onCreateView stores the shared preferences, and onViewCreated relies on them being set
 * first. onViewCreated then shows the user photo, wires the menu buttons, and hides each social
 * button whose preference is empty. The YouTube button starts FetchVideos with this fragment as
 * its IYoutube callback, and postExecuteMethod opens the Youtube screen with the result. onResume
 * reloads the photo, and onRequestPermissionsResult opens TakeAPhoto once photo permissions are
 * granted.
 */
package pt.aldalor.ecc2019.main_menu

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.BuildConfig
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.PHOTO_PERMISSIONS
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.lists.small_rows_list.DetailedList
import pt.aldalor.ecc2019.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.ecc2019.photos.selfie.TakeAPhoto
import pt.aldalor.ecc2019.social_networks.Twitter
import pt.aldalor.ecc2019.social_networks.youtube.FetchVideos
import pt.aldalor.ecc2019.social_networks.youtube.IYoutube
import pt.aldalor.ecc2019.social_networks.youtube.VideoItem
import pt.aldalor.ecc2019.social_networks.youtube.Youtube
import pt.aldalor.ecc2019.user_profile.UserProfile


/**
 * Ten screen themes are taken by position from the generated array, at indices 7 to 16 in order;
 * each button below passes one of them to its screen as "INFO_THEME".
 */
val ABOUTECC_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(7)
val CAPTAINS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(8)
val CONTACTSEC_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(9)
val DOWNLOADS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(10)
val NEWSEC_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(11)
val PARTICIPATIONPOINTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(12)
val ROLLOFHONOUR_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(13)
val TROPHYWINNERS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(14)
val TEAMS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(15)
val TOURNAMENTSFINALRANKING_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(16)

/**
 * Must be hosted by MainActivity, because every navigation step casts activity to it and a
 * different host would throw ClassCastException.
 */
class MoreEcc : Fragment(), IYoutube {
    // Nullable and used with !! everywhere, so any use before onCreateView runs throws; it is
    // assigned there, before onViewCreated reads it.
    private var preferences: SharedPreferences? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        preferences = App.instance.preferences

        return inflater.inflate(R.layout.fragment_more_ecc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val userPhotoView = view.findViewById<ImageView>(R.id.user_photo)

        // onResume runs after this, so on first display the photo is loaded here and then again in
        // onResume.
        fetchUserPicture(userPhotoView)
        userPhotoView.setOnClickListener{ (activity as MainActivity).performTransaction(UserProfile()) }
        // The login label forwards its click to the photo, so both open UserProfile.
        view.findViewById<View>(R.id.login_label).setOnClickListener { userPhotoView.performClick() }

        //Set listeners for buttons
        requireView().findViewById<Button>(R.id.about_bt).setOnClickListener {
            // Every menu button follows one pattern: a new Bundle holds only the theme under
            // "INFO_THEME" and is set as the arguments of a fresh fragment before the transaction;
            // about, contacts, roll of honour, trophy, teams and tournaments use DetailedList.
            val bundle = Bundle()
            bundle.putString("INFO_THEME", ABOUTECC_THEME)

            val fragment = DetailedList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.captains_meeting_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", CAPTAINS_THEME)

            // Captains, downloads, news and participation points use ViewPagerWithList instead of
            // DetailedList, with the same single argument.
            val fragment = ViewPagerWithList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.contacts_ecc_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", CONTACTSEC_THEME)

            val fragment = DetailedList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.downloads_ecc_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", DOWNLOADS_THEME)

            val fragment = ViewPagerWithList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.news_ecc_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", NEWSEC_THEME)

            val fragment = ViewPagerWithList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.participant_points_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", PARTICIPATIONPOINTS_THEME)

            val fragment = ViewPagerWithList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.roll_honour_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", ROLLOFHONOUR_THEME)

            val fragment = DetailedList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.trophy_ecc_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", TROPHYWINNERS_THEME)

            val fragment = DetailedList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.teams_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", TEAMS_THEME)

            val fragment = DetailedList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.tournaments_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", TOURNAMENTSFINALRANKING_THEME)

            val fragment = DetailedList()
            fragment.arguments = bundle

            (activity as MainActivity).performTransaction(fragment)
        }

        //Set listeners for bottom buttons
        //Manage facebook button
        if(preferences!!.getString("PARAMS_FACEBOOKLINK", "") == "")
            // Hiding happens once, when the view is built, but each click handler reads the
            // preference again at click time, so a value changed later is used then.
            requireView().findViewById<ImageButton>(R.id.facebook_bt_ecc).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.facebook_bt_ecc).setOnClickListener {
            // With an empty link the click does nothing; otherwise the stored text is parsed as a
            // URI and handed to whatever activity handles ACTION_VIEW.
            if (preferences!!.getString("PARAMS_FACEBOOKLINK", "") != "") {
                //Fetch facebook URL
                val uri = Uri.parse(preferences!!.getString("PARAMS_FACEBOOKLINK", ""))

                val i = Intent(Intent.ACTION_VIEW, uri)
                startActivity(i)
            }
        }

        //Manage twitter button
        if(preferences!!.getString("PARAMS_TWITTERID", "") == "") 
            requireView().findViewById<ImageButton>(R.id.twitter_bt_ecc).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.twitter_bt_ecc).setOnClickListener {
            // The connectivity check runs before the ID check, so a device that is offline shows
            // the toast even if no Twitter ID is stored.
            if (Utils.isOnline(activity!!)) {
                if (preferences!!.getString("PARAMS_TWITTERID", "") != "") {
                    //Fetch twitter ID
                    (activity as MainActivity).performTransaction(Twitter.newInstance(preferences!!.getString("PARAMS_TWITTERID", "")!!, true))
                }
            } else
                Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
        }

        //Manage Instagram button
        if(preferences!!.getString("PARAMS_INSTAGRAMLINK", "") == "") 
            requireView().findViewById<ImageButton>(R.id.instagram_bt_ecc).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.instagram_bt_ecc).setOnClickListener {
            if (preferences!!.getString("PARAMS_INSTAGRAMLINK", "") != "") {
                //Fetch Instagram URL
                val uri = Uri.parse(preferences!!.getString("PARAMS_INSTAGRAMLINK", ""))

                val i = Intent(Intent.ACTION_VIEW, uri)
                startActivity(i)
            }
        }

        //Manage YouTube button
        if(preferences!!.getString("PARAMS_YOUTUBECHANNELID", "") == "" && 
            preferences!!.getString("PARAMS_YOUTUBEPLAYLISTID", "") == "")
            // Hidden only when both IDs are empty; one non-empty ID keeps the button visible.
            requireView().findViewById<ImageButton>(R.id.youtube_bt_ecc).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.youtube_bt_ecc).setOnClickListener {
            if (Utils.isOnline(activity!!)) {
                // A channel ID wins over a playlist ID, and the last argument is true for the
                // channel and false for the playlist; with an empty channel ID and a stored
                // playlist ID, the playlist branch runs with false.
                if (preferences!!.getString("PARAMS_YOUTUBECHANNELID", "") != "")
                    FetchVideos(this, activity, preferences!!.getString("PARAMS_YOUTUBECHANNELID", ""), true)
                        .execute()
                else
                    FetchVideos(this, activity, preferences!!.getString("PARAMS_YOUTUBEPLAYLISTID", ""), false)
                        .execute()
            } else
                Toast.makeText(activity!!, getString(R.string.need_internet),
                    Toast.LENGTH_SHORT
                ).show()
        }

        //Manage WebSite button
        if(preferences!!.getString("PARAMS_WEBSITESOCIALLINK", "") == "")
            requireView().findViewById<ImageButton>(R.id.website_bt_ecc).visibility = View.GONE
        // There is no emptiness check inside this handler, so it depends on the GONE step above to
        // keep an empty link from being clicked.
        requireView().findViewById<ImageButton>(R.id.website_bt_ecc).setOnClickListener {
            //Fetch website URL
            val uri = Uri.parse(preferences!!.getString("PARAMS_WEBSITESOCIALLINK", ""))

            val i = Intent(Intent.ACTION_VIEW, uri)
            startActivity(i)
        }
    }

    override fun onResume() {
        // The choice is made by "Username" and not by "ProfilePicture": a stored username hides
        // the login label, and an empty one shows it; both paths load "ProfilePicture".
        if(App.instance.preferences.getString("Username", "") != "")
            fetchUserPicture(requireView().findViewById<ImageView>(R.id.user_photo))
        else
            fetchDefaultUserPicture(requireView().findViewById<ImageView>(R.id.user_photo))

        super.onResume()
    }

    override fun postExecuteMethod(videos: ArrayList<VideoItem?>, nextPageToken : String?, isChannel: Boolean) {
        // Left before the videos came: there is no screen to open them on.
        if (!isAdded) return
        // Keys match what the Youtube screen receives: the list as Serializable under "VIDEOS",
        // the fixed theme "YOUTUBE", and the flag under "IS_CHANNEL".
        val bundle = Bundle()
        bundle.putSerializable("VIDEOS", videos)
        bundle.putString("INFO_THEME", "YOUTUBE")
        bundle.putBoolean("IS_CHANNEL", isChannel)
        // "NEXT_PAGE_TOKEN" is added only when a token exists, so a null token leaves the key
        // absent rather than stored as null.
        if (nextPageToken != null)
            bundle.putString("NEXT_PAGE_TOKEN", nextPageToken)

        val youtubeFragment: Fragment = Youtube()
        youtubeFragment.arguments = bundle

        (activity as MainActivity).performTransaction(youtubeFragment)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only PHOTO_PERMISSIONS is handled; other request codes, and denied photo requests, cause
        // no navigation.
        when(requestCode) {
            PHOTO_PERMISSIONS -> {
                if(Utils.checkGrantedPermissions(grantResults))
                    (activity as MainActivity).performTransaction(TakeAPhoto())
            }
        }
    }

    // Glide.with(this) ties the request to this fragment's lifecycle; the image is cached on disk,
    // shown as a circle, and the login placeholder stays until it loads.
    private fun fetchUserPicture(userPhoto: ImageView?) {
        val image = preferences!!.getString("ProfilePicture", "")

        // When the stored picture equals this fixed address no load is started, so the ImageView
        // keeps whatever it showed before.
        if(image != "https://storage.example/filesevent/2036_photo.jpg")
            Glide.with(this).load(image)
                .apply(
                    RequestOptions().diskCacheStrategy(
                        DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.login_template)
                        .circleCrop()).into(userPhoto!!)

        // The label is hidden in both branches; INVISIBLE keeps its space in the layout, unlike
        // GONE.
        val loginLabel = requireView().findViewById<TextView>(R.id.login_label)
        loginLabel.visibility = View.INVISIBLE
    }

    // Used when no username is stored; it loads "ProfilePicture" with the same options but without
    // the fixed-address comparison, then makes the login label visible again.
    private fun fetchDefaultUserPicture(userPhoto: ImageView?) {
       
        val image = preferences!!.getString("ProfilePicture", "")

        Glide.with(this).load(image)
            .apply(
                RequestOptions().diskCacheStrategy(
                    DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()).into(userPhoto!!)

        val loginLabel = requireView().findViewById<TextView>(R.id.login_label)
        loginLabel.visibility = View.VISIBLE
    }
}
