// Stand-in for the image-to-video library's ImageToVideoConverter (com.daasuu.imagetovideo is not
// served): hands the work to the machine's ffmpeg, which turns the still image into an H.264 MP4
// of the given size (the picture fitted and padded) and duration, reporting through the listener
// on the main thread.
package com.daasuu.imagetovideo

import android.os.Handler
import android.os.Looper
import android.util.Size
import java.io.File
import java.io.IOException

class ImageToVideoConverter(
    private val outputPath: String,
    private val inputImagePath: String,
    private val listener: EncodeListener,
    private val size: Size = Size(1280, 720),
    private val duration: Long
) {
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        Thread {
            try {
                val w = size.width
                val h = size.height
                val process = ProcessBuilder(
                    "ffmpeg", "-y", "-nostdin", "-loglevel", "error", "-progress", "pipe:1",
                    "-loop", "1", "-i", inputImagePath, "-t", "${duration / 1_000_000.0}",
                    "-vf", "scale=$w:$h:force_original_aspect_ratio=decrease,pad=$w:$h:(ow-iw)/2:(oh-ih)/2,setsar=1",
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-r", "30", outputPath
                ).redirectInput(File("/dev/null")).redirectError(ProcessBuilder.Redirect.DISCARD).start()
                process.inputStream.bufferedReader().forEachLine { line ->
                    if (line.startsWith("out_time_us=")) {
                        line.substringAfter('=').toLongOrNull()?.let {
                            main.post { listener.onProgress((it.toFloat() / duration).coerceIn(0f, 1f)) }
                        }
                    }
                }
                if (process.waitFor() == 0) main.post { listener.onCompleted() }
                else main.post { listener.onFailed(IOException("ffmpeg could not convert $inputImagePath")) }
            } catch (e: Exception) {
                main.post { listener.onFailed(e) }
            }
        }.start()
    }
}
