package com.lorvino.screenshare

import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import relay.RelayServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Test helpers: the relay stand-in on a free loopback port, plain peers of it, and waiting. */

fun startRelay(): RelayServer =
    RelayServer(InetSocketAddress("127.0.0.1", 0)).apply {
        start()
        started.await(5, TimeUnit.SECONDS)
    }

val RelayServer.hostPort get() = "127.0.0.1:$port"

/** Runs the main looper, moving its clock by step a round, until cond holds. */
fun waitUntil(what: String, step: Duration = Duration.ofMillis(10), cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(5)
    }
}

/** The microphone as a device gives it: a 20 ms packet every 20 ms, each byte [value]. */
fun micGives(value: Byte) = ShadowAudioRecord.setSourceProvider {
    object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(Proto.FRAME_MS.toLong())
            data.fill(value, offset, offset + size)
            return size
        }
    }
}

/** A plain WebSocket peer of the relay that says hello and keeps what it gets. */
class Peer(relay: RelayServer, role: String, code: String) {
    val texts = CopyOnWriteArrayList<JSONObject>()
    val frames = CopyOnWriteArrayList<ByteArray>()
    @Volatile var closeCode = 0

    val ws: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("ws://${relay.hostPort}/").build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                webSocket.send(JSONObject().put("t", "hello").put("role", role).put("code", code).toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) { texts += JSONObject(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes.toByteArray() }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closeCode = code }
        })

    fun got(t: String) = texts.firstOrNull { it.optString("t") == t }

    fun send(msg: JSONObject) = ws.send(msg.toString())

    fun send(type: Int, payload: ByteArray) = ws.send((byteArrayOf(type.toByte()) + payload).toByteString())
}
