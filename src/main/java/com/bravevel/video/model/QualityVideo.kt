/*
 * Output size choices, each holding its number in quality, 480 to 1080.
 */
package com.bravevel.video.model

enum class QualityVideo(val quality: Int) {
    MEDIUM(480), LARGE(540), HD(720), FULL_HD(1080)
}
