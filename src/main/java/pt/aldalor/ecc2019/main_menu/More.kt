/*
 * Builds the "more" menu screen: a fragment whose buttons each open another screen through
 * MainActivity.performTransaction, often passing a Bundle whose "INFO_THEME" string picks the
 * content. Link and id strings stored in the app's SharedPreferences decide which social buttons
 * are shown and what they open. The YouTube button starts a FetchVideos task, and that task
 * reports back through postExecuteMethod. The profile picture and login label are set when the
 * view is created and again on every resume, depending on whether a Username is stored.
 * preferences is assigned in onCreateView, so onViewCreated, onResume and the picture helpers all
 * depend on that call having run first.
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

import java.util.ArrayList

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.BuildConfig
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.PHOTO_PERMISSIONS
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019.WebviewSimple
import pt.aldalor.ecc2019.classifications.TeamsParticipantsListFragment
import pt.aldalor.ecc2019.lists.small_rows_list.DetailedList
import pt.aldalor.ecc2019.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.ecc2019.map.Maps
import pt.aldalor.ecc2019.networking.Networking
import pt.aldalor.ecc2019.networking.NetworkingList
import pt.aldalor.ecc2019.photos.gallery.ImageGrid
import pt.aldalor.ecc2019.photos.selfie.TakeAPhoto
import pt.aldalor.ecc2019.social_networks.Twitter
import pt.aldalor.ecc2019.social_networks.youtube.FetchVideos
import pt.aldalor.ecc2019.social_networks.youtube.IYoutube
import pt.aldalor.ecc2019.social_networks.youtube.VideoItem
import pt.aldalor.ecc2019.social_networks.youtube.Youtube
import pt.aldalor.ecc2019.user_profile.UserProfile


/**
 * Theme names are read from BuildConfig at indexes one through six. These top-level values are
 * initialized together on first use, and a theme array with fewer than seven entries makes that
 * initialization throw.
 */
val MOSCOW_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(1)
val GALLERY_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(2)
val HOTELS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(3)
val PARTIES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(4)
val INFOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(5)
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(6)

/**
 * Implements IYoutube so the video fetch started from the YouTube button can call back into
 * postExecuteMethod.
 */
class More : Fragment(), IYoutube {

    // Assigned in onCreateView; reading it before then throws
    // UninitializedPropertyAccessException.
    private lateinit var preferences : SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        preferences = App.instance.preferences

        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Always loads the stored picture and hides the login label here. onResume, which runs
        // afterwards, applies the choice again based on whether a Username is stored.
        fetchUserPicture(view.findViewById(R.id.userimage))

        requireView().findViewById<Button>(R.id.em_destaque_bt).setOnClickListener {
            val info = Bundle()
            // Unlike the other list screens, the theme here is the localized highlights label
            // rather than a BuildConfig theme.
            info.putString("INFO_THEME", getString(R.string.highlights_label))
            val fragment = ViewPagerWithList()
            fragment.arguments = info
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<ImageView>(R.id.userimage).setOnClickListener {
            var fragment = UserProfile()
            (activity as MainActivity).performTransaction(fragment)
        }
        // Tapping the login text acts exactly like tapping the picture, so it also opens
        // UserProfile.
        view.findViewById<View>(R.id.login_label).setOnClickListener { view.findViewById<View>(R.id.userimage).performClick() }

        requireView().findViewById<Button>(R.id.moscow_bt).setOnClickListener {
            val info = Bundle()
            info.putString("INFO_THEME", MOSCOW_THEME)
            val fragment = DetailedList()
            fragment.arguments = info
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<Button>(R.id.feed_bt).setOnClickListener {
            var fragment = Networking()
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<Button>(R.id.mapa_bt).setOnClickListener {
            var fragment = Maps()
            (activity as MainActivity).performTransaction(fragment)
        }

        //Team Participants
        requireView().findViewById<Button>(R.id.team_bt).setOnClickListener {

            // The unchecked cast needs getTeams to return an ArrayList at run time; any other List
            // type makes the click throw ClassCastException.
            val datalist = App.instance.database.getTeams(DBHelper.NO_LIMIT)

            (activity as MainActivity).performTransaction(
                TeamsParticipantsListFragment.newInstance(
                    datalist as ArrayList<Team>,
                    getString(R.string.team_label)
                )
            )
        }

        requireView().findViewById<Button>(R.id.galeria_bt).setOnClickListener {
            val info = Bundle()
            info.putString("INFO_THEME", GALLERY_THEME)
            val fragment = ImageGrid()
            fragment.arguments = info
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<Button>(R.id.registration_bt).setOnClickListener {
            // Two gates apply in order. With no stored registration link the user sees "not
            // available". With a link but no connection the user sees the need-internet message.
            // Only when both pass does WebviewSimple open on that URL.
            if (preferences.getString("PARAMS_WEBVIEWLINK", "") != "") {
                if (Utils.isOnline(activity!!)) {
                    val info = Bundle()
                    info.putString("INFO_THEME",getString(R.string.registration_label))
                    info.putString("URL", preferences.getString("PARAMS_WEBVIEWLINK", ""))
                    val fragment = WebviewSimple()
                    fragment.arguments = info
                    (activity as MainActivity).performTransaction(fragment)
                }
                else {
                    Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            }
        }

        requireView().findViewById<Button>(R.id.selfies_bt).setOnClickListener {
            // When this returns false no screen opens now. The camera screen then opens only from
            // onRequestPermissionsResult, once results for PHOTO_PERMISSIONS arrive and are
            // accepted.
            if (Utils.checkPhotoPermissions(this)) {
                var fragment = TakeAPhoto()
                (activity as MainActivity).performTransaction(fragment)
            }
        }

        requireView().findViewById<Button>(R.id.hotels_bt).setOnClickListener {
            val info = Bundle()
            info.putString("INFO_THEME", HOTELS_THEME)
            val fragment = ViewPagerWithList()
            fragment.arguments = info
            (activity as MainActivity).performTransaction(fragment)

        }

        requireView().findViewById<Button>(R.id.parties_bt).setOnClickListener {
            val info = Bundle()
            info.putString("INFO_THEME", PARTIES_THEME)
            val fragment = ViewPagerWithList()
            fragment.arguments = info
            (activity as MainActivity).performTransaction(fragment)

        }

        requireView().findViewById<Button>(R.id.contacts_bt).setOnClickListener {
            val info = Bundle()
            info.putString("INFO_THEME", CONTACTS_THEME)
            val fragment = DetailedList()
            fragment.arguments = info
            (activity as MainActivity).performTransaction(fragment)
        }

        // VISIBILITY OF Social Media
        if (preferences.getString("PARAMS_FACEBOOKLINK", "") == "") {
            val imgButton = requireView().findViewById<ImageButton>(R.id.facebook_bt)
            imgButton.visibility = View.GONE
        }
        // The button is hidden when the link is empty, but the listener is still attached and
        // checks the link again, so a click with an empty link does nothing.
        requireView().findViewById<ImageButton>(R.id.facebook_bt).setOnClickListener {
            if (preferences.getString("PARAMS_FACEBOOKLINK", "") != "") {
                val uri = Uri.parse(preferences.getString("PARAMS_FACEBOOKLINK", ""))
                val intent = Intent(Intent.ACTION_VIEW,uri)
                startActivity(intent)
            }
        }
        if (preferences.getString("PARAMS_TWITTERID", "") == "") {
            val imgButton = requireView().findViewById<ImageButton>(R.id.twitter_bt)
            imgButton.visibility = View.GONE
        }
        requireView().findViewById<ImageButton>(R.id.twitter_bt).setOnClickListener {
            // Connectivity is checked before the id. Offline, the need-internet message shows;
            // online with an empty id, the click does nothing.
            if (Utils.isOnline(activity!!)) {
                if (preferences.getString("PARAMS_TWITTERID", "") != "")
                    (activity as MainActivity).performTransaction(Twitter.newInstance(preferences.getString("PARAMS_TWITTERID", ""), true))
            } else {
                Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
            }
        }
        if (preferences.getString("PARAMS_INSTAGRAMLINK", "") == "") {
            val imgButton = requireView().findViewById<ImageButton>(R.id.instagram_bt)
            imgButton.visibility = View.GONE
        }
        requireView().findViewById<ImageButton>(R.id.instagram_bt).setOnClickListener {
            if (preferences.getString("PARAMS_INSTAGRAMLINK", "") != "") {
                val uri = Uri.parse(preferences.getString("PARAMS_INSTAGRAMLINK", ""))
                val intent = Intent(Intent.ACTION_VIEW,uri)
                startActivity(intent)
            }
        }


        // The button stays visible if either the channel id or the playlist id is set. A click
        // fetches the channel's videos, or the playlist's when no channel id is set.
        if (preferences.getString("PARAMS_YOUTUBECHANNELID", "") == "" &&  preferences.getString("PARAMS_YOUTUBEPLAYLISTID", "") == "") {
            val imgButton = requireView().findViewById<ImageButton>(R.id.youtube_bt)
            imgButton.visibility = View.GONE
        }
        requireView().findViewById<ImageButton>(R.id.youtube_bt).setOnClickListener {
            if (Utils.isOnline(activity!!)) {
                if (preferences.getString("PARAMS_YOUTUBECHANNELID", "") != "")
                    // The boolean tells FetchVideos whether the id is a channel id, and it comes
                    // back as isChannel in postExecuteMethod.
                    FetchVideos(this, activity, preferences.getString("PARAMS_YOUTUBECHANNELID",""), true).execute()
                else
                    FetchVideos(this, activity, preferences.getString("PARAMS_YOUTUBEPLAYLISTID", ""), false).execute()
            } else {
                Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
            }
        }
        // Hidden when PARAMS_WEBSITESOCIALLINK is empty; a click opens that link.
        if (preferences.getString("PARAMS_WEBSITESOCIALLINK", "") == "") {
            val imgButton = requireView().findViewById<ImageButton>(R.id.website_bt)
            imgButton.visibility = View.GONE
        }
        requireView().findViewById<ImageButton>(R.id.website_bt).setOnClickListener {
            // Unlike the other link buttons, this listener does not check for an empty link; the
            // button is visible only when the link was non-empty at view creation.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getString("PARAMS_WEBSITESOCIALLINK", "")))
            startActivity(intent)
        }

        requireView().findViewById<Button>(R.id.contacts_users_bt).setOnClickListener {
            var fragment = NetworkingList()
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<Button>(R.id.search_bt).setOnClickListener {
            Utils.setupSearchBar(this, view, "MainMenu")
        }
    }

    override fun onResume() {

        // A stored Username selects the stored picture with the login label hidden. With no
        // Username, the default path shows the label. This way every return to this screen
        // reflects the current login state.
        if (App.instance.preferences.getString("Username", "")!="") {
            fetchUserPicture(requireView().findViewById(R.id.userimage))
        }else{
            fetchDefaultUserPicture(requireView().findViewById(R.id.userimage))
        }
        super.onResume()
    }

    // Called by the FetchVideos task with the fetched list. The Bundle carries the videos as a
    // Serializable, the fixed "YOUTUBE" theme and the channel flag to the Youtube screen.
    override fun postExecuteMethod(
        videos: ArrayList<VideoItem>,
        nextPageToken: String?,
        isChannel: Boolean
    ) {
        // Left before the videos came: there is no screen to open them on.
        if (!isAdded) return
        val info = Bundle()
        info.putSerializable("VIDEOS", videos)
        info.putString("INFO_THEME", "YOUTUBE")
        info.putBoolean("IS_CHANNEL", isChannel)
        // When there is no further page, the key is left out rather than stored as null, so
        // Youtube finds it absent.
        if (nextPageToken != null)
            info.putString("NEXT_PAGE_TOKEN", nextPageToken)
        val fragment = Youtube()
        fragment.arguments = info
        (activity as MainActivity).performTransaction(fragment)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the photo request code is handled. The camera screen opens when
        // Utils.checkGrantedPermissions accepts the grant results; otherwise nothing happens.
        if (requestCode == PHOTO_PERMISSIONS) {
            if (Utils.checkGrantedPermissions(grantResults)) {
                var fragment = TakeAPhoto()
                (activity as MainActivity).performTransaction(fragment)
            }
        }
    }

    // Used when a Username is stored, and once on view creation. It loads the ProfilePicture
    // preference into the given view and hides the login label.
    private fun fetchUserPicture(userPhoto: ImageView?) {

        val url = preferences.getString(
            "ProfilePicture", ""
        )

        // When the stored URL equals this fixed address, no load starts, so the view keeps
        // whatever image it already shows. The login label is hidden in both cases.
        if (url != "https://storage.sample-org.example/filesevent/2036_photo.jpg") {
            // Glide.with(this) ties the request to this fragment's lifecycle. The placeholder
            // shows while loading, the result is cropped to a circle, and DiskCacheStrategy.ALL
            // caches both the source and the transformed image. userPhoto!! throws if no view was
            // passed.
            Glide
                .with(this)
                .load(url)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.login_template)
                        .circleCrop()
                )
                .into(userPhoto!!)
        }
        val textField : TextView = requireView().findViewById(R.id.login_label)
        textField.visibility = View.INVISIBLE
    }

    // Used when no Username is stored. It starts the same Glide request as fetchUserPicture, but
    // without the fixed-address check, so a load always begins. It then shows the login label,
    // whose tap leads to UserProfile.
    private fun fetchDefaultUserPicture(userPhoto: ImageView?) {

        val url = preferences.getString(
            "ProfilePicture", ""
        )

        Glide
            .with(this)
            .load(url)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            )
            .into(userPhoto!!)

        val textField : TextView = requireView().findViewById(R.id.login_label)
        textField.visibility = View.VISIBLE
    }

}
