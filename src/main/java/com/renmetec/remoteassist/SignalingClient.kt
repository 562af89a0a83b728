/*
 * The WebSocket connection to the relay. connect opens it with the JWT as a bearer token; once
 * open the device registers itself, then pings the relay to measure the round trip. The relay's
 * session.start and session.end reach the callbacks. A dropped or failed connection is tried again
 * with a growing delay. Messages are JSON text ({"type": ...}), and each video frame is one binary
 * message: the frame type byte, then the payload.
 */
package com.renmetec.remoteassist

import android.util.Base64
import android.util.Log
import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SignalingClient(
    private val onConnected: () -> Unit,
    private val onSessionStart: () -> Unit,
    private val onSessionEnd: () -> Unit,
    private val onStatusChange: (AssistState) -> Unit,
    private val onRtt: (Long) -> Unit,
    private val onReconnecting: (Int) -> Unit,
) {

    companion object {
        private const val TAG = "RemoteAssist.Signaling"
        private const val PING_INTERVAL_MS = 10_000L
        /** The first retry waits this long, and each further one twice as long, up to the maximum. */
        private const val RETRY_DELAY_MS = 1_000L
        private const val MAX_RETRY_DELAY_MS = 30_000L
    }

    var deviceId = ""
    var screenW = 0
    var screenH = 0
    var captureMode = "h264"

    /** Runs the pings and the retries. */
    private val timer = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, TAG).apply { isDaemon = true }
    }

    @Volatile
    private var socket: WebSocketClient? = null

    /** Failed tries since the connection was last open. */
    @Volatile
    private var attempts = 0

    fun connect(relayUrl: String, jwtToken: String) {
        onStatusChange(AssistState.connecting)
        val headers = mapOf("Authorization" to "Bearer $jwtToken")
        socket = object : WebSocketClient(URI(relayUrl), headers) {
            private var opened = false

            override fun onOpen(handshake: ServerHandshake) {
                opened = true
                attempts = 0
                onStatusChange(AssistState.connected)
                send(
                    JSONObject().put("type", "register").put("deviceId", deviceId)
                        .put("screenW", screenW).put("screenH", screenH)
                        .put("captureMode", captureMode).toString()
                )
                onConnected()
                ping(this)
            }

            override fun onMessage(message: String) {
                val msg = JSONObject(message)
                when (msg.optString("type")) {
                    "session.start" -> onSessionStart()
                    "session.end" -> onSessionEnd()
                    "pong" -> onRtt(System.currentTimeMillis() - msg.getLong("sentAt"))
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                // A connection that never opened was refused or could not be made.
                Log.w(TAG, "Relay connection closed ($code): $reason")
                onStatusChange(if (opened) AssistState.disconnected else AssistState.error)
                retry(relayUrl, jwtToken)
            }

            override fun onError(ex: Exception) {
                // onClose follows, and reports the status.
                Log.e(TAG, "Relay connection failed", ex)
            }
        }.also { it.connect() }
    }

    fun sendVideoFrame(frameType: Byte, payload: ByteArray) {
        sendIfOpen { it.send(byteArrayOf(frameType) + payload) }
    }

    fun sendConfig(sps: ByteArray, pps: ByteArray, width: Int, height: Int) {
        sendIfOpen {
            it.send(
                JSONObject().put("type", "config")
                    .put("sps", Base64.encodeToString(sps, Base64.NO_WRAP))
                    .put("pps", Base64.encodeToString(pps, Base64.NO_WRAP))
                    .put("width", width).put("height", height).toString()
            )
        }
    }

    /** While not connected, what is sent is dropped. */
    private fun sendIfOpen(send: (WebSocketClient) -> Unit) {
        val ws = socket?.takeIf { it.isOpen } ?: return
        try {
            send(ws)
        } catch (e: WebsocketNotConnectedException) {
            // Closed since the check: dropped too.
        }
    }

    /** Sends a ping now and every PING_INTERVAL_MS while this socket stays the open one. */
    private fun ping(ws: WebSocketClient) {
        if (ws !== socket || !ws.isOpen) return
        ws.send(JSONObject().put("type", "ping").put("sentAt", System.currentTimeMillis()).toString())
        timer.schedule({ ping(ws) }, PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun retry(relayUrl: String, jwtToken: String) {
        attempts++
        val delay = minOf(MAX_RETRY_DELAY_MS, RETRY_DELAY_MS shl minOf(attempts - 1, 5))
        Log.i(TAG, "Reconnecting in $delay ms (attempt $attempts)")
        onReconnecting(attempts)
        timer.schedule({ connect(relayUrl, jwtToken) }, delay, TimeUnit.MILLISECONDS)
    }
}
