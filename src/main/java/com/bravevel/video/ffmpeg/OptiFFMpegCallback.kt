/*
 * Reports an FFmpeg job's progress text, its result file and type, failure or unavailability, and
 * its end.
 */
package com.bravevel.video.ffmpeg

import java.io.File

interface OptiFFMpegCallback {
    fun onSuccess(convertedFile: File, type: OptiOutputType)
    fun onFailure(error: Exception)
    fun onNotAvailable(error: Exception)
    fun onFinish()
    fun onProgress(progress: String)
}
