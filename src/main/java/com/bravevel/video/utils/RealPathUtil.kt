package com.bravevel.video.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object RealPathUtil {
    /**
     * The file path that the media store keeps for a content Uri, or "" when it has none.
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }
}
