package pt.aldalor.ecc2019.social_networks.youtube

import java.io.Serializable

/**
 * One video of a channel or playlist; Serializable so that a list of them travels in a Bundle.
 * date is already formatted for display.
 */
class VideoItem(
    val idVideo: String,
    val name: String,
    val description: String,
    val date: String,
    val thumbnail: String
) : Serializable
