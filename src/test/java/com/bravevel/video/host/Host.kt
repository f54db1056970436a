package com.bravevel.video.host

import com.bravevel.video.database.BravevelDatabase
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.Executors

/**
 * What the tests do as the phone's host: make media with ffmpeg, read files back with ffprobe,
 * run database work off the main thread and let the main looper run until a job is done.
 */
object Host {
    private val background = Executors.newSingleThreadExecutor()

    /** A clip of the given length and size, with a tone as its sound unless silent. */
    fun clip(file: File, seconds: Double, width: Int = 320, height: Int = 240, silent: Boolean = false): File {
        file.parentFile?.mkdirs()
        val sound = if (silent) arrayOf() else arrayOf("-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-c:a", "aac", "-shortest")
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=${width}x$height:rate=30:duration=$seconds", *sound,
            "-c:v", "libx264", "-pix_fmt", "yuv420p", file.path)
        return file
    }

    fun ffmpeg(vararg args: String) {
        val process = ProcessBuilder("ffmpeg", "-y", "-v", "error", *args).inheritIO().start()
        check(process.waitFor() == 0) { "ffmpeg ${args.joinToString(" ")} failed" }
    }

    /** duration (s), width, height, and "audio"/"video" keys for the streams the file holds. */
    fun probe(file: File): Map<String, String> = FfprobeMediaMetadataRetriever.probe(file)

    fun seconds(file: File): Double = probe(file).getValue("duration").toDouble()

    fun <T> offMain(work: () -> T): T = background.submit(work).get()

    /** Runs the main looper until the condition holds, as the phone would while background work ends. */
    fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** A fresh database for each test: the app keeps one open in a static field. */
    fun resetDatabase() {
        val field = BravevelDatabase::class.java.getDeclaredField("INSTANSE")
        field.isAccessible = true
        (field.get(null) as BravevelDatabase?)?.close()
        field.set(null, null)
    }
}
