/*
 * Robolectric tests of the Twitter, YouTube, Spotify and social-link screens. Before each test,
 * TWITTER_URL and YOUTUBE_URL point at the test server; each test then stores PARAMS_ preferences
 * naming accounts, channels or links, starts the app and follows a button, a home tab or a detail
 * tab. Screens are read as lists of their TextView texts, and request paths are checked through
 * path. Several tests also check that a video fetch finishing after its screen is left opens
 * nothing, and that reloaded parameters add and drop home tabs in step with the pager.
 */
package pt.aldalor.ecc2019.social_networks

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.AppTestBase
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.classifications.details.ParticipantDetailFrag
import pt.aldalor.ecc2019.classifications.details.TeamDetailFrag
import pt.aldalor.ecc2019.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.ecc2019.main_menu.MainMenu
import pt.aldalor.ecc2019.main_menu.More
import pt.aldalor.ecc2019.main_menu.top_five.Spotify
import pt.aldalor.ecc2019.social_networks.youtube.VideoItem
import pt.aldalor.ecc2019.social_networks.youtube.Youtube
import pt.aldalor.ecc2019.social_networks.youtube.YoutubeDetailActivity
import java.lang.reflect.Proxy

/**
 * Twitter, YouTube, Spotify and the social links, each started from its button or tab, with the
 * Twitter and YouTube APIs on the test's server (settings TWITTER_URL and YOUTUBE_URL).
 */
class SocialNetworksTest : AppTestBase() {

    @Before
    fun pointApisAtServer() {
        // TWITTER_URL gets the /twitter/ path while YOUTUBE_URL is the server root, so the
        // youtube/v3 paths served below land directly under it.
        preferences.edit()
            .putString("TWITTER_URL", server.url("/twitter/").toString())
            .putString("YOUTUBE_URL", server.url("/").toString())
            .commit()
    }

    private fun params(vararg pairs: Pair<String, String>) {
        // Each pair is stored under PARAMS_ plus its key, so "TWITTERID" to "event" becomes
        // PARAMS_TWITTERID = "event".
        preferences.edit().apply { pairs.forEach { putString("PARAMS_" + it.first, it.second) } }.commit()
    }

    /**
     * Ids count down from 100, so the first text has the highest id (three texts give 100, 99,
     * 98), and the created_at hour is 1 followed by the index, so the first tweet is at 10 and the
     * second at 11.
     */
    private fun tweets(account: String, vararg texts: String) = texts.withIndex().joinToString(",", "[", "]") { (i, text) ->
        """{"id":${100 - i},"created_at":"Mon Jun 03 1$i:00:00 +0000 2019","text":"$text","user":{"name":"Name of $account","screen_name":"$account"}}"""
    }

    /**
     * Search items carry id.videoId and playlist items carry snippet.resourceId.videoId;
     * nextPageToken is written only when next is given, and each thumbnail points at the test
     * server.
     */
    private fun videos(vararg ids: String, next: String? = null, playlist: Boolean = false): String {
        val items = ids.joinToString(",") { id ->
            val snippet = """"title":"Title $id","description":"About $id","publishedAt":"2019-06-01T10:00:00Z","thumbnails":{"high":{"url":"${server.url("/$id.png")}"}}"""
            if (playlist) """{"snippet":{$snippet,"resourceId":{"videoId":"$id"}}}""" else """{"id":{"videoId":"$id"},"snippet":{$snippet}}"""
        }
        return """{${next?.let { "\"nextPageToken\":\"$it\"," } ?: ""}"items":[$items]}"""
    }

    /**
     * Walks the view tree depth first and collects every TextView's text in layout order; any
     * other leaf view adds nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    /**
     * Takes the last recorded request whose path contains part, so a repeated fetch is checked by
     * its latest call; last throws if there is none.
     */
    private fun path(part: String) = requests.last { it.path.contains(part) }.path

    /** Clicks [button], leaves its screen for [next] at once, and lets the video fetch deliver. */
    private fun clickAndLeave(button: View, next: Fragment) {
        button.performClick()
        activity.supportFragmentManager.beginTransaction().replace(R.id.main_container, next).commitNow()
        var done = false
        // runs after the fetch on the same serial executor, and delivers after it
        object : AsyncTask<Unit, Unit, Unit>() {
            override fun doInBackground(vararg params: Unit) {}
            override fun onPostExecute(result: Unit) { done = true }
        }.execute()
        // The block yields null until onPostExecute has set done on the main thread.
        await { done.takeIf { it } }
        // The top screen is still next, so the videos that arrived after leaving did not open a
        // Youtube screen.
        assertTrue(top() === next)
    }

    /** The tweets a social_networks.Twitter shows, once loaded. */
    private fun shownTweets(twitter: () -> Fragment?): List<List<String>> {
        // Waits until the tweets list has an adapter, then builds every row and reduces it to its
        // texts.
        val list = await { twitter()?.view?.findViewById<ListView>(R.id.tweets)?.takeIf { it.adapter != null } }
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }
    }

    private fun startedActivity(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun twitterTimelineFromMoreAndMoreEcc() {
        params("TWITTERID" to "event")
        serve("user_timeline.json", tweets("event", "Doors open", "Stage 1 at ten"))
        startApp()
        // The same checks run for More's Twitter button and More ECC's, going back after each so
        // the next tab click starts from the previous screen.
        for ((tab, button) in listOf(R.id.action_more to R.id.twitter_bt, R.id.action_more_new to R.id.twitter_bt_ecc)) {
            activity.findViewById<View>(tab).performClick()
            await { activity.findViewById<View>(button) }.performClick()
            val rows = shownTweets { top() as? Twitter }
            assertEquals(2, rows.size)
            assertEquals(listOf("Name of event", "Doors open"), listOf(rows[0].first(), rows[0].last()))
            // The second text is the handle line, starting with @ and the screen_name followed by
            // the date formatted from created_at.
            assertTrue(rows[0][1].startsWith("@event · 03 Jun 2019"))
            assertTrue(path("user_timeline.json").contains("screen_name=event"))
            assertEquals(getString(R.string.twitter_label), top()!!.view!!.findViewById<TextView>(R.id.title).text.toString())
            activity.onBackPressed()
            idle()
        }
    }

    @Test
    fun twitterTabsOfTeamAndRider() {
        // Countries, Teams and Participants answers link the rider to team 2 and country 1; the
        // tweets served for screen_name=riders and screen_name=ana match the OPT2 values.
        serve("Countries", """{"date":"d","deletes":[],"updates":[{"ID":1,"NAME":"Portugal","Images_many":[]}]}""")
        serve("Teams", """{"date":"d","deletes":[],"updates":[{"ID":2,"NAME":"Lisbon Riders","COUNTRY_ID":1,"OPT2":"riders","Images_many":[]}]}""")
        serve("Participants", """{"date":"d","deletes":[],"updates":[{"ID":3,"NAME":"Ana","COUNTRY_ID":1,"TEAM_ID":2,"DORSAL":"12","OPT2":"ana","Images_many":[]}]}""")
        serve("screen_name=riders", tweets("riders", "Ready to ride"))
        serve("screen_name=ana", tweets("ana", "Good legs today"))
        startApp()
        var synced = false
        // The test waits until getCountries answers through its listener before opening either
        // detail.
        App.instance.backOffice.getCountries(object : Listener<Any> {
            override fun onResponse(result: Any?) { synced = true }
        }, 0, 100, false)
        await { synced.takeIf { it } }

        // The team detail's Twitter tab is index 2 and the participant's is index 1; ids 2 and 3
        // are the served team and rider.
        for ((detail, tab) in listOf(TeamDetailFrag() to 2, ParticipantDetailFrag() to 1)) {
            detail.arguments = Bundle().apply { putInt("id", if (detail is TeamDetailFrag) 2 else 3); putString("theme", "") }
            activity.performTransaction(detail)
            await { detail.view?.findViewById<TabLayout>(R.id.tab_layout)?.getTabAt(tab) }.select()
            val rows = shownTweets { detail.childFragmentManager.fragments.firstOrNull { it is Twitter } }
            assertEquals(listOf(if (detail is TeamDetailFrag) "Ready to ride" else "Good legs today"), rows.map { it.last() })
            val page = detail.childFragmentManager.fragments.first { it is Twitter }.view!!
            // When Twitter is a tab page inside a detail, its navigation bar is GONE.
            assertEquals(View.GONE, page.findViewById<View>(R.id.navigation_bar).visibility)
        }
    }

    @Test
    fun homeTwitterShowsFiveNewestAndSeeMore() {
        params("TWITTERID" to "event")
        serve("user_timeline.json", tweets("event", "One", "Two", "Three", "Four", "Five"))
        startApp()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Three tabs: the two that start the strip, plus Twitter.
        assertEquals(3, tabs.tabCount)
        assertEquals(getString(R.string.twitter_label), tabs.getTabAt(2)!!.text)
        tabs.getTabAt(2)!!.select()
        // Six children means five tweets plus the see-more row; the timeline request asks for
        // count=5.
        val page = await { childOfHome<pt.aldalor.ecc2019.main_menu.top_five.Twitter>()?.view?.findViewById<LinearLayout>(R.id.child_container)?.takeIf { it.childCount == 6 } }
        assertTrue(path("user_timeline.json").contains("count=5"))
        assertEquals(listOf("One", "Two", "Three", "Four", "Five"), (0 until 5).map { texts(page.getChildAt(it)).last() })
        page.getChildAt(5).performClick()
        // See-more opens the full Twitter screen, which shows all five served tweets.
        assertEquals(5, shownTweets { top() as? Twitter }.size)
    }

    @Test
    fun youtubeChannelFromMoreWithNextPageAndVideo() {
        params("YOUTUBECHANNELID" to "channel")
        // The first page gives v1 and v2 with next token p2; the request with pageToken=p2 gets v3
        // and no token.
        serve("youtube/v3/search", videos("v1", "v2", next = "p2"))
        serve("pageToken=p2", videos("v3"))
        startApp()
        activity.findViewById<View>(R.id.action_more).performClick()
        await { activity.findViewById<View>(R.id.youtube_bt) }.performClick()
        val list = await { (top() as? Youtube)?.view?.findViewById<ListView>(R.id.videos) }
        assertTrue(path("youtube/v3/search").contains("channelId=channel"))
        assertEquals(listOf("Title v1", "About v1", "01 Jun 2019"), texts(list.adapter.getView(0, null, list)))

        // With two videos, adapter position 2 is the see-more row. Clicking it fetches page p2, so
        // position 2 becomes v3 and the count stays 3 because no further token came.
        list.adapter.getView(2, null, list).performClick()   // the "see more" row
        assertEquals("Title v3", await { list.adapter.getItem(2) as? VideoItem }.name)
        assertEquals(3, list.adapter.count)   // the last page: no "see more" row
        assertTrue(path("pageToken=p2").contains("channelId=channel"))

        // Position 1 is the second video, so the started intent carries videoId v2.
        list.performItemClick(list, 1, 1)
        val intent = startedActivity()
        assertEquals(YoutubeDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("v2", intent.getStringExtra("videoId"))
        val player = Robolectric.buildActivity(YoutubeDetailActivity::class.java, intent).setup().get()
        // The player's content holds a WebView as its first child, which loads the embed address
        // for v2 with autoplay.
        val webView = player.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://www.youtube.com/embed/v2?autoplay=1", shadowOf(webView).lastLoadedUrl)

        // left before the videos come, they open nothing
        activity.onBackPressed()
        clickAndLeave(await { activity.findViewById<View>(R.id.youtube_bt) }, MainMenu())
    }

    @Test
    fun youtubePlaylistFromMoreEccWhenNoChannel() {
        // Only a playlist id is set, so the playlistItems endpoint is the one fetched.
        params("YOUTUBEPLAYLISTID" to "playlist")
        serve("youtube/v3/playlistItems", videos("v7", playlist = true))
        startApp()
        activity.findViewById<View>(R.id.action_more_new).performClick()
        // The ECC YouTube button is awaited until visible before it is clicked.
        await { activity.findViewById<View>(R.id.youtube_bt_ecc)?.takeIf { it.visibility == View.VISIBLE } }.performClick()
        val list = await { (top() as? Youtube)?.view?.findViewById<ListView>(R.id.videos)?.takeIf { it.adapter.count == 1 } }
        assertTrue(path("youtube/v3/playlistItems").contains("playlistId=playlist"))
        list.performItemClick(list, 0, 0)
        assertEquals("v7", startedActivity().getStringExtra("videoId"))

        // left before the videos come, they open nothing
        activity.onBackPressed()
        clickAndLeave(await { activity.findViewById<View>(R.id.youtube_bt_ecc) }, MainMenu())
        // More's button fetches the playlist too
        activity.findViewById<View>(R.id.action_more).performClick()
        // After the late-fetch check, More's YouTube button is checked to fetch the same playlist.
        await { activity.findViewById<View>(R.id.youtube_bt)?.takeIf { it.visibility == View.VISIBLE } }.performClick()
        await { (top() as? Youtube)?.view?.findViewById<ListView>(R.id.videos)?.takeIf { it.adapter.count == 1 } }
    }

    @Test
    fun homeYoutubeShowsFiveNewestAndSeeMore() {
        params("YOUTUBECHANNELID" to "channel")
        // Answers are chosen by maxResults: the home page asks for 5 and the full screen for 10,
        // and the second answer's six videos plus a next token make seven rows.
        serve("maxResults=5", videos("v1", "v2", "v3", "v4", "v5", next = "p2"))
        serve("maxResults=10", videos("v1", "v2", "v3", "v4", "v5", "v6", next = "p3"))
        startApp()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(getString(R.string.youtube), tabs.getTabAt(2)!!.text)
        tabs.getTabAt(2)!!.select()
        val page = await { childOfHome<pt.aldalor.ecc2019.main_menu.top_five.Youtube>()?.view?.findViewById<LinearLayout>(R.id.child_container)?.takeIf { it.childCount == 6 } }
        // Child 4 is the fifth video; its texts are title, description and the formatted date.
        assertEquals(listOf("Title v5", "About v5", "01 Jun 2019"), texts(page.getChildAt(4)))
        page.getChildAt(4).performClick()
        assertEquals("v5", startedActivity().getStringExtra("videoId"))
        page.getChildAt(5).performClick()
        val list = await { (top() as? Youtube)?.view?.findViewById<ListView>(R.id.videos) }
        assertEquals(7, list.adapter.count)   // six videos and the "see more" row

        // left before the videos come, they open nothing
        activity.onBackPressed()
        // Clicks see-more on the home page and leaves for More before its videos arrive.
        clickAndLeave(page.getChildAt(5), More())
    }

    @Test
    fun videoButtonsOfHomeSliderAndInfoDetail() {
        // Highlight 7 has a "Video Link" option holding a YouTube watch link; both the home slider
        // and InfoDetailFragment are checked to start the player with videoId abc123.
        serve("Highlights", """{"date":"d","deletes":[],"updates":[{"ID":7,"CATEGORY":"News","TITLE":"Opening","DESCRIPTION":"d","HTML":"<p>d</p>","CREATED_ON":"2019-06-01T10:00:00","LAST_UPDATE_ON":"2019-06-01T10:00:00","HIGHLIGHTED":true,"Images_many":[],"OPTIONS":[{"ID":70,"NAME":"Video Link","VALUE":"https://www.youtube.com/watch?v=abc123"}]}]}""")
        var synced = false
        App.instance.backOffice.getHighlights(object : Listener<Any> {
            override fun onResponse(result: Any?) { synced = true }
        }, null, 0, 100)
        // Waits until getHighlights answers through its listener before the app starts.
        await { synced.takeIf { it } }
        startApp()
        await { activity.findViewById<View>(R.id.video_button)?.takeIf { it.visibility == View.VISIBLE } }.performClick()
        assertEquals("abc123", startedActivity().getStringExtra("videoId"))

        val detail = InfoDetailFragment().apply { arguments = Bundle().apply { putInt("id", 7); putString("theme", "News") } }
        activity.performTransaction(detail)
        await { detail.view?.findViewById<View>(R.id.video_button) }.performClick()
        val intent = startedActivity()
        assertEquals(YoutubeDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("abc123", intent.getStringExtra("videoId"))
    }

    @Test
    fun spotifyPageOnHome() {
        startApp()
        // With no parameters, home has two tabs; the controller is then torn down so the app can
        // be started again with a Spotify link.
        assertEquals(2, activity.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        controller.pause().stop().destroy()

        params("SPOTIFYLINK" to "https://open.spotify.example/playlist/1")
        startApp()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // From index 2 onward there is only a Spotify tab.
        assertEquals(listOf("Spotify"), (2 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(2)!!.select()
        val webView = await { childOfHome<Spotify>()?.webView }
        assertEquals("https://open.spotify.example/playlist/1", shadowOf(webView).lastLoadedUrl)

        // a load error that comes once home is left has no content to swap
        activity.supportFragmentManager.beginTransaction().replace(R.id.main_container, More()).commitNow()
        // A proxy WebResourceRequest whose every method returns null; the test passes as long as
        // onReceivedError returns without throwing after home has been replaced.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null } as WebResourceRequest
        shadowOf(webView).webViewClient.onReceivedError(webView, request, object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
    }

    @Test
    fun reloadedParametersAddAndDropHomeTabsInStepWithThePager() {
        // Serves GetParamsByEvent with the given lower-camel THEME_NAME values and reloads the
        // activity.
        fun reloadWith(vararg pairs: Pair<String, String>) {
            serve("GetParamsByEvent", pairs.joinToString(",", "[", "]") { """{"THEME_NAME":"${it.first}","VALUE":"${it.second}"}""" })
            activity.reload()
        }
        serve("user_timeline.json", tweets("event", "One"))
        serve("youtube/v3/search", videos("v1"))
        startApp()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        // Three parameters give five tabs: YouTube, Twitter and Spotify after the first two.
        reloadWith("youtubeChannelId" to "channel", "twitterId" to "event", "spotifyLink" to "https://open.spotify.example/1")
        await { tabs.takeIf { it.tabCount == 5 } }
        assertEquals(listOf(getString(R.string.youtube), getString(R.string.twitter_label), "Spotify"), (2 until 5).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(5, pager.adapter!!.count)
        // Swiped through to Spotify: the YouTube page has been made and put aside.
        for (page in 2..4) pager.setCurrentItem(page, false)
        await { childOfHome<Spotify>() }
        assertEquals(4, tabs.selectedTabPosition)

        // With only the Spotify link left, three tabs remain. The pager count is 3, and the
        // current item and the selected tab are both 2, so Spotify keeps its place at its new
        // index, and it is the only child fragment with userVisibleHint set.
        reloadWith("spotifyLink" to "https://open.spotify.example/1")
        await { tabs.takeIf { it.tabCount == 3 } }
        idle()
        assertEquals(listOf(3, 2, 2), listOf(pager.adapter!!.count, pager.currentItem, tabs.selectedTabPosition))
        assertTrue(top()!!.childFragmentManager.fragments.single { it.userVisibleHint } is Spotify)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeTabLabelsStayWholeAndTwoTabsFillTheWidth() {
        fun tabViews(): List<ViewGroup> {
            val strip = activity.findViewById<TabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup
            return (0 until strip.childCount).map { strip.getChildAt(it) as ViewGroup }
        }
        startApp()
        val two = tabViews()
        // With two tabs, their widths add up to the full width of the tab layout.
        assertEquals(activity.findViewById<View>(R.id.tab_layout).width, two.sumOf { it.width })
        controller.pause().stop().destroy()

        params("YOUTUBECHANNELID" to "channel", "TWITTERID" to "event", "SPOTIFYLINK" to "https://open.spotify.example/1")
        startApp()
        // Each tab's single visible TextView is its label; all five labels have to fit on one
        // line.
        val labels = tabViews().map { tab -> (0 until tab.childCount).map { tab.getChildAt(it) }.filterIsInstance<TextView>().single { it.visibility == View.VISIBLE } }
        assertEquals(5, labels.size)
        assertEquals(listOf(1, 1, 1, 1, 1), labels.map { it.lineCount })
    }

    @Test
    fun socialLinkButtonsOfMoreAndMoreEcc() {
        // Only Facebook, Instagram and website links are set; Twitter and YouTube are left without
        // parameters.
        params("FACEBOOKLINK" to "https://facebook.example/event", "INSTAGRAMLINK" to "https://instagram.example/event",
            "WEBSITESOCIALLINK" to "https://event.example/")
        startApp()
        val buttons = listOf(
            R.id.action_more to listOf(R.id.facebook_bt, R.id.instagram_bt, R.id.website_bt, R.id.twitter_bt, R.id.youtube_bt),
            R.id.action_more_new to listOf(R.id.facebook_bt_ecc, R.id.instagram_bt_ecc, R.id.website_bt_ecc, R.id.twitter_bt_ecc, R.id.youtube_bt_ecc))
        for ((tab, ids) in buttons) {
            activity.findViewById<View>(tab).performClick()
            await { activity.findViewById<View>(ids[0]) }
            // Each of the first three buttons starts an ACTION_VIEW intent whose data is its link.
            val links = ids.take(3).map { id ->
                activity.findViewById<View>(id).performClick()
                startedActivity().let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString }
            }
            assertEquals(listOf("https://facebook.example/event", "https://instagram.example/event", "https://event.example/"), links)
            // Twitter and YouTube have no setting here, so their buttons are hidden.
            assertEquals(listOf(View.GONE, View.GONE), ids.drop(3).map { activity.findViewById<View>(it).visibility })
        }
    }

    private fun getString(id: Int) = activity.getString(id)

    /** The page of the home pager of type [T], once created. */
    private inline fun <reified T : Fragment> childOfHome(): T? =
        top()?.childFragmentManager?.fragments?.firstOrNull { it is T } as T?
}
