package com.bravevel.video.host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import android.provider.MediaStore
import android.view.View
import com.bravevel.video.database.BravevelDatabase
import com.bravevel.video.ffmpeg.OptiFFMpegCallback
import com.bravevel.video.ffmpeg.OptiOutputType
import com.bravevel.video.ffmpeg.OptiVideoEditor
import com.bravevel.video.utils.PermissionUtil
import mediastore.MediaStoreStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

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

    /** A still picture of one colour. */
    fun picture(file: File, width: Int = 640, height: Int = 480, color: String = "red"): File {
        file.parentFile?.mkdirs()
        ffmpeg("-f", "lavfi", "-i", "color=c=$color:s=${width}x$height", "-frames:v", "1", file.path)
        return file
    }

    fun ffmpeg(vararg args: String) {
        val process = ProcessBuilder("ffmpeg", "-y", "-v", "error", *args).inheritIO().start()
        check(process.waitFor() == 0) { "ffmpeg ${args.joinToString(" ")} failed" }
    }

    /** duration (s), width, height, and "audio"/"video" keys for the streams the file holds. */
    fun probe(file: File): Map<String, String> = FfprobeMediaMetadataRetriever.probe(file)

    /** The mean loudness in dB of the sound between the two times (s), as ffmpeg's volumedetect measures it. */
    fun loudness(file: File, from: Double, to: Double): Double =
        Regex("mean_volume: (-?[0-9.inf]+) dB").find(measure("-ss", "$from", "-t", "${to - from}", "-i", file.path, "-af", "volumedetect"))!!
            .groupValues[1].toDoubleOrNull() ?: Double.NEGATIVE_INFINITY

    /** What ffmpeg prints when it runs a filter over the file (stderr). */
    private fun measure(vararg args: String): String {
        val process = ProcessBuilder("ffmpeg", "-v", "info", *args, "-f", "null", "-").redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    /** The average luma (0..255) of the picture at the time (s). */
    fun luma(file: File, at: Double): Double =
        Regex("YAVG=([0-9.]+)").find(measure("-ss", "$at", "-i", file.path, "-frames:v", "1", "-vf", "signalstats,metadata=print"))!!.groupValues[1].toDouble()

    /** How alike the first pictures of a and of b (after the filter) are, as PSNR in dB; identical is inf. */
    fun psnr(a: File, b: File, bFilter: String = "null"): Double {
        val out = measure("-i", a.path, "-i", b.path, "-frames:v", "1", "-lavfi", "[1:v]$bFilter[b];[0:v][b]psnr")
        return Regex("average:([0-9.inf]+)").find(out)!!.groupValues[1].toDoubleOrNull() ?: Double.POSITIVE_INFINITY
    }

    /** The red, green and blue of one pixel of the picture at the time (s). */
    fun pixel(file: File, at: Double, x: Int, y: Int): List<Int> {
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-ss", "$at", "-i", file.path, "-frames:v", "1",
            "-vf", "format=rgb24,crop=1:1:$x:$y", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start()
        return process.inputStream.readBytes().map { it.toInt() and 0xff }.also { process.waitFor() }
    }

    fun seconds(file: File): Double = probe(file).getValue("duration").toDouble()

    /** The phone's media store over the files under folder, with the storage permissions granted. */
    fun mediaStore(folder: File) {
        MediaStoreStandIn.root = folder
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PermissionUtil.permissionsStorage.toTypedArray())
    }

    /** Runs an ffmpeg command through the app's OptiVideoEditor.main, as its jobs do; true when it succeeded. */
    fun edit(cmd: Array<String>, output: File): Boolean {
        var result: Boolean? = null
        OptiVideoEditor.with(RuntimeEnvironment.getApplication()).main(cmd, output, object : OptiFFMpegCallback {
            override fun onSuccess(convertedFile: File, type: OptiOutputType) { result = true }
            override fun onFailure(error: Exception) { result = false }
            override fun onNotAvailable(error: Exception) {}
            override fun onFinish() {}
            override fun onProgress(progress: String) {}
        })
        waitUntil { result != null }
        return result!!
    }

    fun <T> offMain(work: () -> T): T = background.submit(work).get()

    /** Runs the main looper until the condition holds, as the phone would while background work ends. */
    fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // the phone's clock moves on with the host's, so delayed posts come due
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The view with the id, once the screen holding it has come up. */
    fun <T : View> view(activity: Activity, id: Int): T {
        waitUntil { activity.findViewById<T?>(id) != null }
        return activity.findViewById(id)
    }

    /** The last dialog of that kind that the app showed. */
    inline fun <reified T : Dialog> dialog(): T = ShadowDialog.getShownDialogs().filterIsInstance<T>().last()

    private val started = ArrayList<ActivityController<*>>()

    /** Starts an activity as the phone would; Host.reset closes it. */
    fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).setup().also { started.add(it) }.get()

    private fun controller(activity: Activity) = started.first { it.get() === activity }

    /** The user leaves the app and comes back to it: the activity is paused and stopped, then shown again. */
    fun leaveAndReturn(activity: Activity) {
        controller(activity).pause().stop().restart().start().resume()
    }

    /** The phone ends the activity, as it does once it has finished. */
    fun close(activity: Activity) {
        val controller = controller(activity)
        started.remove(controller)
        controller.pause().stop().destroy()
    }

    /** The activity is made anew with its saved state, as on a rotation of the phone; gives the new one. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> recreate(activity: T): T = controller(activity).recreate().get() as T

    /**
     * A fresh start for each test, as a new process on a phone would give: the database that the
     * app keeps open in a static field is replaced, as is the view-model factory that holds the
     * first test's Application in a static field; after the test its activities are closed, so that work they left running
     * cannot reach their observers in the next test.
     */
    class Rule : ExternalResource() {
        override fun before() {
            resetDatabase()
            knowMediaFiles()
        }

        override fun after() {
            started.forEach { it.pause().stop().destroy() }
            started.clear()
        }
    }

    /** Robolectric's MediaPlayer knows a file only when told: it is told the real file's length. */
    private fun knowMediaFiles() = ShadowMediaPlayer.setMediaInfoProvider { source ->
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String?
        val file = File(path ?: "")
        val seconds = if (file.isFile) probe(file)["duration"]?.toDoubleOrNull() ?: 0.0 else 1.0
        ShadowMediaPlayer.MediaInfo((seconds * 1000).toInt(), 0)
    }

    private fun resetDatabase() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val field = BravevelDatabase::class.java.getDeclaredField("INSTANSE")
        field.isAccessible = true
        (field.get(null) as BravevelDatabase?)?.close()
        field.set(null, null)
    }
}
