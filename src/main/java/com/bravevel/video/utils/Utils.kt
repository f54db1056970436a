/*
 * Small helpers for the editor screens: checking an email, reading whether a video has sound,
 * formatting ffmpeg times, writing an upright copy of a picture and closing the soft keyboard.
 */
package com.bravevel.video.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

object Utils {
    fun emailValidation(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun getFileName(uri: Uri): String? = uri.lastPathSegment

    /**
     * True only when the retriever reports the audio flag as "yes". The retriever is released even
     * when setDataSource throws, and the exception still reaches the caller.
     */
    fun isVideoHaveAudioTrack(path: String): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
        } finally {
            retriever.release()
        }
    }

    /**
     * Milliseconds as an ffmpeg time, e.g. 61500 gives "00:01:01.500".
     */
    fun secToTime(millis: Long): String = String.format(
        "%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000
    )

    /**
     * Writes the picture to outPath as a JPEG turned upright by its EXIF orientation.
     */
    fun rotate(imgPath: String, uri: Uri, context: Context, outPath: String) {
        // The orientation is read from the content Uri, not from imgPath. A stream that cannot be
        // opened counts as normal, which gives 0 degrees.
        val orientation = context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val bitmap = BitmapFactory.decodeFile(File(imgPath).absolutePath)
        // With 0 degrees the matrix leaves the size unchanged; for 90 or 270 degrees width and
        // height swap, so 4000x3000 becomes 3000x4000.
        val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
        FileOutputStream(outPath).use { upright.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    fun hideKeyBoard(activity: Activity) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }
}
