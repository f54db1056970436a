/*
 * Output video formats, each built with an extension string that is not kept as a property.
 */
package com.bravevel.video.model

enum class OutputVideo(output: String) {
    MP4("mp4"),
    MOV("mov")
}
