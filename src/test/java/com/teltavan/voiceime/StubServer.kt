package com.teltavan.voiceime

import java.io.File

/**
 * Runs one of the stand-ins in stubs/ (`java stubs/<name>.java <port> args...`) on a free port of
 * this machine; the stub's first line of output is `listening <port>`.
 */
class StubServer(name: String, vararg args: String) : AutoCloseable {
    private val process: Process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/$name.java", "0") + args)
        .redirectErrorStream(true).start()
    val port: Int
    val url: String

    init {
        val first = process.inputStream.bufferedReader().readLine() ?: error("$name did not start")
        port = first.removePrefix("listening ").trim().toInt()
        url = "http://localhost:$port"
        // keep draining its output so the stub never blocks on a full pipe
        Thread { process.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
    }

    override fun close() { process.destroy() }
}
