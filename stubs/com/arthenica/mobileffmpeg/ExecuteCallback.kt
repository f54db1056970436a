// Stand-in for mobile-ffmpeg's ExecuteCallback (com.arthenica:mobile-ffmpeg is not served).
package com.arthenica.mobileffmpeg

fun interface ExecuteCallback {
    fun apply(executionId: Long, returnCode: Int)
}
