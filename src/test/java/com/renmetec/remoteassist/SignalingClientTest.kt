package com.renmetec.remoteassist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class SignalingClientTest {
    private val events = LinkedBlockingQueue<Any>()

    private fun connect(relayUrl: String, jwtToken: String = "token") = SignalingClient(
        onConnected = { events.add("connected") },
        onSessionStart = { events.add("session.start") },
        onSessionEnd = { events.add("session.end") },
        onStatusChange = { events.add(it) },
        onRtt = { events.add(it) },
        onReconnecting = { events.add("reconnecting $it") },
    ).apply {
        deviceId = "device-1"
        screenW = 1080
        screenH = 2400
        connect(relayUrl, jwtToken)
    }

    @Test
    fun registersRelaysSessionsMeasuresRttAndSendsVideo() {
        val relay = TestRelay()
        val client = connect(relay.url)
        assertEquals(AssistState.connecting, events.next())
        assertEquals(AssistState.connected, events.next())
        assertEquals("register device-1: screen 1080x2400, mode h264", relay.await("register"))
        assertEquals("connected", events.next())
        assertTrue(events.next() as Long >= 0)

        relay.relay.command("start device-1")
        assertEquals("session.start", events.next())
        relay.relay.command("end device-1")
        assertEquals("session.end", events.next())

        client.sendConfig(ByteArray(14), ByteArray(8), 720, 1280)
        assertEquals("config device-1: sps 14 bytes, pps 8 bytes, 720x1280", relay.await("config"))
        client.sendVideoFrame(CaptureEngine.FRAME_KEY, ByteArray(100))
        client.sendVideoFrame(CaptureEngine.FRAME_DELTA, ByteArray(20))
        client.sendVideoFrame(CaptureEngine.FRAME_DELTA, ByteArray(30))
        assertEquals("frame device-1: type 1, 100 bytes, 1 of type 1", relay.await("frame"))
        assertEquals("frame device-1: type 0, 20 bytes, 1 of type 0", relay.await("frame"))
        assertEquals("frame device-1: type 0, 30 bytes, 2 of type 0", relay.await("frame"))
        relay.relay.stop()
    }

    @Test
    fun refusedConnectionIsAnError() {
        val relay = TestRelay()
        connect(relay.url, jwtToken = "")
        assertEquals("refused a connection without a bearer token", relay.await("refused"))
        assertEquals(AssistState.connecting, events.next())
        assertEquals(AssistState.error, events.next())
        assertEquals("reconnecting 1", events.next())
        relay.relay.stop()
    }

    @Test
    fun droppedRelayReconnects() {
        val relay = TestRelay()
        connect(relay.url)
        relay.await("register")
        relay.relay.stop()
        val restarted = TestRelay(relay.port)
        val after = generateSequence { events.next() }.dropWhile { it != AssistState.disconnected }
            .take(3).toList()
        assertEquals(listOf(AssistState.disconnected, "reconnecting 1", AssistState.connecting), after)
        assertEquals("register device-1: screen 1080x2400, mode h264", restarted.await("register"))
        restarted.relay.stop()
    }
}
