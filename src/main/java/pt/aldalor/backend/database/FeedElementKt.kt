@file:JvmName("FeedElementKt")

package pt.aldalor.backend.database

import java.text.SimpleDateFormat
import java.util.Locale

/****************************************************************
 *
 * DATA STORAGE
 *
 ****************************************************************/

const val PENDING:Int                          = 0
const val APPROVED:Int                         = 1
const val NOT_APPROVED:Int                     = -1

/**
 * English month names keep the display text the same on every device locale.
 */
val dateAndTimeFormat   = SimpleDateFormat("HH:mm, dd MMM", Locale.ENGLISH)
