/*
 * Stand-in for the relay, the server that connects devices to the people who assist them; the real
 * one is not part of this project. A small WebSocket server on this machine's loopback: it refuses
 * a connection without a bearer token, prints each device's registration, answers pings, prints
 * each config and counts each device's frames by frame type. Typed lines "start <deviceId>" and
 * "end <deviceId>" send session.start and session.end to that device.
 *
 * Run: RelayStandIn <port>, then type commands on standard input.
 */
package com.renmetec.remoteassist.stubs

import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class RelayStandIn(port: Int, private val print: (String) -> Unit = ::println) :
    WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = RelayStandIn(args[0].toInt())
            relay.start()
            generateSequence(::readLine).forEach(relay::command)
            relay.stop()
        }
    }

    private val devices = ConcurrentHashMap<String, WebSocket>()
    private val frameCounts = ConcurrentHashMap<String, MutableMap<Int, Int>>()

    init {
        isReuseAddr = true
    }

    /** Handles one typed line: start <deviceId> or end <deviceId>. */
    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val type = mapOf("start" to "session.start", "end" to "session.end")[words[0]]
        if (type == null || words.size != 2) return print("usage: start <deviceId> | end <deviceId>")
        val device = devices[words[1]] ?: return print("no device ${words[1]}")
        device.send(JSONObject().put("type", type).toString())
        print("sent $type to ${words[1]}")
    }

    override fun onWebsocketHandshakeReceivedAsServer(
        conn: WebSocket, draft: Draft, request: ClientHandshake
    ): ServerHandshakeBuilder {
        val auth = request.getFieldValue("Authorization")
        if (!auth.startsWith("Bearer ") || auth.length == "Bearer ".length) {
            print("refused a connection without a bearer token")
            throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "bearer token required")
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
    }

    override fun onStart() = print("relay listening on port $port")

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = JSONObject(message)
        val id = conn.getAttachment<String>()
        when (msg.getString("type")) {
            "register" -> {
                val deviceId = msg.getString("deviceId")
                conn.setAttachment(deviceId)
                devices[deviceId] = conn
                print("register $deviceId: screen ${msg.getInt("screenW")}x${msg.getInt("screenH")}, " +
                    "mode ${msg.getString("captureMode")}")
            }
            "ping" -> conn.send(JSONObject().put("type", "pong").put("sentAt", msg.getLong("sentAt")).toString())
            "config" -> {
                val sps = Base64.getDecoder().decode(msg.getString("sps"))
                val pps = Base64.getDecoder().decode(msg.getString("pps"))
                print("config $id: sps ${sps.size} bytes, pps ${pps.size} bytes, " +
                    "${msg.getInt("width")}x${msg.getInt("height")}")
            }
            else -> print("unknown message from $id: $message")
        }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val id = conn.getAttachment<String>()
        val type = message.get().toInt()
        val counts = frameCounts.getOrPut(id) { ConcurrentHashMap() }
        val count = counts.merge(type, 1, Int::plus)
        print("frame $id: type $type, ${message.remaining()} bytes, $count of type $type")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        val id = conn.getAttachment<String>() ?: return
        devices.remove(id, conn)
        print("closed $id ($code)")
    }

    override fun onError(conn: WebSocket?, ex: Exception) = print("error: ${ex.message}")
}
