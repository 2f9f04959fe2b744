// Stand-in for the app's relay server, which can't be had here: a small working replacement on
// Java-WebSocket. Rooms under 6-digit codes, one host and its viewers each; it relays signals and
// frames as they came (protocol: Proto.kt, WsClient). Start: see README.
package relay

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class RelayServer(address: InetSocketAddress, private val graceMs: Long = 60_000) : WebSocketServer(address) {

    companion object {
        const val CLOSE_NO_ROOM = 4001  // WsClient.CLOSE_NO_ROOM
        private const val TYPE_VIDEO = 1
        private const val TYPE_AUDIO = 2
    }

    private class Room(val code: String) {
        var host: WebSocket? = null
        val viewers = LinkedHashSet<WebSocket>()
        var expiry: ScheduledFuture<*>? = null
    }

    private val rooms = HashMap<String, Room>()
    private val roomOf = HashMap<WebSocket, Room>()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    val started = CountDownLatch(1)
    @Volatile var failure: Exception? = null

    init { isReuseAddr = true }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    @Synchronized
    override fun onMessage(conn: WebSocket, message: String) {
        val msg = try { JSONObject(message) } catch (_: Exception) { return }
        val room = roomOf[conn]
        when (val t = msg.optString("t")) {
            "hello" -> hello(conn, msg.optString("role"), msg.optString("code"))
            "ping" -> conn.send(JSONObject().put("t", "pong").apply {
                if (msg.has("seq")) put("seq", msg.get("seq"))
            }.toString())
            "keyframe", "net_stats", "state" -> if (room != null) {
                if (conn === room.host) {
                    if (t == "state") room.viewers.forEach { it.send(message) }
                } else room.host?.send(message)
            }
        }
    }

    private fun hello(conn: WebSocket, role: String, code: String) {
        if (role == "host") {
            // 主持人带着仍在的房间号回来：把房间还给它
            val room = rooms[code] ?: Room(newCode()).also { rooms[it.code] = it }
            room.expiry?.cancel(false)
            room.expiry = null
            val old = room.host
            room.host = conn
            roomOf[conn] = room
            if (old != null && old !== conn) { roomOf.remove(old); old.close() }
            conn.send(JSONObject().put("t", "joined").put("code", room.code).toString())
            if (old == null && code == room.code) room.viewers.forEach { it.send("""{"t":"host_in"}""") }
        } else {
            val room = rooms[code]
            if (room == null) {
                conn.close(CLOSE_NO_ROOM, "no such room"); return
            }
            room.viewers += conn
            roomOf[conn] = room
            conn.send(JSONObject().put("t", "joined").put("active", room.host != null).toString())
            // 新观众需要 SPS/PPS 与一枚 IDR
            room.host?.send("""{"t":"keyframe"}""")
        }
    }

    private fun newCode(): String {
        while (true) {
            val code = "%06d".format(Random.nextInt(1_000_000))
            if (code !in rooms) return code
        }
    }

    @Synchronized
    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val room = roomOf[conn] ?: return
        if (!message.hasRemaining()) return
        val type = message.get(message.position()).toInt() and 0xff
        val to = when {
            type == TYPE_VIDEO && conn === room.host -> room.viewers
            type == TYPE_AUDIO -> room.viewers + listOfNotNull(room.host) - conn
            else -> return
        }
        for (peer in to) {
            try { peer.send(message.duplicate()) } catch (_: Exception) {}
        }
    }

    // 对方先收到回应的关闭帧就断开时，onClose 可能只见到 1006：关闭原因在 onClosing 里先记下
    private val saidBye: MutableSet<WebSocket> = ConcurrentHashMap.newKeySet()

    override fun onClosing(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        if (reason == "bye") saidBye += conn
    }

    @Synchronized
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        val bye = saidBye.remove(conn) || reason == "bye"
        val room = roomOf.remove(conn) ?: return
        if (conn !== room.host) {
            room.viewers -= conn; return
        }
        room.host = null
        // 主持人说了 "bye" 才立即关闭房间；掉线则保留房间等它回来
        if (bye) {
            closeRoom(room)
        } else {
            room.viewers.forEach { it.send("""{"t":"host_left"}""") }
            room.expiry = timer.schedule({ synchronized(this) { closeRoom(room) } }, graceMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun closeRoom(room: Room) {
        if (rooms[room.code] !== room) return
        rooms.remove(room.code)
        // 观众留在连接上看结束页，不再属于任何房间
        room.viewers.forEach { roomOf.remove(it); it.send("""{"t":"room_closed"}""") }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        // conn 为空：服务端本身出错（如端口被占用），不再等待启动
        if (conn == null) {
            failure = ex
            started.countDown()
        }
    }

    override fun stop(timeout: Int) {
        timer.shutdownNow()
        super.stop(timeout)
    }
}

/** Listens on -Drelay.port (default 8080) on every address of this machine. */
fun main() {
    val port = System.getProperty("relay.port")?.toInt() ?: 8080
    val server = RelayServer(InetSocketAddress(port))
    server.start()
    server.started.await()
    println(server.failure?.let { "relay failed: ${it.message}" } ?: "relay listening on port ${server.port}")
}
