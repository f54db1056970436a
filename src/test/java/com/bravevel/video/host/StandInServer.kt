package com.bravevel.video.host

import com.bravevel.video.utils.Config
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The server stand-in (stubs/server/bravevel_server.py), started once for the test run on a free
 * port of this machine, with the app's server setting pointed at it.
 */
object StandInServer {
    val root: File = Files.createTempDirectory("server-root").toFile()
    private val log = CopyOnWriteArrayList<String>()

    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server/bravevel_server.py", "--port", "$port", "--root", root.path).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        thread(isDaemon = true) { process.errorStream.bufferedReader().forEachLine { log.add(it) } }
        check(process.inputStream.bufferedReader().readLine().startsWith("listening")) { "the server stand-in did not start" }
        "http://127.0.0.1:$port/".also { System.setProperty(Config.SERVER_PROPERTY, it) }
    }

    /** Starts the server if needed, and empties its folders and request log. */
    fun reset() {
        url
        root.listFiles()?.forEach { it.deleteRecursively() }
        log.clear()
    }

    /** Each request so far as: METHOD "path" Authorization-header. */
    fun requests(): List<String> = log.toList()
}
