// Stand-in for mobile-ffmpeg's Config (com.arthenica:mobile-ffmpeg is not served): the return codes
// that FFmpeg.executeAsync hands to its callback.
package com.arthenica.mobileffmpeg

object Config {
    const val RETURN_CODE_SUCCESS = 0
    const val RETURN_CODE_CANCEL = 255
}
