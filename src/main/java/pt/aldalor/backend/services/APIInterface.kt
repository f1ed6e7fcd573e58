/*
 * Declares the Retrofit service that BackOffice turns into a working client, and the Gson classes
 * that the answers are parsed into. Each method returns an unstarted Call, which BackOffice
 * enqueues and answers through its own callbacks. The sync endpoints share one contract. The
 * client sends the date saved after its last finished sync, a zero-based page number and a page
 * size. The reply is an UpdatesAndDeletes subclass holding changed rows, removed ids and a new
 * date to store. Retrofit leaves a query parameter out of the URL when its argument is null, so
 * nullable parameters below are optional on the wire.
 */
package pt.aldalor.backend.services

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import pt.aldalor.backend.database.FeedElement
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.classification.Classification
import pt.aldalor.backend.database.tables.classification.Country
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.backend.database.tables.classification.categories.Category
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * API Interface used to communicate with the backoffice
 *
 * Event-specific calls are defined with the EVENT ID hardcoded
 */
interface APIInterface {

    /** User */

    @Headers("Content-Type: application/json")
    @POST("User/Register2")
    fun registerUser(@Body user: JsonObject): Call<User>

    /**
     * The trailing 11 in this and the other event paths must stay equal to BackOffice's EVENT_ID,
     * which the same client sends inside JSON bodies. The user id travels in the query and the
     * changed fields travel in the body.
     */
    @Headers("Content-Type: application/json")
    @POST("User/UpdateUser/11")
    fun updateUser(@Query("user_id")userId: Int, @Body user: JsonObject): Call<User>

    /**
     * The coordinates go as query strings rather than in a body, so the caller decides their text
     * format.
     */
    @Headers("Content-Type: application/json")
    @POST("Trace/PostUserCoords/11")
    fun postUserCoords(@Query("id")id: Int,
                       @Query("user_id")userId: Int,
                       @Query("latitude")lat: String,
                       @Query("longitude")lng: String,
                       @Query("created_by")createdBy: Int): Call<Void>


    /**
     * The whole list is parsed into User objects and handed unchanged to the BackOffice listener.
     */
    @GET("User/GetAllUsers/11")
    @Headers("Content-Type: application/json")
    fun getAllUsers(): Call<List<User>>

    /**
     * Gson fills these fields by reflection from the annotated keys. A key missing from a reply
     * leaves the default in place, so user_id stays 0 and isPublic stays false.
     */
    class User {
        // The alternate names let one class parse replies that name the id differently.
        @SerializedName(value = "User_ID", alternate = ["ID", ""])
        var user_id: Int = 0
        @SerializedName("Email")
        var email: String? = null
        @SerializedName("Name")
        var name: String? = null
        // When a reply carries both the main key and an alternate, Gson keeps whichever value it
        // reads last.
        @SerializedName(value = "Picture", alternate = ["PICTURE"])
        var picture: String? = null
        @SerializedName(value = "Trace", alternate = ["TRACED"])
        var trace: String? = null
        // PHONE, OPT1 and OPT2 have no alternates, so only upper-case keys fill them. BackOffice
        // stores them as Phone, Option1 and Option2.
        @SerializedName("PHONE")
        var phone: String? = null
        @SerializedName("OPT1")
        var opt1: String? = null
        @SerializedName("OPT2")
        var opt2: String? = null
        // A missing IS_PUBLIC reads as false, and BackOffice stores that value as IsPublic.
        @SerializedName("IS_PUBLIC")
        var isPublic: Boolean = false
    }


    /** Security */

    @POST("User/RecoverPassword/11")
    fun recoverPassword(@Query("email")email: String): Call<Void>

    /**
     * The caller's JSON carries the credentials. BackOffice later reads the lowercase "email" key
     * from this same object, so callers must use that key.
     */
    @Headers("Content-Type: application/json")
    @POST("User/Login")
    fun loginUser(@Body user: JsonObject): Call<User>

    /**
     * FormUrlEncoded sends the three fields as URL-encoded key=value pairs rather than JSON. The
     * grant type and credentials are supplied by BackOffice.
     */
    @FormUrlEncoded
    @POST("security/token?11")
    fun getToken(@Field("username") username: String,
                 @Field("password") password: String,
                 @Field("grant_type") grantType: String): Call<AccessToken>

    /**
     * The field names match the JSON keys, so no SerializedName is needed. BackOffice reads only
     * access_token and sets its own 30-minute expiry instead of using expires_in.
     */
    class AccessToken {
        internal var access_token: String? = null
        internal var expires_in: Int = 0
    }


    /** Update priority */

    @GET("User/GetUpdatePriority/11")
    fun getUpdatePriority(@Query("version")version: Int,
                          @Query("platform")platform: String,
                          @Query("user_id")userId: String?): Call<Int>

    /**
     * Returned as a raw JsonObject. BackOffice looks only at its "android_link" member.
     */
    @GET("User/GetStoreLink/11")
    fun getStoreLink(@Query("platform")platform: String): Call<JsonObject>


    /** Updates and Deletes */

    open class UpdatesAndDeletes {
        // A lateinit field is set only when Gson finds its key. A reply without "date" or
        // "deletes" makes the first read throw UninitializedPropertyAccessException.
        lateinit var date: String
        // Ids removed on the server since the sent date. BackOffice deletes them by id from the
        // table that matches the subclass being synced.
        lateinit var deletes: List<Delete>
    }

    /**
     * Classes used to receive data from the server and parse it
     */

    class Delete {
        /**
         * Reads either key spelling. The id stays 0 when neither key is present.
         */
        @SerializedName(value = "DELETED_ID", alternate = ["deleted_id"])
        var id: Int = 0
    }

    /**
     * Shared by getInfos and getHighlights, so both syncs fill and prune the same info table.
     */
    class InfoUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InfoItem>
    }

    /**
     * date is the since-date stored for this theme, page counts from 0, and records is the page
     * size. BackOffice treats a page holding at least records rows as a sign that another page
     * follows.
     */
    @GET("Info/GetUpdatesAndDeletes/11")
    @Headers("Content-Type: application/json")
    fun getInfos(@Query("date") date: String,
                 @Query("theme") theme: String,
                 @Query("page") page: Int,
                 @Query("records") rows: Int,
                 @Query("lang") language: String): Call<InfoUpdates>

    /**
     * A null tag is dropped from the query. The rows come back in the same InfoUpdates shape as
     * getInfos.
     */
    @GET("Info/GetUpdatesAndDeletesHighlights/11")
    @Headers("Content-Type: application/json")
    fun getHighlights(@Query("date") date: String,
                      @Query("tag") tag: String?,
                      @Query("page") page: Int,
                      @Query("records") rows: Int,
                      @Query("lang") language: String): Call<InfoUpdates>


    class SubcategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<SubCategoryItem>
    }

    /**
     * Same paging contract as getInfos, keyed by theme. Each returned row is tagged with the theme
     * before it is stored.
     */
    @GET("Info/GetUpdatesAndDeletesSubcategories/11")
    @Headers("Content-Type: application/json")
    fun getSubcategories(@Query("date") date: String,
                         @Query("theme") theme: String,
                         @Query("page") page: Int,
                         @Query("records") rows: Int,
                         @Query("lang") language: String): Call<SubcategoriesUpdates>


    class CalendarUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<CalendarItem>
    }

    /**
     * Calendar changes are not split by theme, so a single since-date covers them all.
     */
    @GET("Agenda/GetUpdatesAndDeletes/11")
    @Headers("Content-Type: application/json")
    fun getCalendar(@Query("date") date: String,
                    @Query("page") page: Int,
                    @Query("records") rows: Int,
                    @Query("lang") language: String): Call<CalendarUpdates>


    class InterestPointsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InterestPoint>
    }

    /**
     * Same paging contract. Points are stored before their images by a dedicated writer in
     * BackOffice.
     */
    @GET("InterestPoint/GetUpdatesAndDeletes/11")
    @Headers("Content-Type: application/json")
    fun getInterestPoints(@Query("date") date: String,
                          @Query("page") page: Int,
                          @Query("records") rows: Int,
                          @Query("lang") language: String): Call<InterestPointsUpdates>


    class PublicityUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Publicity>
    }

    /**
     * width comes from the "WIDTH" preference (1080 by default). Unlike the info and calendar
     * syncs, no language is sent.
     */
    @GET("Publicity/GetUpdatesAndDeletes/11")
    @Headers("Content-Type: application/json")
    fun getPublicity(@Query("date") date: String,
                     @Query("width") width: Int,
                     @Query("page") page: Int,
                     @Query("records") rows: Int): Call<PublicityUpdates>

    /**
     * The body lists the print and click counters of every stored ad. BackOffice resets them to 0
     * only after a successful reply.
     */
    @Headers("Content-Type: application/json")
    @POST("Publicity/PostClicksAndImpressions")
    fun postPublicityClicksAndImpressions(@Body ads: JsonObject): Call<Void>


    /** Classification */

    @GET("Classification/GetUpdatesAndDeletesClassifications/11")
    @Headers("Content-Type: application/json")
    fun getClassifications(@Query("date") date: String,
                           @Query("page") page: Int,
                           @Query("records") rows: Int): Call<ClassificationsUpdates>

    /**
     * The classification endpoints take no language parameter, and each one keeps its own
     * since-date in BackOffice.
     */
    class ClassificationsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Classification>
    }


    /**
     * Categories arrive with their trials. BackOffice links only the trials already present in the
     * database.
     */
    @GET("Classification/GetUpdatesAndDeletesCategories/11")
    @Headers("Content-Type: application/json")
    fun getCategories(@Query("date") date: String,
                      @Query("page") page: Int,
                      @Query("records") rows: Int): Call<CategoriesUpdates>

    class CategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Category>
    }


    /**
     * Participants point to a country and a team by id. Those rows are synced in the stages before
     * this one.
     */
    @GET("Classification/GetUpdatesAndDeletesParticipants/11")
    @Headers("Content-Type: application/json")
    fun getParticipants(@Query("date") date: String,
                        @Query("page") page: Int,
                        @Query("records") rows: Int): Call<ParticipantsUpdates>

    class ParticipantsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Participant>
    }


    /**
     * Teams point to a country by id, which BackOffice resolves when it writes them.
     */
    @GET("Classification/GetUpdatesAndDeletesTeams/11")
    @Headers("Content-Type: application/json")
    fun getTeams(@Query("date") date: String,
                 @Query("page") page: Int,
                 @Query("records") rows: Int): Call<TeamsUpdates>

    class TeamsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Team>
    }


    @GET("Classification/GetUpdatesAndDeletesCountries/11")
    @Headers("Content-Type: application/json")
    fun getCountries(@Query("date") date: String,
                     @Query("page") page: Int,
                     @Query("records") rows: Int): Call<CountriesUpdates>

    class CountriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Country>
    }


    /** Register event */

    @Headers("Content-Type: application/json")
    @POST("Info/PostInfo/11")
    fun registerUserEvent(@Body user: JsonObject,
                          @Query("theme")theme: String?,
                          @Query("emp_id")employeeId: Int?): Call<Void>



    /** Points */

    @Headers("Content-Type: application/json")
    @POST("Info/PostDislike")
    fun postItemDislike(@Body dislikeObject: JsonObject): Call<Int>

    /**
     * Returns an Int that BackOffice passes straight to its listener, as it does for
     * postItemDislike.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostLike")
    fun postItemLike(@Body likeObject: JsonObject): Call<Int>


    /**
     * Returns a raw array whose objects BackOffice reads for an "INFO_ID" key to rebuild the local
     * like table.
     */
    @GET("Info/GetLikesByUser/11")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserLikes(@Query("user_id") userId: Int): Call<JsonArray>


    /** Employee positions */

    @GET("Trace/GetUsersCoords/11")
    @Headers("Content-Type: application/json")
    fun getUserCoords(): Call<JsonArray>


    /** Social */

    @GET("Feed/GetFeedPostsFromUser/11")
    @Headers("Content-Type: application/json")
    fun getUserPostsFromUser(@Query("user_id") userId: String?,
                             @Query("page") page: Int,
                             @Query("records") rows: Int): Call<List<FeedElement>>

    /**
     * This overload and the next one share the same path. This one sends no user_id, and
     * BackOffice picks it when no user id is stored.
     */
    @GET("Feed/GetFeedPosts/11")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("page") page: Int,
                     @Query("records") rows: Int): Call<List<FeedElement>>

    /**
     * A null userId is dropped from the query, which makes this overload send the same URL as the
     * one above.
     */
    @GET("Feed/GetFeedPosts/11")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("user_id") userId: String?,
                     @Query("page") page: Int,
                     @Query("records") rows: Int): Call<List<FeedElement>>


    /**
     * The post and user ids travel only in the query, so no body is sent.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedLike")
    fun likePosts(@Query("post_id") postId: Int,
                  @Query("user_id") userId: Int): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedDislike")
    fun dislikePosts(@Query("post_id") postId: Int,
                     @Query("user_id") userId: Int): Call<Void>


    /**
     * The deletion uses GET with the event id already in the relative URL. Retrofit appends
     * post_id and user_id to that query string.
     */
    @GET("Feed/DeleteFeedPost?event_id=11")
    fun deleteFeedPost(@Query("post_id") postId: Int,
                       @Query("user_id") userId: Int): Call<Void>


    /**
     * The edited fields travel in the body, and the post and user ids in the query.
     */
    @POST("Feed/EditFeedPost/11")
    fun postEdit(@Body jsonObject: JsonObject,
                 @Query("post_id") postId: Int,
                 @Query("user_id") userId: Int): Call<Void>


    /**
     * The reply is a raw JsonObject that BackOffice hands to its listener unchanged.
     */
    @POST("Feed/PostFeedPost/11")
    fun postNewPublish(@Body jsonObject: JsonObject): Call<JsonObject>


    /**
     * Only post_id is in the query. The author's user id is inside the JSON body built by
     * BackOffice.commentPost.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedComment")
    fun commentPosts(@Query("post_id") postId: Int,
                     @Body jsonObject: JsonObject): Call<Void>

    /** Param Items */
    @GET("Parameter/GetParamsByEvent/11")
    @Headers("Content-Type: application/json")
    fun getParamsItem(): Call<JsonArray>


    /** Token */
    @POST("Token/PostTokenV2")
    fun postNotificationToken(@Body jsonObject: JsonObject): Call<Void>


    /** Update user photo */
    @Headers("Content-Type: application/json")
    @POST("User/UpdateUserPicture")
    fun updateUserPhoto(@Body jsonObject: JsonObject): Call<String>
}
