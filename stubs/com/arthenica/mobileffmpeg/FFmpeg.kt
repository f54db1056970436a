// Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica:mobile-ffmpeg is not served): hands each
// command to the ffmpeg program of the machine, in the background, and answers on the main thread
// with ffmpeg's exit code, or Config.RETURN_CODE_CANCEL when cancel() stopped it.
package com.arthenica.mobileffmpeg

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object FFmpeg {
    private val nextId = AtomicLong(1)
    private val running = ConcurrentHashMap<Long, Process>()
    private val cancelled = ConcurrentHashMap.newKeySet<Long>()

    @JvmStatic
    fun executeAsync(command: String, callback: ExecuteCallback): Long {
        val id = nextId.getAndIncrement()
        val arguments = listOf("ffmpeg", "-hide_banner", "-nostdin") + parseArguments(command)
        Thread {
            val returnCode = try {
                val process = ProcessBuilder(arguments).redirectErrorStream(true)
                    .redirectInput(File("/dev/null")).start()
                running[id] = process
                process.inputStream.bufferedReader().forEachLine { Log.d("mobile-ffmpeg", it) }
                process.waitFor()
            } catch (e: Exception) {
                Log.e("mobile-ffmpeg", "ffmpeg did not run", e)
                1
            } finally {
                running.remove(id)
            }
            val code = if (cancelled.remove(id)) Config.RETURN_CODE_CANCEL else returnCode
            Handler(Looper.getMainLooper()).post { callback.apply(id, code) }
        }.start()
        return id
    }

    /** Stops every running command; each one's callback then gets RETURN_CODE_CANCEL. */
    @JvmStatic
    fun cancel() {
        running.forEach { (id, process) ->
            cancelled.add(id)
            process.destroy()
        }
    }

    /**
     * Splits a command line at spaces. Double quotes group a part and are removed; inside them a
     * backslash and the character after it are kept as they are, so that the escapes ffmpeg reads
     * in a filtergraph reach it unchanged and an escaped quote does not end the part.
     */
    internal fun parseArguments(command: String): List<String> {
        val arguments = ArrayList<String>()
        val current = StringBuilder()
        var quoted = false
        var started = false
        var i = 0
        while (i < command.length) {
            val c = command[i]
            when {
                c == '"' -> { quoted = !quoted; started = true }
                quoted && c == '\\' && i + 1 < command.length -> { current.append(c).append(command[++i]) }
                !quoted && c.isWhitespace() -> {
                    if (started) arguments.add(current.toString())
                    current.setLength(0)
                    started = false
                }
                else -> { current.append(c); started = true }
            }
            i++
        }
        if (started) arguments.add(current.toString())
        return arguments
    }
}
