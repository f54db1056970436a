package com.bravevel.video.ffmpeg

/**
 * Tells a callback whether a result file is video or audio.
 */
enum class OptiOutputType {
    TYPE_VIDEO, TYPE_AUDIO
}
