package com.bravevel.video.ffmpeg

/**
 * Each kind of generated video carries a private integer code, 0 or 1.
 */
enum class OptiVideoType(private val type: Int) {
    IMAGE_TO_VIDEO(type = 0), TEXT_TO_VIDEO(type = 1)
}
