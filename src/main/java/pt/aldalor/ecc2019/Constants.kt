package pt.aldalor.ecc2019

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Publicity type of the banners at the bottom of the screen. */
const val PUB_BANNER = 1

/** What the "Ok" of Utils.showDialog does: finish the activity, or go back. */
const val FINISH_WITH_OK = 1
const val BACK_WITH_OK = 2

/** The server's update priorities, in rising order. */
const val UPDATE_DISABLED = 0
const val UPDATE_NORMAL = 1
const val UPDATE_CRITICAL = 2

/** Top-bar alpha from which its separator shows. */
const val MAX_VISIBILITY_TOP_BAR = 1f
const val MAX_OPACITY_TOP_BAR = MAX_VISIBILITY_TOP_BAR

/** Dots of a slider, in dp; with more images than MAX_DOTS_SLIDER an "n/N" text replaces them. */
const val PAGER_INDICATOR_SIZE = 6f
const val MAX_DOTS_SLIDER = 8

/** Asset of the app's font. */
const val FONT_PATH = "fonts/helveticaneuebold.ttf"

/** Permission request codes. */
const val PHOTO_PERMISSIONS = 101
const val STORAGE_PERMISSIONS = 102
const val CALENDAR_PERMISSIONS = 103
const val LOCATION_PERMISSIONS = 104
const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

/** Largest picture sent, in bytes. */
const val MB_3 = 3 * 1024 * 1024

/** Whether the map centres on the user's last location rather than the default position. */
var centerUser = false

val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
val dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
