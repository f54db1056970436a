package com.bravevel.video.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * The host's part: Robolectric's MediaMetadataRetriever knows nothing of a file, so this shadow
 * answers from the real file, as ffprobe and ffmpeg read it.
 */
@Implements(MediaMetadataRetriever::class)
class FfprobeMediaMetadataRetriever {
    private var file: File? = null

    @Implementation
    fun setDataSource(path: String?) {
        val f = File(path ?: throw IllegalArgumentException("null path"))
        if (!f.isFile) throw IllegalArgumentException("no such file: $path")
        file = f
    }

    @Implementation
    fun setDataSource(context: Context, uri: Uri) = setDataSource(uri.path)

    @Implementation
    fun extractMetadata(keyCode: Int): String? {
        val info = probe(file ?: return null)
        return when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> info["duration"]?.toDoubleOrNull()?.let { (it * 1000).toLong().toString() }
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> info["width"]
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> info["height"]
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO -> if (info.containsKey("audio")) "yes" else null
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> if (info.containsKey("video")) "yes" else null
            else -> null
        }
    }

    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val f = file ?: return null
        val png = run("ffmpeg", "-v", "error", "-ss", "${timeUs / 1_000_000.0}", "-i", f.path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-")
        return if (png.isEmpty()) null else BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    @Implementation
    fun getFrameAtTime(): Bitmap? = getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

    @Implementation
    fun release() {
    }

    companion object {
        private val cache = HashMap<String, Map<String, String>>()

        /** duration (s), width and height of the first video stream, and "audio"/"video" keys for the streams present. */
        @Synchronized
        fun probe(f: File): Map<String, String> = cache.getOrPut("${f.path}:${f.lastModified()}:${f.length()}") {
            val info = HashMap<String, String>()
            String(run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,width,height", "-of", "default=nw=1", f.path))
                .lines().forEach { line ->
                    val key = line.substringBefore('=')
                    val value = line.substringAfter('=')
                    when (key) {
                        "codec_type" -> info[value] = "yes"
                        "duration" -> if (value != "N/A") info[key] = value
                        "width", "height" -> if (value != "N/A") info.putIfAbsent(key, value)
                    }
                }
            info
        }

        fun run(vararg command: String): ByteArray {
            val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.readBytes()
            process.waitFor()
            return out
        }
    }
}
