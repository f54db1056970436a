/*
 * Replaces MediaMetadataRetriever under Robolectric by pointing it at a real file and answering
 * queries with ffprobe or ffmpeg, run as outside processes. Each setDataSource form ends by
 * setting file. A path is checked, a data source is copied to a temp file, and a descriptor is
 * followed back to its file. Queries made before any source is set answer null.
 */
package com.bravevel.video.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths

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

    /** Image loaders hand the file over as a stream or a descriptor; it is kept in a file of its own. */
    @Implementation
    fun setDataSource(source: MediaDataSource) = copy { position, buffer -> source.readAt(position, buffer, 0, buffer.size) }

    /** The descriptor's file, as the machine names it. */
    @Implementation
    fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        // The descriptor's number is read by reflection and resolved through /proc/self/fd, which
        // exists only on Linux. Offset and length are ignored, so the whole file is used.
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        file = Files.readSymbolicLink(Paths.get("/proc/self/fd/$number")).toFile()
    }

    private fun copy(readAt: (Long, ByteArray) -> Int) {
        val copy = File.createTempFile("retriever", ".media").apply { deleteOnExit() }
        copy.outputStream().use { out ->
            val buffer = ByteArray(1 shl 16)
            var position = 0L
            while (true) {
                val n = readAt(position, buffer)
                // A read of 0 or less ends the copy. A 100 000-byte source takes one read of 65
                // 536 bytes, one of 34 464, and a third that returns -1.
                if (n <= 0) break
                out.write(buffer, 0, n)
                position += n
            }
        }
        file = copy
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? {
        val info = probe(file ?: return null)
        return when (keyCode) {
            // ffprobe gives seconds and the retriever gives milliseconds, so "2.500000" becomes
            // "2500".
            MediaMetadataRetriever.METADATA_KEY_DURATION -> info["duration"]?.toDoubleOrNull()?.let { (it * 1000).toLong().toString() }
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> info["width"]
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> info["height"]
            // A stream that is absent answers null, not "no".
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO -> if (info.containsKey("audio")) "yes" else null
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> if (info.containsKey("video")) "yes" else null
            else -> null
        }
    }

    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val f = file ?: return null
        // Microseconds become seconds for -ss, so 1 500 000 gives 1.5, and negative times are
        // taken as 0. The option is not used.
        val png = run("ffmpeg", "-v", "error", "-ss", "${maxOf(timeUs, 0) / 1_000_000.0}", "-i", f.path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-")
        // A failed ffmpeg writes nothing to stdout, so an empty result means no frame.
        return if (png.isEmpty()) null else BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    @Implementation
    fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? =
        getFrameAtTime(timeUs, option)?.let { Bitmap.createScaledBitmap(it, dstWidth, dstHeight, true) }

    @Implementation
    fun getFrameAtTime(): Bitmap? = getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

    @Implementation
    fun release() {
    }

    companion object {
        /**
         * Keyed by path, modification time and length, so a file rewritten in place is probed
         * again.
         */
        private val cache = HashMap<String, Map<String, String>>()

        /** duration (s), width and height of the first video stream, and "audio"/"video" keys for the streams present. */
        @Synchronized
        fun probe(f: File): Map<String, String> = cache.getOrPut("${f.path}:${f.lastModified()}:${f.length()}") {
            val info = HashMap<String, String>()
            String(run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,width,height", "-of", "default=nw=1", f.path))
                .lines().forEach { line ->
                    val key = line.substringBefore('=')
                    val value = line.substringAfter('=')
                    // Each line is key=value. codec_type=audio adds the key audio, N/A values are
                    // dropped, and putIfAbsent keeps the first width and height seen.
                    when (key) {
                        "codec_type" -> info[value] = "yes"
                        "duration" -> if (value != "N/A") info[key] = value
                        "width", "height" -> if (value != "N/A") info.putIfAbsent(key, value)
                    }
                }
            info
        }

        fun run(vararg command: String): ByteArray {
            // stderr is discarded and stdout is read to the end before waitFor, so a large PNG
            // cannot fill the pipe and stall the process. The exit code is not checked.
            val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.readBytes()
            process.waitFor()
            return out
        }
    }
}
