/*
 * Pairs a file with a memo; also the upload call's response type.
 */
package com.bravevel.video.model

import java.io.File

data class UploadRequest(
    val file:File,
    val memo:String
)
