package com.bravevel.video.ffmpeg

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Makes files for a video editor: video, audio and temporary image files in the app's external
 * Movies folder, copies of raw resources and bitmaps on shared storage, an ExoPlayer source for a
 * URI, and a media-store entry for a finished MP4. The create helpers get unique names from a
 * timestamp plus the random digits createTempFile adds, while the upload helpers build one fixed
 * path from the mutable nameVideo, so set it before calling them. The create and upload helpers
 * return null when getExternalFilesDir does.
 */
object OptiUtils {

    /**
     * Shared base name for the upload paths; with the default value they end in
     * "VideoConnector.mp4" or "VideoConnector.mov".
     */
    var nameVideo: String = "VideoConnector"

    /**
     * Returns a folder on the root of external storage with a trailing separator, so callers
     * append only a file name; the folder is made on first use.
     */
    private fun getOutputPath(): String {
        val path =
                (Environment.getExternalStorageDirectory().toString() + File.separator + "Bravevel Video Editor")
        val outputPath = path + File.separator
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return outputPath
    }

    fun createVideoMP4File(context: Context): File? {
        val timeStamp = System.currentTimeMillis()
        val videoFileName = "VideoConnector_$timeStamp"
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)

        return dir?.let {
            if (!it.exists()) it.mkdirs()
            // createTempFile creates the empty file on disk, so the caller gets an existing
            // zero-length file named like "VideoConnector_<millis><digits>.mp4".
            File.createTempFile(videoFileName, ".mp4", dir)
        }
    }

    fun createVideoMOVFile(context: Context): File? {
        val timeStamp = System.currentTimeMillis()
        val videoFileName = "VideoConnector_$timeStamp"
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)

        return dir?.let {
            if (!it.exists()) it.mkdirs()
            File.createTempFile(videoFileName, ".mov", dir)
        }
    }

    /**
     * Only builds the path and creates no file; each call with the same nameVideo returns the same
     * path, so a later export overwrites an earlier one.
     */
    fun uploadVideoMP4File(context: Context): File? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return dir?.let {
            if (!it.exists()) it.mkdirs()
            File(dir.path + "/" + nameVideo + ".mp4")
        }
    }

    fun uploadVideoMOVFile(context: Context): File? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return dir?.let {
            if (!it.exists()) it.mkdirs()
            File(dir.path + "/" + nameVideo + ".mov")
        }
    }

    fun createAudioFile(context: Context): File? {
        val timeStamp = System.currentTimeMillis()
        val audioFileName = "ConnectorAudio_$timeStamp"
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return dir?.let {
            if (!it.exists()) it.mkdirs()
            // Read and write access is set for the file's owner only; the results of both calls
            // are ignored.
            File.createTempFile(audioFileName, ".aac", dir).also {
                it.setReadable(true)
                it.setWritable(true)
            }
        }
    }

    fun createTempImageFile(context: Context): File? {
        val timeStamp = System.currentTimeMillis()
        val imageFileName = "VideoConnector_image_temp_$timeStamp"
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return dir?.let {
            if (!it.exists()) it.mkdirs()
            File.createTempFile(imageFileName, ".jpeg", dir)
        }
    }

    /**
     * On an I/O error the stack trace is printed and File(path) is still returned, so the file may
     * be missing or partial; an unknown resourceId throws Resources.NotFoundException, which is
     * not caught here.
     */
    fun copyFileToExternalStorage(
            resourceId: Int,
            resourceName: String,
            context: Context
    ): File {
        val path = getOutputPath() + resourceName
        try {
            val inputStream: InputStream = context.getResources().openRawResource(resourceId)
            // use closes the resource stream even when copying fails; any file already at path is
            // overwritten.
            inputStream.use { it.toFile(path) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return File(path)
    }

    /**
     * imagePath names a folder; the image is always written as blank_thumb.jpg inside it,
     * replacing the old one, at full JPEG quality, and errors are only printed.
     */
    fun saveImage(finalBitmap: Bitmap, imagePath: String) {
        val myDir = File(imagePath)
        myDir.mkdirs()
        val file = File(myDir, "blank_thumb.jpg")
        if (file.exists()) file.delete()
        try {
            val out = FileOutputStream(file)
            finalBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the rest of the stream into the file at path, creating or truncating it; it closes
     * the file but not the stream, which the caller must close.
     */
    @Throws(IOException::class)
    fun InputStream.toFile(path: String) {
        File(path).outputStream().use { this.copyTo(it) }
    }

    /**
     * A random UUID name means each call adds a new file at the storage root.
     */
    fun saveImageToExternalStorage(bitmap: Bitmap): Uri {
        val root: String = Environment.getExternalStorageDirectory().toString()
        val imageFile = File(root, UUID.randomUUID().toString() + ".jpg")
        try {
            val out: OutputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            // The caller must not go on with a missing or partial picture.
            e.printStackTrace()
            throw e
        }
        // The Uri is parsed from a bare absolute path, so it has no scheme.
        return Uri.parse(imageFile.absolutePath)
    }

    /**
     * A progressive source reads the URI as one whole media file; the default factory serves file,
     * content and http URIs, with "video-connector" as the user agent.
     */
    fun buildMediaSource(uri: Uri, context: Context): MediaSource {
        val dataSourceFactory: DataSource.Factory =
                DefaultDataSourceFactory(context, "video-connector")
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    fun exportMp4ToGallery(context: Context, filePath: String) {
        val values = ContentValues(2)
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Video.Media.DATA, filePath)
        context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        context.sendBroadcast(
                Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$filePath")
                )
        )
    }
}
