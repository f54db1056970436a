package com.bravevel.video.ffmpeg

/**
 * The only quality level offered for video output.
 */
enum class OptiVideoQuality {
    MEDIUM
}
