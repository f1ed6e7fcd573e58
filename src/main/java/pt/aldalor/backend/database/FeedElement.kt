/*
 * Defines a feed post with its author, text, optional photo, like count, approval state and nested
 * comments. Gson fills it from upper-case JSON keys, and a hand-written Parceler passes it between
 * Android components. The top-level dateAndTimeFormat, shared with FeedComment, turns stored
 * timestamps into an hour-and-day display string. The state field takes one of the three approval
 * constants declared here.
 */
package pt.aldalor.backend.database

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import kotlinx.android.parcel.Parcelize
import kotlinx.parcelize.Parceler

/****************************************************************
 *
 * DATA STORAGE
 *
 ****************************************************************/

const val PENDING:Int                          = 0
/**
 * Together with PENDING, these are the three approval codes stored in state, which starts as
 * PENDING on a new element.
 */
const val APPROVED:Int                         = 1
const val NOT_APPROVED:Int                     = -1

/**
 * Built with Locale.ENGLISH, so month abbreviations do not follow the device language.
 */
val dateAndTimeFormat   = SimpleDateFormat("HH:mm, dd MMM", Locale.ENGLISH)

@SuppressLint("ParcelCreator")
@Suppress("UNUSED")
@Parcelize
class FeedElement : Parcelable
{
    @SerializedName("ID")
            var post_id                         = 0

    @SerializedName("USER_ID")
            var user_id                         = 0

    @SerializedName("USER_PICTURE")
            var user_photo:String?              = null

    @SerializedName("USER_NAME")
            var user_name:String?               = null

    @SerializedName("TEXT")
            var text:String?                    = null

    @SerializedName("PHOTO")
            var photo:String?                   = null

    @Transient
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

    @SerializedName("CREATED_ON")
            var date:String?                    = ""
        // Shown in display format, or as stored when it can't be parsed
        get() = try
        {
            // The raw value stays in the backing field, and only the getter reformats it on each
            // read; a null or malformed value lands in the catch and is returned unchanged.
            dateAndTimeFormat.format(dateFormat.parse(field))
        }
        catch(e:Exception)
        {
            field
        }

    @SerializedName("LIKES")
            var likes                           = 0

    @SerializedName("LIKED")
            var liked                           = false

    @SerializedName("STATE")
            var state                           = PENDING

    @SerializedName("Comments")
            var comments:MutableList<FeedComment> = ArrayList()

    // @Parcelize writes only primary-constructor properties, and there are none here.
    companion object : Parceler<FeedElement> {
        override fun create(parcel: Parcel) = FeedElement().apply {
            post_id = parcel.readInt(); user_id = parcel.readInt(); user_photo = parcel.readString(); user_name = parcel.readString(); text = parcel.readString()
            // liked travels as an int written by write, and any nonzero value reads back as true.
            photo = parcel.readString(); date = parcel.readString(); likes = parcel.readInt(); liked = parcel.readInt() != 0; state = parcel.readInt()
            // Appends into the empty list the initializer made; the class loader lets each
            // FeedComment entry be rebuilt.
            parcel.readList(comments, FeedComment::class.java.classLoader)
        }
        override fun FeedElement.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(post_id); parcel.writeInt(user_id); parcel.writeString(user_photo); parcel.writeString(user_name); parcel.writeString(text)
            parcel.writeString(photo); parcel.writeString(date); parcel.writeInt(likes); parcel.writeInt(if (liked) 1 else 0); parcel.writeInt(state)
            parcel.writeList(comments)
        }
    }
}
