/*
 * Handles every exchange with the backoffice. It builds one Retrofit client whose interceptor adds
 * the stored bearer token, enqueues APIInterface calls, and turns replies into SharedPreferences
 * entries and ORMLite rows. Each sync method pages from the date saved after its last finished
 * run, queues row writes on Needle's serial background executor and applies deletes. After the
 * last page it stores the server's new date and notifies the listener through afterWrites.
 * Country, team and participant syncs chain into one another, optionally followed by categories
 * and classifications. Listeners receive null or a result on success, the error body on HTTP
 * errors, and "error" on transport failures.
 */
package pt.aldalor.backend.services

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.j256.ormlite.table.TableUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.sql.SQLException
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import needle.Needle

import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONException

import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.FeedElement
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.database.tables.classification.Classification
import pt.aldalor.backend.database.tables.classification.ClassificationItem
import pt.aldalor.backend.database.tables.classification.Country
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.backend.database.tables.classification.TrialItem
import pt.aldalor.backend.database.tables.classification.categories.Category
import pt.aldalor.backend.database.tables.classification.categories.CategoryTrial
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.image.ImageCalendar
import pt.aldalor.backend.database.tables.image.ImageCategory
import pt.aldalor.backend.database.tables.image.ImageClassification
import pt.aldalor.backend.database.tables.image.ImageCountry
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.database.tables.image.ImageInterestPoint
import pt.aldalor.backend.database.tables.image.ImageParticipant
import pt.aldalor.backend.database.tables.image.ImageTeam
import pt.aldalor.backend.database.tables.option.Option

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Contains all constants relative to the backoffice connection

const val NOT_FOUND = -1
/**
 * Sent as event_id in the JSON bodies built here. The "/11" path segments in APIInterface repeat
 * this value, so the two must change together.
 */
const val EVENT_ID = 11

/**
 * Retrofit resolves the relative paths of APIInterface against this base URL, and Retrofit
 * requires a base URL to end with a slash.
 */
const val SERVICE_URL = "https://backend.example/api/"
/**
 * The same text is the default since-date in every sync method below. A resource that has never
 * finished a sync therefore asks for every change after it.
 */
const val OLDER_DATE = "2004-02-11T00:00:00.000Z"
const val PLATFORM = "android"
/**
 * Sent as employee_id with likes, dislikes, comments, new posts, notification tokens and event
 * registrations.
 */
const val EMPLOYEE_ID = 27

/**
 * Takes all of its collaborators from the Backend instance: preferences, database, app context and
 * version code.
 */
class BackOffice(private val backendInstance: Backend) {

    /**
     * Holds the token and its expiry, the logged-in user's profile, each resource's since-date and
     * the server parameters. It is declared above init because the client getter reads it there.
     */
    private val preferences: SharedPreferences =
        backendInstance.getPreferences()
    /**
     * Parses server timestamps in UTC, a zone set in init. parse(String) stops at the end of this
     * pattern and ignores the rest of the text, so a trailing ".000Z" in server strings is
     * accepted.
     */
    private val dateFormat: SimpleDateFormat
    /**
     * Uses the device's default time zone. A start time parsed as 12:00 UTC is therefore shown as
     * "13:00" on a device one hour ahead.
     */
    private val hourFormat: SimpleDateFormat
    /**
     * Fixed to English, so month abbreviations such as "Mar" stay the same whatever the device
     * language.
     */
    private val dayFormat: SimpleDateFormat
    private val dayFormatEU: SimpleDateFormat
    private val dateAndTimeFormat: SimpleDateFormat
    /**
     * Reached both from the serial write tasks and directly from the Retrofit callbacks, for
     * deletes and for publicity rows.
     */
    private val database: DBHelper

    /**
     * Stays null until the first read of client and is reused afterwards, so the preferred base
     * URL is read only once per BackOffice.
     */
    private var retrofit: Retrofit? = null

    /**
     * Created once in init. Every call therefore shares the same interceptor, timeouts and
     * converter.
     */
    private var apiInterface: APIInterface

    /**
     * Read again on each sync call, so a change to "Language" affects the next request. Portuguese
     * is the fallback.
     */
    private val currentLanguage: String
        get() {
            return preferences.getString(
                "Language",
                "pt"
            )
        }

    private val client: Retrofit
        get() {

            // Connect and read each time out after 15 s, and a timed-out call ends in clientError.
            // The pool keeps zero idle connections with a one-nanosecond keep-alive, so
            // connections are not kept for reuse between requests.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                .addInterceptor(object : Interceptor {
                    @Throws(IOException::class)
                    override fun intercept(chain: Interceptor.Chain): Response {
                        // The token is read on every request. A token refreshed by
                        // getTokenFromService is used by the next call without rebuilding the
                        // client.
                        val token = preferences.getString("MY_TOKEN", "")!!

                        // header() replaces any Authorization header the request already has
                        // instead of adding a second one.
                        val newRequest = chain.request().newBuilder()
                            .header("Authorization", "Bearer $token")
                            .build()

                        return chain.proceed(newRequest)
                    }
                })
                .build()

            // Only the first Retrofit instance is kept. An OkHttpClient built on a later access of
            // this property is discarded. The "SERVICE_URL" setting replaces the server's address.
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(preferences.getString("SERVICE_URL", SERVICE_URL)!!)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
            }
            return retrofit as Retrofit
        }

    /**
     * Runs after the property initializers above it. preferences and retrofit therefore exist by
     * the time the client getter is called here.
     */
    init {
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
        dayFormatEU = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        dateAndTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        apiInterface = client.create(APIInterface::class.java)
        database = backendInstance.getDatabase()
        // Only dateFormat switches to UTC. The display formats keep the device zone, so parsed
        // server times are shown in local time.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * While the stored expiry time is still in the future, hands the listener the stored token
     * string. Otherwise it fetches a new token, and the listener then receives the update priority
     * Int, because getTokenFromService goes on to getUpdatePriority. Example: a token saved at
     * time T expires at T + 1,800,000 ms, so a call at T + 1,000,000 ms answers from preferences.
     */
    fun getToken(listener: Listener<Any>?) {

        // The defaults of 0 and null make the first run on a device always fetch a token.
        val date = preferences.getLong("MY_TOKEN_DATE", 0)
        val token = preferences.getString("MY_TOKEN", null)
        val now = System.currentTimeMillis()

        if (now < date && token != null) {
            listener?.onResponse(token)
        } else {
            getTokenFromService(listener)
        }
    }


    /**
     * Requests a password-grant token, stores the token with its expiry time, then asks for the
     * update priority using the same listener.
     */
    private fun getTokenFromService(listener: Listener<Any>?) {
        val response = apiInterface.getToken(
            "YOUR_API_USERNAME",
            "YOUR_API_PASSWORD",
            "password"
        )

        response.enqueue(object : Callback<APIInterface.AccessToken>() {
            override fun onResponse(
                call: Call<APIInterface.AccessToken>,
                response: retrofit2.Response<APIInterface.AccessToken>
            ) {
                if (response.isSuccessful) {
                    val accessToken = response.body()!!
                    val token = accessToken.access_token
                    val validTime = Date()
                    validTime.time = System.currentTimeMillis()
                    // token is considered valid for 30 minutes
                    val tokenValidTime = validTime.time + (30 * 60000).toLong()
                    // Stored as an absolute epoch time in ms, 30 × 60,000 = 1,800,000 ms after
                    // now, so getToken can compare it with the clock directly.
                    preferences.edit()
                        .putString("MY_TOKEN", token)
                        .putLong("MY_TOKEN_DATE", tokenValidTime)
                        .apply()
                    getUpdatePriority(listener)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(
                call: Call<APIInterface.AccessToken>,
                t: Throwable
            ) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the app version code, the platform and, when known, the user id. -1 is the "no user"
     * value in preferences; it becomes null here, so Retrofit leaves user_id out of the query.
     */
    private fun getUpdatePriority(listener: Listener<Any>?) {
        var userId: String? = preferences.getInt("UserId", -1).toString()

        if (userId == (-1).toString()) {
            userId = null
        }
        val response = apiInterface
            .getUpdatePriority(backendInstance.getVersionCode(), "android", userId)

        response.enqueue(object : Callback<Int>() {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val priority = response.body()!!
                    Log.d("BO", "Update priority: $priority")
                    Log.d("UpdatePriorityService", "successful")
                    // The listener receives the server's priority Int unchanged, as it arrived in
                    // the reply body.
                    listener?.onResponse(priority)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }


    /**
     * Stores the store link under "STORE_LINK". With no listener, its errors reach only the log.
     */
    fun getStoreLink() {
        val response = apiInterface
            .getStoreLink("android")

        response.enqueue(object : Callback<JsonObject>() {
            override fun onResponse(call: Call<JsonObject>, response: retrofit2.Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {

                    // A reply without "android_link", or with an empty value, keeps any link
                    // stored earlier.
                    if (response.body()!!.has("android_link")) {
                        val storeLink = response.body()!!
                            .get("android_link").asString

                        if (storeLink != null && storeLink.isNotEmpty()) {
                            preferences.edit()
                                .putString("STORE_LINK", storeLink)
                                .apply()
                        }
                    }

                    Log.d("StoreLinkService", "successful")

                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Registers the push token together with event, platform, employee id and language. The call
     * is fire-and-forget, with no listener.
     */
    fun postNotificationToken(refreshedToken: String) {
        val postNotCode = JsonObject()
        val userId = preferences.getInt("UserId", -1)

        // user_id is left out of the body while no user is logged in, so the token is registered
        // without a user.
        if (userId != -1) {
            postNotCode.addProperty("user_id", userId)
        }

        postNotCode.addProperty("event_id", EVENT_ID)
        postNotCode.addProperty("token", refreshedToken)
        postNotCode.addProperty("platform", "android")
        postNotCode.addProperty("employee_id", EMPLOYEE_ID)
        postNotCode.addProperty("LANGUAGE", preferences.getString("Language", "pt"))
        Log.d("Backoffice", "JSON $postNotCode")

        val response = apiInterface
            .postNotificationToken(postNotCode)

        response.enqueue(object : Callback<Void>() {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("postNotCode", "notification code sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }


    /**
     * On success, name and email come from the caller's JSON under the "Name" and "Email" keys.
     * Id, picture, visibility and trace come from the server's User. The listener receives null.
     */
    fun registerUser(listener: Listener<Any>?, user: JsonObject) {
        val response = apiInterface.registerUser(user)
        response.enqueue(object : Callback<APIInterface.User>() {
            override fun onResponse(
                call: Call<APIInterface.User>,
                response: retrofit2.Response<APIInterface.User>
            ) {
                if (response.isSuccessful) {
                    val editor = preferences.edit()
                    // Both keys must be present in the request object. get() returns null for a
                    // missing key, and the .asString call on it throws.
                    editor.putString("Username", user.get("Name").asString)
                    editor.putString("Email", user.get("Email").asString)

                    try {
                        val registeredUser = response.body()!!
                        editor.putInt("UserId", registeredUser.user_id)
                        editor.putString("ProfilePicture", registeredUser.picture)
                        editor.putBoolean("IsPublic", registeredUser.isPublic)
                        editor.putString("Trace", registeredUser.trace)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    Log.d("registerUser BO", "successful")
                    // apply updates the in-memory preferences at once and writes to disk later.
                    // The listener called next therefore already reads the new values.
                    editor.apply()
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.User>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Sends the caller's JSON with the theme and EMPLOYEE_ID as query parameters. On success,
     * "RegisterEvent" is set to true.
     */
    fun registerUserEvent(theme: String, user: JsonObject, listener: Listener<Any>?) {

        val response = apiInterface.registerUserEvent(
            user,
            theme,
            EMPLOYEE_ID
        )

        response.enqueue(object : Callback<Void>() {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    val editor = preferences.edit()
                    editor.putBoolean("RegisterEvent", true)
                    Log.d("RegisterEvent", "successful")
                    editor.apply()
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Copies the returned profile into preferences and tells the listener. It then starts
     * getUserLikes, so the like table fills only after the listener has heard of the login.
     */
    fun loginUser(listener: Listener<Any>?, user: JsonObject) {

        val response = apiInterface.loginUser(user)
        response.enqueue(object : retrofit2.Callback<APIInterface.User> {
            override fun onResponse(
                call: Call<APIInterface.User>,
                response: retrofit2.Response<APIInterface.User>
            ) {
                if (response.isSuccessful) {
                    val userId = response.body()!!.user_id
                    val editor = preferences.edit()
                    editor.putInt("UserId", userId)
                    editor.putString("Username", response.body()!!.name)
                    // The email comes from the request's lowercase "email" key, unlike
                    // registerUser, which reads "Email".
                    editor.putString("Email", user.get("email").asString)
                    editor.putString(
                        "ProfilePicture",
                        response.body()!!.picture
                    )
                    editor.putString(
                        "Trace",
                        response.body()!!.trace
                    )
                    editor.putString("Phone", response.body()!!.phone)
                    editor.putString("Option1", response.body()!!.opt1)
                    editor.putString("Option2", response.body()!!.opt2)
                    editor.putBoolean(
                        "IsPublic",
                        response.body()!!.isPublic
                    )
                    Log.d("loginUser BO", "successful")
                    editor.apply()
                    listener?.onResponse(null)

                    getUserLikes(userId)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.User>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Replaces the local like list. It clears the UserLike table, then creates one "Info" row per
     * element whose INFO_ID is not JSON null. Example: [{"INFO_ID":5},{"INFO_ID":null}] leaves one
     * row, for info 5. A failed clear is only logged, so the new rows are then added beside the
     * old ones.
     */
    fun getUserLikes(userId: Int) {
        val response = apiInterface.getUserLikes(userId)

        response.enqueue(object : Callback<JsonArray>() {
            override fun onResponse(call: Call<JsonArray>, response: retrofit2.Response<JsonArray>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    try {
                        TableUtils.clearTable(database.connectionSource, UserLike::class.java)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    Log.i("UserLikes", response.body()!!.toString())

                    for (i in 0 until response.body()!!.size()) {
                        val userLike = response.body()!![i].asJsonObject

                        // Each insert has its own try, so one failing row does not stop the rest.
                        try {
                            if (!userLike.get("INFO_ID").isJsonNull) {
                                database.userLikesDao.create(
                                    UserLike(
                                        userLike.get("INFO_ID").asInt,
                                        "Info",
                                        userId
                                    )
                                )
                            }
                        } catch (e: SQLException) {
                            e.printStackTrace()
                        }
                    }
                    Log.d("ServiceUserLikes", "successful")
                } else {
                    serverError(call, response, null)
                }
            }
        })

    }

    /**
     * Passes the raw coordinate array to the listener without storing any of it.
     */
    fun getUserCoords(listener: Listener<Any>?) {
        val response = apiInterface.getUserCoords()

        response.enqueue(object : Callback<JsonArray>() {
            override fun onResponse(call: Call<JsonArray>, response: retrofit2.Response<JsonArray>) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    if (response.isSuccessful) {
                        listener?.onResponse(response.body())
                    }
                    Log.d("UserCoordsService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Builds the like body from the user, event, employee and item id. The listener receives the
     * Int from the server.
     */
    fun postItemLike(listener: Listener<Any>?, userId: Int, item: Item) {
        val postLike = JsonObject()
        postLike.addProperty("user_id", userId)
        postLike.addProperty("event_id", EVENT_ID)
        postLike.addProperty("employee_id", EMPLOYEE_ID)
        postLike.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON " + postLike.toString())

        val response = apiInterface.postItemLike(postLike)

        response.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful && listener != null) {
                    listener.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Builds the same body as postItemLike and posts it to the dislike endpoint.
     */
    fun postItemDislike(listener: Listener<Any>?, userId: Int, item: Item) {
        val postDislike = JsonObject()
        postDislike.addProperty("user_id", userId)
        postDislike.addProperty("event_id", EVENT_ID)
        postDislike.addProperty("employee_id", EMPLOYEE_ID)
        postDislike.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON " + postDislike.toString())

        val response = apiInterface.postItemDislike(postDislike)

        response.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: retrofit2.Response<Int>) {
                if (response.isSuccessful && listener != null) {
                    listener.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Pages through calendar changes since "LastCalendarUpdate". A full page (size ≥ nRows)
     * requests the next page with the same since-date. Example with nRows 100 and 230 changes:
     * pages 0, 1 and 2 return 100, 100 and 30. Only after page 2 are the server's date stored and
     * the listener called. An error on any page leaves the date unchanged, so the next sync starts
     * again from the old date.
     */
    fun getCalendar(listener: Listener<Any>?, page: Int, nRows: Int) {
        val storeDate = preferences.getString(
            "LastCalendarUpdate",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getCalendar(
            storeDate, page, nRows,
            currentLanguage
        )
        response.enqueue(object : Callback<APIInterface.CalendarUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.CalendarUpdates>,
                response: retrofit2.Response<APIInterface.CalendarUpdates>
            ) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    val updates = response.body()!!.updates
                    for (item in updates) {
                        // parseDate fills the derived start and end fields before the write is
                        // queued, and the write task stores those fields.
                        parseDate(item)
                        writeItemToDatabase(item)
                    }
                    // Deletes run here in the callback, not on the serial write queue, so they are
                    // not ordered after the writes queued above.
                    try {
                        for (old in response.body()!!.deletes) {
                            database.calendarDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    // Page size is the only end signal. When the last page is exactly full, one
                    // more request returns an empty page: 200 changes with nRows 100 give pages of
                    // 100, 100 and 0.
                    if (updates.size >= nRows) {
                        getCalendar(listener, page + 1, nRows)
                    } else {
                        // The new since-date comes from the server's reply, not from the device
                        // clock.
                        val editor = preferences.edit()
                        editor.putString(
                            "LastCalendarUpdate",
                            response.body()!!.date
                        ).apply()
                        // The listener is told only after every write queued by earlier pages has
                        // run.
                        afterWrites { listener?.onResponse(null) }
                        Log.d("CalendarService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.CalendarUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Uses the same paging as getCalendar, with a separate since-date per theme under
     * "LastInfoSubcategory<theme>". Accents are stripped from the theme first, so "Ação" and
     * "Acao" share one key and one server query.
     */
    fun getSubcategories(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        val theme = stripAccents(themeToParse)

        val storeDate = preferences.getString(
            "LastInfoSubcategory$theme",
            "2004-02-11T00:00:00.000Z"
        )

        val response = apiInterface.getSubcategories(
            storeDate,
            theme,
            page,
            nRows,
            currentLanguage
        )

        response.enqueue(object : Callback<APIInterface.SubcategoriesUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.SubcategoriesUpdates>,
                response: retrofit2.Response<APIInterface.SubcategoriesUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        // Each row is tagged with the stripped theme it was requested under before
                        // it is written.
                        item.theme = theme
                        parseDate(item)
                        writeItemToDatabase(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.subcategoryDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        // The recursion passes the already-stripped theme, and stripping it again
                        // changes nothing.
                        getSubcategories(listener, theme, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastInfoSubcategory" + theme,
                            response.body()!!.date
                        ).apply()
                        afterWrites { listener?.onResponse(null) }
                        Log.d("InfoService", theme + " successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(
                call: Call<APIInterface.SubcategoriesUpdates>,
                t: Throwable
            ) {
                clientError(t, listener)
            }
        })
    }


    /**
     * Keeps a since-date per stripped theme under "LastInfo<theme>". That prefix also starts every
     * subcategory key, so resetUpdatesDate clears both kinds.
     */
    fun getInfos(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        val theme = stripAccents(themeToParse)

        val storeDate = preferences.getString(
            "LastInfo$theme",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getInfos(
            storeDate,
            theme,
            page,
            nRows,
            currentLanguage
        )
        response.enqueue(object : Callback<APIInterface.InfoUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.InfoUpdates>,
                response: retrofit2.Response<APIInterface.InfoUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        // Rows the server files under "Galeria" are stored with the requested
                        // theme as their category.
                        if (item.category == "Galeria") {
                            item.category = theme
                        }
                        parseDate(item)
                        writeItemToDatabase(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.infoDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getInfos(listener, theme, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastInfo" + theme,
                            response.body()!!.date
                        ).apply()
                        afterWrites { listener?.onResponse(null) }
                        Log.d("InfoService", theme + " successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InfoUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * One "LastHighlights" date serves every tag. Rows go to the info table, and deletes remove
     * info rows by id.
     */
    fun getHighlights(listener: Listener<Any>?, tag: String?, page: Int, nRows: Int) {
        val storeDate = preferences.getString(
            "LastHighlights",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getHighlights(
            storeDate,
            tag,
            page,
            nRows,
            currentLanguage
        )
        response.enqueue(object : Callback<APIInterface.InfoUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.InfoUpdates>,
                response: retrofit2.Response<APIInterface.InfoUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        parseDate(item)
                        writeItemToDatabase(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.infoDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getHighlights(listener, tag, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastHighlights",
                            response.body()!!.date
                        ).apply()
                        afterWrites { listener?.onResponse(null) }
                        Log.d("HighlightsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InfoUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Same paging as getCalendar. Rows go through writeItemToDatabaseInterestPoint, which stores
     * each point before its images.
     */
    fun getInterestPoints(listener: Listener<Any>?, page: Int, nRows: Int) {
        val storeDate = preferences.getString(
            "LastPointsUpdate",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getInterestPoints(
            storeDate,
            page,
            nRows,
            currentLanguage
        )
        response.enqueue(object : Callback<APIInterface.InterestPointsUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.InterestPointsUpdates>,
                response: retrofit2.Response<APIInterface.InterestPointsUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        parseDate(item)
                        writeItemToDatabaseInterestPoint(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.interestPointsDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getInterestPoints(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastPointsUpdate",
                            response.body()!!.date
                        ).apply()
                        afterWrites { listener?.onResponse(null) }
                        Log.d("InterestPointsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InterestPointsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Replaces every "PARAMS_" preference with the server's list. First all old keys are removed,
     * then each entry with a non-null VALUE is stored under "PARAMS_" plus its upper-cased
     * THEME_NAME. Example: {"THEME_NAME":"map","VALUE":"on"} becomes PARAMS_MAP = "on". An entry
     * whose VALUE is null leaves its key absent.
     */
    fun getParamsItem(listener: Listener<Any>?) {
        val response = apiInterface.getParamsItem()
        response.enqueue(object : Callback<JsonArray>() {
            override fun onResponse(call: Call<JsonArray>, response: retrofit2.Response<JsonArray>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())

                    // A snapshot of all entries, so the removals below do not disturb the loop
                    // over it.
                    val prefs = preferences.all
                    for (entry in prefs.entries) {
                        val key = entry.key
                        if (key.startsWith("PARAMS_")) {
                            preferences.edit().remove(entry.key).apply()
                        }
                    }

                    for (i in 0 until updates.size()) {
                        val param = updates[i].asJsonObject
                        if (!param.get("VALUE").isJsonNull) {
                            Log.d(
                                "PREF",
                                ""
                                        + param.get("THEME_NAME").asString
                                    .uppercase(Locale.getDefault())
                            )
                            preferences.edit()
                                .putString(
                                    "PARAMS_"
                                            + param
                                            .get("THEME_NAME")
                                            .asString
                                            .uppercase(Locale.getDefault()),
                                    param.get("VALUE").asString
                                ).apply()
                        }
                    }

                    // Each edit is applied on its own. All of them reach the in-memory preferences
                    // before the listener is told.
                    listener?.onResponse(null)
                    Log.d("ParamsItemService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * First flushes the click and print counters, then pages through ad changes like the other
     * syncs. Ad rows are written directly in this callback, so the listener is called without
     * afterWrites.
     */
    fun getPublicity(listener: Listener<Any>?, page: Int, nRows: Int) {

        // The flush runs with no listener, concurrently with the sync request below; their replies
        // can arrive in either order.
        postClicksAndPrintsOfPublicity(null)

        val storeDate = preferences.getString(
            "LastPublicityUpdate",
            "2004-02-11T00:00:00.000Z"
        )

        // "WIDTH" is a different key from the "SCREEN_WIDTH" that downloadImage reads.
        val width = preferences.getInt("WIDTH", 1080)

        val response = apiInterface.getPublicity(
            storeDate, width,
            page, nRows
        )

        response.enqueue(object : Callback<APIInterface.PublicityUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.PublicityUpdates>,
                response: retrofit2.Response<APIInterface.PublicityUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())

                    for (item in updates) {
                        // Any exception in one ad skips only that ad. Its row is neither created
                        // nor updated, and the loop goes on.
                        try {
                            fetchPublicityImages(item, item.sourceLink)
                            // Auto-close is on only for a positive time: 5 gives true, while 0 or
                            // null gives false.
                            item.setAutoClose(
                                item.isAutoCloseTime != null
                                        && item.isAutoCloseTime > 0
                            )
                            database.publicityDao.createOrUpdate(item)
                        } catch (e: Exception) {
                            continue
                        }

                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.publicityDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getPublicity(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastPublicityUpdate",
                            response.body()!!.date
                        ).apply()
                        listener?.onResponse(null)
                        Log.d("PublicityService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.PublicityUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }


    /**
     * For a non-null link, records on the ad a local path built from its id and the link's
     * extension, then starts a Glide download of the link on a background thread. Example: ad 7
     * with a ".png" link gets "image__publicity7.png" in the image directory.
     */
    private fun fetchPublicityImages(item: Publicity, iconLink: String?) {
        if (iconLink != null) {
            // The extension is the text after the last dot. dropLastWhile removes the empty piece
            // a trailing dot leaves, so "a.jpg." still gives "jpg".
            val seq = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            val ext = seq[seq.size - 1]
            item.pathToFile = getImageFilePathWithString(
                "_publicity" + item.getId().toString(),
                ext
            )
            Needle.onBackgroundThread().execute { downloadImage(iconLink) }
        }
    }

    /**
     * Sends the ID, PRINTS and CLICKS of every stored ad under ADS, with the event, the user (-1
     * when not logged in), the time and the platform. After a successful reply every ad's counters
     * go back to 0, so each count is sent once.
     */
    fun postClicksAndPrintsOfPublicity(listener: Listener<Any>?) {
        val jsonObject = JsonObject()
        val jsonArray = JsonArray()
        val allPublicities = database.publicityDao.queryForAll()
        val userId = preferences.getInt("UserId", -1)

        try {
            for (item in allPublicities) {
                val jsonObj = JsonObject()
                jsonObj.addProperty("ID", item.getId())
                jsonObj.addProperty("PRINTS", item.getNumberOfPrints())
                jsonObj.addProperty("CLICKS", item.getNumberOfClicks())
                jsonArray.add(jsonObj)
            }
            jsonObject.addProperty("EVENT_ID", EVENT_ID)
            jsonObject.addProperty("USER_ID", userId)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            // CREATED_ON is the current UTC time in dateFormat's pattern, with no zone suffix.
            jsonObject.addProperty("CREATED_ON", dateFormat.format(Date()))
            jsonObject.addProperty("PLATFORM", "android")
            jsonObject.add("ADS", jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val response = apiInterface.postPublicityClicksAndImpressions(jsonObject)
        response.enqueue(object : Callback<Void>() {

            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("PostPublicityService", "successful")
                    // The rows are queried again for the reset instead of reusing the list that
                    // was sent.
                    for (item in database.publicityDao.queryForAll()) {
                        item.setNumberOfClicks(0)
                        item.setNumberOfPrints(0)
                        database.publicityDao.createOrUpdate(item)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the base64 picture with the stored user id, which is 0 if none is stored. The reply
     * string is stored as "ProfilePicture".
     */
    fun updateUserPhoto(listener: Listener<Any>?, imageBase64: String) {

        val userId = preferences.getInt("UserId", 0)
        val jsonObject = JsonObject()
        jsonObject.addProperty("USER_ID", userId)
        jsonObject.addProperty("PICTURE", imageBase64)

        val response = apiInterface.updateUserPhoto(jsonObject)

        response.enqueue(object : Callback<String>() {
            override fun onResponse(call: Call<String>, response: retrofit2.Response<String>) {
                if (response.isSuccessful) {
                    val newPhotoUrl = response.body()!!
                    val editor = preferences.edit()
                    editor.putString("ProfilePicture", newPhotoUrl)
                    editor.apply()
                    Log.d("UpdateUserPhotoService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Copies name, email, phone, options and visibility from the returned user. Picture and trace
     * are left as they were.
     */
    fun updateUser(user: JsonObject, listener: Listener<Any>?) {

        val userId = preferences.getInt("UserId", 0)
        val response = apiInterface.updateUser(userId, user)
        response.enqueue(object : Callback<APIInterface.User>() {
            override fun onResponse(
                call: Call<APIInterface.User>,
                response: retrofit2.Response<APIInterface.User>
            ) {
                if (response.isSuccessful) {
                    val userUpdated = response.body()!!
                    val editor = preferences.edit()

                    editor.putString("Username", userUpdated.name)
                    editor.putString("Email", userUpdated.email)
                    editor.putString("Phone", userUpdated.phone)
                    editor.putString("Option1", userUpdated.opt1)
                    editor.putString("Option2", userUpdated.opt2)
                    editor.putBoolean(
                        "IsPublic",
                        userUpdated.isPublic
                    )
                    editor.apply()
                    Log.d("UpdateUserService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * The parsed user list goes to the listener unchanged and is not stored.
     */
    fun getAllUsers(listener: Listener<Any>?) {
        val response = apiInterface.getAllUsers()
        response.enqueue(object : Callback<List<APIInterface.User>>() {
            override fun onResponse(call: Call<List<APIInterface.User>>, response: retrofit2.Response<List<APIInterface.User>>) {
                if (response.isSuccessful) {
                    Log.d("GetAllUsersService", "successful")
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.User>>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * The email goes as a query parameter. On success the listener receives null.
     */
    fun postForgotPassword(email: String, listener: Listener<Any>?) {

        val response = apiInterface.recoverPassword(email)
        response.enqueue(object : Callback<Void>() {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("RecoverPasswordService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the stored user id, or no user_id when it is -1. The posts go to the listener
     * unstored.
     */
    fun getFeedByUser(listener: Listener<Any>?, page: Int, nRows: Int) {
        val userId = preferences.getInt("UserId", -1)
        var userIdSt: String? = userId.toString()

        if (userId == -1) {
            userIdSt = null
        }

        val response = apiInterface.getUserPostsFromUser(userIdSt, page, nRows)
        response.enqueue(object : Callback<List<FeedElement>>() {
            override fun onResponse(call: Call<List<FeedElement>>, response: retrofit2.Response<List<FeedElement>>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val posts = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(posts)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<List<FeedElement>>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Both branches call the same path. Logged-in users add user_id through the overload that
     * takes it.
     */
    fun getFeedPosts(listener: Listener<Any>?, page: Int, nRows: Int) {
        val userId = preferences.getInt("UserId", -1)
        var userIdSt: String? = userId.toString()

        if (userId == -1) {
            userIdSt = null
        }

        if (userId != -1) {
            val response = apiInterface.getUserPosts(userIdSt, page, nRows)
            response.enqueue(object : Callback<List<FeedElement>>() {
                override fun onResponse(call: Call<List<FeedElement>>, response: retrofit2.Response<List<FeedElement>>) {
                    Log.d("URL", "" + response.raw().request().url())
                    if (response.isSuccessful) {
                        val posts = response.body()!!
                        Log.d("URL", "" + response.raw().request().url())
                        listener?.onResponse(posts)
                    } else {
                        serverError(call, response, listener)
                    }
                }

                override fun onFailure(call: Call<List<FeedElement>>, t: Throwable) {
                    clientError(t, listener)
                }
            })
        } else {

            val response = apiInterface.getUserPosts(page, nRows)
            response.enqueue(object : Callback<List<FeedElement>>() {
                override fun onResponse(call: Call<List<FeedElement>>, response: retrofit2.Response<List<FeedElement>>) {
                    Log.d("URL", "" + response.raw().request().url())
                    if (response.isSuccessful) {
                        val posts = response.body()!!
                        Log.d("URL", "" + response.raw().request().url())
                        listener?.onResponse(posts)
                    } else {
                        serverError(call, response, listener)
                    }
                }

                override fun onFailure(call: Call<List<FeedElement>>, t: Throwable) {
                    clientError(t, listener)
                }
            })
        }

    }

    /**
     * Success and error go to the listener the same way as in dislikePost.
     */
    fun likePost(postId: Int, userId: Int, listener: Listener<Any>?) {

        val response = apiInterface.likePosts(postId, userId)
        response.enqueue(object : Callback<Void>() {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Deletion goes through APIInterface's GET endpoint. The listener receives null on success.
     */
    fun deletePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        val response = apiInterface.deleteFeedPost(postId, userId)

        response.enqueue(object : Callback<Void>() {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Posts the dislike with ids in the query only.
     */
    fun dislikePost(postId: Int, userId: Int, listener: Listener<Any>?) {

        val response = apiInterface.dislikePosts(postId, userId)
        response.enqueue(object : Callback<Void>() {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }


    /**
     * The body carries user_id, text and employee_id, and the post id goes in the query.
     */
    fun commentPost(postId: Int, userId: Int, text: String, listener: Listener<Any>?) {
        val postInfo = JsonObject()
        try {
            postInfo.addProperty("user_id", userId)
            postInfo.addProperty("text", text)
            postInfo.addProperty("employee_id", EMPLOYEE_ID)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val response = apiInterface.commentPosts(postId, postInfo)
        response.enqueue(object : Callback<Void>() {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * url is used only in the log line below. The request itself goes through postEdit and the
     * Retrofit base URL.
     */
    fun editPost(postId: Int, userId: Int, jsonObject: JsonObject, listener: Listener<Any>?) {
        val url =
            "https://backoffice-api.example/api/Feed/EditFeedPost?event_id=11&user_id=" + userId + "&post_id=" + postId

        try {
            Log.e(
                "BO", "POST " + url + " " + jsonObject.get("employee_id")
                        + " " + jsonObject.get("user_id")
                        + " " + jsonObject.get("text")
                        + " " + jsonObject.get("photo")
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The caller's object is sent unchanged, and the post and user ids travel as query
        // parameters.
        val response = apiInterface.postEdit(jsonObject, postId, userId)
        response.enqueue(object : Callback<Void>() {
            override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Writes employee_id and the stored user_id into the caller's object, replacing keys of those
     * names, so the caller's JsonObject is changed. The listener receives the server's JsonObject.
     */
    fun addNewPost(jsonObject: JsonObject, listener: Listener<Any>?) {
        try {
            jsonObject.addProperty("employee_id", EMPLOYEE_ID)
            jsonObject.addProperty("user_id", preferences.getInt("UserId", -1))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            Log.e(
                "BO", "POST https://backoffice-api.example/api/Feed/PostFeedPost/11 "
                        + jsonObject.get("employee_id") + " " + jsonObject.get("user_id") + " " + jsonObject.get(
                    "text"
                )
                        + " " + jsonObject.get("photo")
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val response = apiInterface.postNewPublish(jsonObject)
        response.enqueue(object : Callback<JsonObject>() {
            override fun onResponse(call: Call<JsonObject>, response: retrofit2.Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val postResult = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(postResult)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * First stage of the chain: countries, teams and participants, then categories and
     * classifications when isClassification is true. Each stage pages on its own since-date and
     * starts the next at FIRST_PAGE with RECORDS, whatever nRows the caller passed. Only the last
     * stage reports success. An error at any stage goes to the listener and ends the chain.
     */
    fun getCountries(
        listener: Listener<Any>?,
        page: Int,
        nRows: Int,
        isClassification: Boolean
    ) {
        val date = preferences.getString(
            "LastCountriesUpdate",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getCountries(date, page, nRows)
        response.enqueue(object : Callback<APIInterface.CountriesUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.CountriesUpdates>,
                response: retrofit2.Response<APIInterface.CountriesUpdates>
            ) {
                if (response.isSuccessful) {
                    val newCountries = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    // Writes are queued serially, so teams queued in the next stage run after
                    // these country writes and can look them up.
                    for (item in newCountries) {
                        writeItemClassificationToDatabase(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.countryDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (newCountries.size >= nRows) {
                        getCountries(listener, page + 1, nRows, isClassification)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastCountriesUpdate",
                            response.body()!!.date
                        ).apply()
                        Log.d("CountryService", "successful")
                        // Moves to the next stage only once countries have no further page.
                        getTeams(listener, FIRST_PAGE, RECORDS, isClassification)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.CountriesUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun getTeams(listener: Listener<Any>?, page: Int, nRows: Int, isClassification: Boolean) {
        val date = preferences.getString(
            "LastTeamsUpdate",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getTeams(date, page, nRows)
        response.enqueue(object : Callback<APIInterface.TeamsUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.TeamsUpdates>,
                response: retrofit2.Response<APIInterface.TeamsUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        writeItemClassificationToDatabase(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.teamDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getTeams(listener, page + 1, nRows, isClassification)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastTeamsUpdate",
                            response.body()!!.date
                        ).apply()
                        Log.d("TeamsService", "successful")
                        // The next stage starts with the same listener and isClassification flag.
                        getParticipants(listener, FIRST_PAGE, RECORDS, isClassification)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.TeamsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun getParticipants(
        listener: Listener<Any>?,
        page: Int,
        nRows: Int,
        isClassification: Boolean
    ) {
        val date = preferences.getString(
            "LastParticipantsUpdate",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getParticipants(date, page, nRows)
        response.enqueue(object : Callback<APIInterface.ParticipantsUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.ParticipantsUpdates>,
                response: retrofit2.Response<APIInterface.ParticipantsUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        writeItemClassificationToDatabase(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.participantDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getParticipants(listener, page + 1, nRows, isClassification)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastParticipantsUpdate",
                            response.body()!!.date
                        ).apply()

                        // Without the classification flag the chain ends here, and the listener is
                        // told once all queued writes are done.
                        if (isClassification) {
                            getCategories(listener, FIRST_PAGE, RECORDS)
                        } else {
                            afterWrites { listener?.onResponse(null) }
                        }
                        Log.d("ParticipantsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.ParticipantsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun getCategories(listener: Listener<Any>?, page: Int, nRows: Int) {
        val date = preferences.getString(
            "LastCategoriesUpdate",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getCategories(date, page, nRows)
        response.enqueue(object : Callback<APIInterface.CategoriesUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.CategoriesUpdates>,
                response: retrofit2.Response<APIInterface.CategoriesUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    Log.d("Ranking", "Categories: $updates")
                    for (item in updates) {
                        writeItemClassificationToDatabase(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.categoryDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getCategories(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastCategoriesUpdate",
                            response.body()!!.date
                        ).apply()
                        Log.d("CategoriesService", "successful")
                        // Classifications refer to categories by id, so they are fetched only
                        // after the categories finish.
                        getClassifications(listener, FIRST_PAGE, RECORDS)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.CategoriesUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun getClassifications(listener: Listener<Any>?, page: Int, nRows: Int) {
        val date = preferences.getString(
            "LastClassificationsUpdate",
            "2004-02-11T00:00:00.000Z"
        )
        val response = apiInterface.getClassifications(date, page, nRows)
        response.enqueue(object : Callback<APIInterface.ClassificationsUpdates>() {
            override fun onResponse(
                call: Call<APIInterface.ClassificationsUpdates>,
                response: retrofit2.Response<APIInterface.ClassificationsUpdates>
            ) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    Log.d("Ranking", "Ranking$updates")
                    for (item in updates) {
                        writeItemClassificationToDatabase(item)
                    }
                    try {
                        for (old in response.body()!!.deletes) {
                            database.classificationDao.deleteById(old.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getClassifications(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString(
                            "LastClassificationsUpdate",
                            response.body()!!.date
                        ).apply()
                        Log.d("ClassificationsService", "successful")
                        afterWrites { listener?.onResponse(null) }
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(
                call: Call<APIInterface.ClassificationsUpdates>,
                t: Throwable
            ) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Runs [answer] on the main thread once the item writes queued before it are done, so a
     * listener told of a finished sync finds the rows.
     */
    private fun afterWrites(answer: () -> Unit) {
        // serially() puts this task on the same queue as the item writes. The main-thread hop
        // delivers the answer on the thread the listeners are called from.
        Needle.onBackgroundThread().serially().execute { Needle.onMainThread().execute(answer) }
    }

    /**
     * Resolves each item's links to earlier rows by id: a team gets its country, a participant its
     * country and team, and a classification its category, trial, participant and team. queryForId
     * returns null when no row matches, and the reference is then left null.
     */
    private fun writeItemClassificationToDatabase(item: ClassificationItem) {

        // Items are written one after another on a background thread, so a later stage finds the
        // rows of an earlier one; this method returns before the row exists.
        Needle.onBackgroundThread().serially().execute {
            try {
                val images = item.images
                // clearItemImages is called before the item row and its new image links are
                // written.
                database.clearItemImages(item, images)

                if (item is Country) {
                    database.countryDao.createOrUpdate(item)
                    for (image in images) {
                        writeImageToDB(image)
                        database.imageCountryDao
                            .createOrUpdate(ImageCountry(item, image))
                    }
                } else if (item is Team) {
                    item.country =
                        database.countryDao
                            .queryForId(item.countryId)
                    database.teamDao.createOrUpdate(item)

                    for (image in images) {
                        writeImageToDB(image)
                        database.imageTeamDao
                            .createOrUpdate(ImageTeam(item, image))
                    }
                } else if (item is Participant) {
                    item.country =
                        database.countryDao
                            .queryForId(item.countryId)
                    item.team =
                        database.teamDao
                            .queryForId(item.teamId)

                    database.participantDao.createOrUpdate(item)

                    for (image in images) {
                        writeImageToDB(image)
                        database.imageParticipantDao
                            .createOrUpdate(ImageParticipant(item, image))
                    }
                } else if (item is Classification) {

                    item.category =
                        database.categoryDao
                            .queryForId(item.categoryId)
                    item.trial =
                        database.trialDao
                            .queryForId(item.trialId)
                    item.participant =
                        database.participantDao
                            .queryForId(item.participantId)
                    item.team =
                        database.teamDao
                            .queryForId(item.teamId)

                    database.classificationDao.createOrUpdate(item)

                    for (image in images) {
                        writeImageToDB(image)
                        database.imageClassificationDao
                            .createOrUpdate(ImageClassification(item, image))
                    }
                } else if (item is Category) {
                    // clearTrialsCategories runs before the category row and its trial links are
                    // rewritten.
                    database.clearTrialsCategories(item, item.trials)

                    database.categoryDao.createOrUpdate(item)
                    for (image in images) {
                        writeImageToDB(image)
                        database.imageCategoryDao
                            .createOrUpdate(ImageCategory(item, image))
                    }

                    // link only trials that already exist in the database
                    for (trialJson in item.trials) {
                        val trial = database.trialDao
                            .queryForId(trialJson.id)

                        if (trial != null) {
                            database.categoryTrialDao
                                .createOrUpdate(CategoryTrial(item, trial))
                        }
                    }

                }
            } catch (e: SQLException) {
                // An SQLException ends only this item's task. Items queued after it still run.
                e.printStackTrace()
            }
        }

    }

    /**
     * Dispatches by type on the serial queue. An InfoItem is given its subcategory by id, so
     * subcategories synced earlier resolve; its options and images are then stored.
     */
    private fun writeItemToDatabase(item: Item) {
        Needle.onBackgroundThread().serially().execute {
            try {
                val images = item.images

                database.clearItemImages(item, images)

                if (item is CalendarItem) {
                    database.calendarDao.createOrUpdate(item)

                    for (image in images) {
                        writeImageToDB(image)
                        database.imageCalendarDao
                            .createOrUpdate(ImageCalendar(item, image))
                    }
                } else if (item is InfoItem) {

                    item.subCategoryItem =
                        database.subcategoryDao
                            .queryForId(item.subcategoryId)

                    database.infoDao.createOrUpdate(item)
                    // One Option row is created or updated for each entry in the item's option
                    // list.
                    for (option in item.options) {
                        database.extraOptionDao
                            .createOrUpdate(Option(item, option))
                    }

                    for (image in images) {

                        // Images of "Selfies" items are also downloaded and saved to a file at the
                        // path that writeImageToDB records.
                        if (item.getCategory() == "Selfies") {
                            fetchSelfiesImages(image)
                        }

                        writeImageToDB(image)
                        database.imageInfoDao
                            .createOrUpdate(ImageInfo(item, image))
                    }
                } else if (item is SubCategoryItem) {
                    database.subcategoryDao.createOrUpdate(item)
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Stores the point before its images. clearItemImages runs only for a non-empty list, so a
     * reply without images leaves the earlier image links untouched.
     */
    private fun writeItemToDatabaseInterestPoint(item: InterestPoint) {

        Needle.onBackgroundThread().serially().execute {
            try {
                database.interestPointsDao.createOrUpdate(item)

                val images = item.images
                if (!images.isEmpty()) {
                    database.clearItemImages(item, images)
                }

                for (image in images) {
                    writeImageToDB(image)
                    database.imageInterestPointsDao
                        .createOrUpdate(ImageInterestPoint(item, image))
                }

            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Records the local path image_<id>.<ext> and saves the image row; no download happens here.
     * Example: id 42 with a ".../pic.jpg" link gets ".../image_42.jpg".
     */
    private fun writeImageToDB(image: Image) {
        val iconLink = image.getSourceLink()
        // A link without a dot yields one piece, so the whole link becomes the extension.
        val seq = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
        val ext = seq[seq.size - 1]
        image.setPath(getImageFilePath(image.getId(), ext))
        database.imageDao.createOrUpdate(image)
    }

    /**
     * A 401 starts a background token fetch with no listener, and the failed call is not retried.
     * The listener receives the error body text. If reading the body throws IOException, the
     * listener is not called.
     */
    private fun serverError(call: Call<*>, response: retrofit2.Response<*>, listener: Listener<Any>?) {
        try {
            // an expired token is refreshed in the background
            if (response.code() == 401) {
                getTokenFromService(null)
            }
            val errorResponse = (response.errorBody()!!.string())
            Log.d("Error ", call.request().url().toString() + "\n\t" + errorResponse)
            listener?.onResponse(errorResponse)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Timeouts, network errors and Gson conversion failures all reach onFailure, and the listener
     * receives the string "error".
     */
    private fun clientError(t: Throwable, listener: Listener<Any>?) {
        t.printStackTrace()
        listener?.onResponse("error")
    }

    /**
     * Fills display fields from server strings. A ParseException leaves them unset, and the caller
     * still writes the item.
     */
    private fun parseDate(item: Item) {

        try {
            if (item is CalendarItem) {
                val date = dateFormat.parse(item.getStartDateFromJson())
                item.beginTimeInMillis = date.time
                item.setStartDate(dayFormat.format(date))
                item.setStartHour(hourFormat.format(date))

                // The duration must be "HH:MM:SS". Example: "01:30:00" gives 3600 + 1800 = 5400 s,
                // so the end is the begin time plus 5,400,000 ms. A value with fewer parts throws
                // an exception that this catch does not handle.
                if (item.getTime() != null) {
                    val fullTime = item.getTime()
                    val values = fullTime!!.split(":")
                    val hours = Integer.parseInt(values[0])
                    val minutes = Integer.parseInt(values[1])
                    val seconds = Integer.parseInt(values[2])
                    val totalTimeInSeconds = hours * 60 * 60 + minutes * 60 + seconds

                    item.endTimeInMillis = item.beginTimeInMillis +
                            TimeUnit.MILLISECONDS.convert(
                                totalTimeInSeconds.toLong(),
                                TimeUnit.SECONDS
                            )

                } else {
                    // Without a duration the end is the start plus 1 ms, which keeps the end after
                    // the start.
                    item.endTimeInMillis = date.time + 1
                }
            } else if (item is InfoItem) {

                val createdDate = dateFormat.parse(item.getCreatedOn())
                val lastDate = dateFormat.parse(item.getLastUpdate())

                item.setStartDate(dayFormat.format(createdDate))
                item.setStartHour(hourFormat.format(createdDate))
                // Last-update time is kept only as a date; unlike the creation time, no hour is
                // stored.
                item.setLastDate(dayFormat.format(lastDate))
            } else if (item is InterestPoint) {
                val createdDate = dateFormat.parse(item.createdOn)
                item.setStartDate(dayFormat.format(createdDate))
                item.setStartHour(hourFormat.format(createdDate))
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    /**
     * Requests a bitmap sized to the stored screen size (1080×1920 by default) with full disk
     * caching. submit returns at once and nothing here waits for it. The listener only logs the
     * result.
     */
    private fun downloadImage(url: String) {
        val width = preferences.getInt("SCREEN_WIDTH", 1080)
        val height = preferences.getInt("SCREEN_HEIGHT", 1920)
        Log.e("BO", "URL: $url Width: $width height: $height")
        Glide.with(backendInstance.getContext())
            .asBitmap()
            .load(url)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .listener(DownloadImageListener(url))
            .submit(width, height)
    }

    /**
     * Returning false from both methods lets Glide go on with its normal handling of the result.
     */
    private class DownloadImageListener(private val url: String) :
        RequestListener<Bitmap> {

        override fun onResourceReady(
            resource: Bitmap?, model: Any,
            target: com.bumptech.glide.request.target.Target<Bitmap>,
            dataSource: DataSource, isFirstResource: Boolean
        ): Boolean {
            val width = resource!!.width
            val height = resource.height
            Log.e("BO", "Width: $width height: $height")
            return false
        }

        override fun onLoadFailed(
            e: GlideException?, model: Any,
            target: com.bumptech.glide.request.target.Target<Bitmap>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }



    /**
     * Does nothing for a null link. Otherwise it sets the path, then moves to the main thread,
     * because Glide's into() must be called there.
     */
    private fun fetchSelfiesImages(image: Image) {
        val iconLink = image.getSourceLink()

        if (iconLink != null) {
            val seq = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            val ext = seq[seq.size - 1]
            image.setPath(getImageFilePath(image.getId(), ext))
            Needle.onMainThread().execute {
                downloadImageAndSave(
                    iconLink,
                    image.getPath()
                )
            }
        }

    }

    /**
     * The bitmap is compressed to path inside onResourceReady, which Glide calls on the main
     * thread.
     */
    private fun downloadImageAndSave(url: String, path: String) {

        Glide.with(backendInstance.getContext())
            .asBitmap()
            .load(url)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val width = resource.width
                    val height = resource.height
                    val pathSaved = saveToInternalStorage(path, resource)
                    Log.e("BO", "icon selfie path $pathSaved")
                    Log.e("BO", "Selfie Width: $width height: $height")
                }
            })
    }

    private fun getImageFilePath(id: Int, extension: String): String {
        val contextWrapper = ContextWrapper(backendInstance.getContext())
        // getDir creates the private directory if needed; Android names it "app_imageDir" on disk.
        // Example: id 42 with "jpg" gives ".../app_imageDir/image_42.jpg".
        val directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE)
        return File(directory, "image_" + id.toString() + "." + extension).absolutePath
    }

    private fun getImageFilePathWithString(id: String, extension: String): String {
        val contextWrapper = ContextWrapper(backendInstance.getContext())
        val directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE)
        // Same layout as getImageFilePath but with a text id, so "_publicity7" gives
        // "image__publicity7.<ext>".
        return File(directory, "image_$id.$extension").absolutePath
    }

    /**
     * Writes PNG only when the extension is exactly "png", otherwise JPEG, at quality 100; PNG is
     * lossless and ignores the quality. Returns the absolute path even when writing failed, so the
     * return value does not confirm a file exists.
     */
    fun saveToInternalStorage(path: String, bitmapImage: Bitmap): String {

        val file = File(path)
        // With no dot, lastIndexOf gives -1 and +1 gives 0, so the whole path becomes the
        // extension and the format falls to JPEG.
        val extension = path.substring(path.lastIndexOf('.') + 1)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            bitmapImage.compress(
                if (extension == "png")
                    Bitmap.CompressFormat.PNG
                else
                    Bitmap.CompressFormat.JPEG, 100, fos
            )
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Closing sits in finally so the stream is released even after a failed compress.
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return file.absolutePath
    }

    /**
     * Removes every key starting with "LastInfo", so "LastInfoNews" and "LastInfoSubcategoryNews"
     * both go, along with the calendar, beacons and points dates. Highlight, publicity and
     * classification dates stay, so those syncs keep fetching only changes.
     */
    fun resetUpdatesDate() {
        val prefs = preferences.all
        for (entry in prefs.entries) {
            val key = entry.key
            if (key.startsWith("LastInfo")) {
                preferences.edit().remove(entry.key).apply()
            }
        }
        val editor = preferences.edit()
        editor.remove("LastCalendarUpdate")
        editor.remove("LastBeaconsUpdate")
        editor.remove("LastPointsUpdate")

        editor.apply()
    }

    companion object {

        /**
         * Page numbers count from 0, so a chain stage starts at the first page.
         */
        const val FIRST_PAGE = 0
        /**
         * This is the page size sent by the paged sync requests.
         */
        const val RECORDS = 100

        /**
         * NFD splits each accented letter into a base letter plus combining marks, and the regex
         * removes the marks. Example: "Ação" becomes "Acao". A letter with no decomposition, such
         * as "ø", is kept as it is.
         */
        fun stripAccents(s: String): String {
            var s = s
            s = Normalizer.normalize(s, Normalizer.Form.NFD)
            val regex = "\\p{InCombiningDiacriticalMarks}+"
            s = Regex(regex).replace(s, "")

            return s
        }
    }


}
