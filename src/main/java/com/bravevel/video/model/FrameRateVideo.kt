/*
 * Supported video frame rates, 30 and 60 frames per second.
 */
package com.bravevel.video.model

enum class FrameRateVideo(val framteRate:Int) {
    FR30(30),
    FR60(60);
}
