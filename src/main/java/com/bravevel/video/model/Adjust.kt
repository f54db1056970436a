package com.bravevel.video.model

import java.io.Serializable

/**
 * Picture adjustments of a clip, each on the seek bar's 0..255 scale, where 128 leaves the clip as
 * it is.
 */
data class Adjust(
    var brightness: Int = 128,
    var contrast: Int = 128,
    var saturation: Int = 128,
    var hue: Int = 128
) : Serializable
