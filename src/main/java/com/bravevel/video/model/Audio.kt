/*
 * Serializable audio clip with start time, file path, type and optional id.
 */
package com.bravevel.video.model

import java.io.Serializable

data class Audio(var startAudioTime: Int = 0, var audioPath: String? = null,var type:Int = 1) :
    Serializable {
    var id:Int? = null;
}
