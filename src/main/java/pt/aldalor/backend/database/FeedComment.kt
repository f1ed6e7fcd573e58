/*
 * Holds one comment on a feed post, filled by Gson from upper-case JSON keys and passed between
 * Android components through a hand-written Parceler. The stored timestamp is reformatted into the
 * shared dateAndTimeFormat each time created is read. setComment fills every field and returns the
 * same instance, so create can build and return in one expression.
 */
package pt.aldalor.backend.database

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.parcel.Parcelize
import kotlinx.parcelize.Parceler

@SuppressLint("ParcelCreator")
@Suppress("UNUSED")
@Parcelize
class FeedComment : Parcelable
{
    @SerializedName("USER_ID")
            var user_id                         = 0

    @SerializedName("USER_NAME")
            var user_name:String?               = null

    @SerializedName("USER_PHOTO")
            var user_photo:String?              = null

    @SerializedName("TEXT")
            var text:String?                    = null

    // Parses stored timestamps in the device's default locale; as a transient field, Gson neither
    // reads nor writes it.
    @Transient
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

    @SerializedName("CREATED_ON")
            var created = ""
    // Shown in display format, or as stored when it can't be parsed
    get() = try
    {
        // The backing field keeps the raw string, and only the getter's output is reformatted, on
        // every read.
        dateAndTimeFormat.format(dateFormat.parse(field))
    }
    catch(e:Exception)
    {
        field
    }

    fun setComment(user_id                  :Int,
                   user_photo               :String?,
                   text                     :String,
                   user_name                :String?,
                   created                  :String) : FeedComment
    {
        this.user_id                        = user_id
        this.user_photo                     = user_photo
        this.text                           = text
        this.user_name                      = user_name
        this.created                        = created

        return this
    }

    // @Parcelize writes only primary-constructor properties, and there are none here.
    companion object : Parceler<FeedComment> {
        /**
         * Reads fields in the same order write puts them; a null text or created becomes an empty
         * string here, while photo and name stay nullable.
         */
        override fun create(parcel: Parcel) = FeedComment().setComment(parcel.readInt(), parcel.readString(), parcel.readString() ?: "", parcel.readString(), parcel.readString() ?: "")
        override fun FeedComment.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(user_id); parcel.writeString(user_photo); parcel.writeString(text); parcel.writeString(user_name); parcel.writeString(created)
        }
    }
}
