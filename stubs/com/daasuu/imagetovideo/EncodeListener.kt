// Stand-in for the image-to-video library's EncodeListener (com.daasuu.imagetovideo is not served).
package com.daasuu.imagetovideo

interface EncodeListener {
    fun onProgress(progress: Float)
    fun onCompleted()
    fun onFailed(exception: Exception)
}
