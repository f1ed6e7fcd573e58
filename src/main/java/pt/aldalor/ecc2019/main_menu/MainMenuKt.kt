@file:JvmName("MainMenuKt")

package pt.aldalor.ecc2019.main_menu

import pt.aldalor.ecc2019.BuildConfig

/**
 * Upper bound on how many highlights the main slider loads.
 */
const val MAX_ELEMENTS = 5L

const val SUBTITLE = "Subtitle"
const val NEWS_VIDEO = "Video Link"
/**
 * Needs a non-empty array; otherwise initialization throws.
 */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
/**
 * Milliseconds.
 */
const val TIME_INTERVAL = 5000 // 5 secs
