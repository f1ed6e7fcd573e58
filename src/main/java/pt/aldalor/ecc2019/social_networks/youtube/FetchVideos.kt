/*
 * Builds the request URL from the settings and the constructor values, fetches it on the
 * background thread, parses the JSON into VideoItem entries plus the next page token, then
 * delivers both on the UI thread. doInBackground fills the videos and nextPageToken fields, read
 * writes them and onPostExecute reads them, so one instance serves exactly one request.
 */
package pt.aldalor.ecc2019.social_networks.youtube

import android.app.Activity
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import org.json.JSONObject
import pt.aldalor.ecc2019.App
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

/**
 * Reads one page of videos from the YouTube Data API v3: a channel's newest (search, by date) when
 * isChannel, else a playlist's (playlistItems), and hands them to listener on the UI thread, unless
 * activity has finished by then. The API's address is the "YOUTUBE_URL" setting, its key the
 * "YOUTUBE_API_KEY" setting (sent only when set). A failed request answers an empty list.
 */
class FetchVideos(
    private val listener: IYoutube,
    private val activity: Activity?,
    private val id: String?,
    private val isChannel: Boolean,
    private val maxResults: Int = DEFAULT_MAX_RESULTS,
    private val pageToken: String? = null
) : AsyncTask<Void, Void, Void?>() {

    companion object {
        const val DEFAULT_MAX_RESULTS = 10
        const val DEFAULT_URL = "https://www.googleapis.com/"
    }

    private val videos = ArrayList<VideoItem>()
    private var nextPageToken: String? = null

    override fun doInBackground(vararg params: Void?): Void? {
        val preferences = App.instance.preferences
        // Worked example for a channel with id C, no page token and no key: the base address
        // followed by
        // youtube/v3/search?part=snippet&channelId=C&maxResults=10&order=date&type=video. A null
        // id is sent as an empty value.
        val uri = Uri.parse(preferences.getString("YOUTUBE_URL", DEFAULT_URL)).buildUpon()
            .appendEncodedPath(if (isChannel) "youtube/v3/search" else "youtube/v3/playlistItems")
            .appendQueryParameter("part", "snippet")
            .appendQueryParameter(if (isChannel) "channelId" else "playlistId", id ?: "")
            .appendQueryParameter("maxResults", maxResults.toString())
        if (isChannel)
            uri.appendQueryParameter("order", "date").appendQueryParameter("type", "video")
        pageToken?.let { uri.appendQueryParameter("pageToken", it) }
        preferences.getString("YOUTUBE_API_KEY", "").takeUnless { it.isNullOrEmpty() }?.let { uri.appendQueryParameter("key", it) }

        try {
            val connection = URL(uri.build().toString()).openConnection() as HttpURLConnection
            // Both timeouts are 15 seconds, so a stalled connection ends in the exception branch
            // instead of holding the task open.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            try {
                // A non-200 answer returns before read, leaving videos empty and nextPageToken
                // null; the finally block still disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w("FetchVideos", "HTTP ${connection.responseCode} from ${uri.build()}")
                    return null
                }
                read(JSONObject(connection.inputStream.bufferedReader().use { it.readText() }))
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w("FetchVideos", "no videos", e)
            // read may already have added some items when it throws, so the list is cleared to
            // make any failure deliver nothing.
            videos.clear()
        }
        return null
    }

    private fun read(json: JSONObject) {
        // Parsing with a ParsePosition stops at the end of the pattern, so a trailing zone or
        // fraction is ignored. The day is then formatted in the device's default time zone:
        // 2019-06-01T14:07:00Z shows as 01 Jun 2019 wherever that instant is still 1 June. Text
        // that does not parse is shown as it came.
        val publishedFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        publishedFormat.timeZone = TimeZone.getTimeZone("UTC")
        val dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)

        val items = json.optJSONArray("items")
        // A missing items array gives zero iterations, yet nextPageToken is still read below.
        for (i in 0 until (items?.length() ?: 0)) {
            val snippet = items!!.getJSONObject(i).getJSONObject("snippet")
            // search answers id.videoId, playlistItems snippet.resourceId.videoId.
            val videoId = (if (isChannel) items.getJSONObject(i).optJSONObject("id") else snippet.optJSONObject("resourceId"))
                ?.optString("videoId").orEmpty()
            // Items without a video id are skipped, so a page can hold fewer videos than
            // maxResults.
            if (videoId.isEmpty())
                continue
            val published = snippet.optString("publishedAt")
            videos.add(
                VideoItem(
                    videoId,
                    snippet.optString("title"),
                    snippet.optString("description"),
                    publishedFormat.parse(published, ParsePosition(0))?.let { dayFormat.format(it) } ?: published,
                    snippet.optJSONObject("thumbnails")?.optJSONObject("high")?.optString("url").orEmpty()
                )
            )
        }
        // An absent or blank token becomes null, which is the last-page mark that listeners test
        // for.
        nextPageToken = json.optString("nextPageToken").takeUnless { it.isEmpty() }
    }

    override fun onPostExecute(result: Void?) {
        // With a null activity the check is null != true, which is true, so the listener is still
        // called; only a finishing activity suppresses delivery.
        if (activity?.isFinishing != true)
            listener.postExecuteMethod(videos, nextPageToken, isChannel)
    }
}
