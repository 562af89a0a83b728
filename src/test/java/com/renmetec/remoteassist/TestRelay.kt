package com.renmetec.remoteassist

import com.renmetec.remoteassist.stubs.RelayStandIn
import java.net.ServerSocket
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The next item, waiting up to ten seconds for it. */
fun <T> BlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("timed out")

/** A relay stand-in on a free loopback port, whose printed lines a test reads. */
class TestRelay(val port: Int = ServerSocket(0).use { it.localPort }) {
    val lines = LinkedBlockingQueue<String>()
    val relay = RelayStandIn(port, lines::add).apply { start() }
    val url = "ws://localhost:$port"

    init {
        await("relay listening")
    }

    /** The next printed line that starts with [prefix]. */
    fun await(prefix: String): String {
        while (true) {
            val line = lines.next()
            if (line.startsWith(prefix)) return line
        }
    }
}
