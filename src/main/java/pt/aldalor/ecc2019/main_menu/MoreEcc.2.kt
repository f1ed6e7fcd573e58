package pt.aldalor.ecc2019.main_menu

import pt.aldalor.ecc2019.BuildConfig

/**
 * Themes are read by fixed position in BuildConfig.THEMES_ARRAY_NOT_PARSED, so reordering that
 * array shifts every constant below.
 */
val ABOUTECC_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(7)
val CAPTAINS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(8)
val CONTACTSEC_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(9)
val DOWNLOADS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(10)
val NEWSEC_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(11)
val PARTICIPATIONPOINTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(12)
val ROLLOFHONOUR_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(13)
val TROPHYWINNERS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(14)
val TEAMS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(15)
val TOURNAMENTSFINALRANKING_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED.get(16)
