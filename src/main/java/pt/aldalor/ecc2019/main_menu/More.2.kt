package pt.aldalor.ecc2019.main_menu

import pt.aldalor.ecc2019.BuildConfig

/**
 * These read positions 1 to 6 of the same theme array.
 */
val MOSCOW_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(1)
val GALLERY_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(2)
val HOTELS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(3)
val PARTIES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(4)
val INFOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(5)
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(6)
