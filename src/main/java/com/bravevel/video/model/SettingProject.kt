/*
 * Serializable render settings, each with a default; id sits in the body, so equals and copy
 * ignore it.
 */
package com.bravevel.video.model

import java.io.Serializable

data class SettingProject(
    var size: QualityVideo = QualityVideo.FULL_HD,
    var canvas: CanvasVideo = CanvasVideo.C169,
    var format: OutputVideo = OutputVideo.MP4,
    var framerate : FrameRateVideo = FrameRateVideo.FR30,
    var transaction: TransactionVideo = TransactionVideo.T1) : Serializable {

    var id : Int? = null
}
