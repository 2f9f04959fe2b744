/*
 * Keeps one WebSocket to the signalling server: each open sends a hello with role and code,
 * incoming JSON and type-tagged binary frames go to a Listener, and a dropped link reconnects with
 * linear backoff unless close() was called or the server closed with CLOSE_NO_ROOM. A generation
 * counter, raised on every connect and forced reconnect, turns callbacks from older sockets into
 * no-ops. Text, audio and video sends run on a dedicated network HandlerThread; video passes
 * through a priority queue that is drained there and refilled at its head when a send is refused.
 * A main-looper heartbeat posts pings and forces a reconnect after a long silent downlink, and
 * close() stops all of this and ends the network thread.
 */
package com.lorvino.screenshare

import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import kotlin.collections.ArrayDeque

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

import java.util.concurrent.TimeUnit

/**
 * 信令通道(OkHttp WebSocket)。负责: JSON 文本消息收发 + 二进制帧(type+payload) 收发。
 * 视频帧发送采用按优先级的小型待发队列, 队列满时按帧类型分层丢帧, 避免卡顿累积。
 * 内置心跳保活与断线自动重连。
 */
class WsClient(private val listener: Listener) {

    /**
     * All four callbacks are invoked from WebSocketListener methods, so they run on OkHttp's
     * thread, not the main looper.
     */
    interface Listener {
        fun onOpen()
        fun onText(msg: JSONObject)
        /** binary 帧: type + payload(buf[offset,offset+len)) + 视频序号 */
        fun onBinary(type: Int, data: ByteArray, offset: Int, len: Int, seq: Long)
        /**
         * fatal is true only when the last recorded close code is CLOSE_NO_ROOM; a close() also
         * ends up here with the server's reason, which can be null after a failure that had no
         * close frame.
         */
        fun onClosed(fatal: Boolean, reason: String?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Started at construction and quit by close(); work posted to netHandler after that is not
     * run.
     */
    private val netThread = HandlerThread("ws-sender").apply { start() }
    private val netHandler = Handler(netThread.looper)

    private var client: OkHttpClient? = null
    @Volatile
    private var ws: WebSocket? = null
    @Volatile
    private var active = false
    private var closedByUser = false

    private var url = ""
    private var role = Proto.ROLE_VIEWER
    private var code = ""

    /** 重连状态: 递增代号, 仅当前代的回调生效, 屏蔽旧连接迟到回调 */
    @Volatile private var gen = 0
    /**
     * Drives the backoff in scheduleReconnect; reset by open() and by every successful onOpen.
     */
    private var retries = 0

    // 视频发送: 小型按优先级分桶队列(关键帧 > 配置帧 > 普通帧)
    private data class PendingFrame(val data: ByteArray, val priority: Int)
    /**
     * Touched only inside netHandler posts, so all queue changes happen on the network thread,
     * oldest frame first.
     */
    private val sendQueue = ArrayDeque<PendingFrame>()

    private var lastNeedKeyframeMs = 0L
    /**
     * Receives the queue depth after each enqueue and after a refused send, and 0 when the queue
     * is cleared.
     */
    private var queueDepthListener: ((Int) -> Unit)? = null
    private var videoEventListener: ((Boolean) -> Unit)? = null

    @Volatile
    private var sendBlocked = false

    // 视频分片序号(跨配置帧/关键帧/普通帧连续递增)
    private var videoSeq = 0

    // ===== 心跳保活 =====
    @Volatile
    private var lastReceiveMs = 0L

    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (!active) return
            // Posted so the send never runs on the main looper; this JSON ping is separate from
            // OkHttp's own protocol pings.
            netHandler.post {
                try {
                    ws?.send(JSONObject().put("t", Proto.Signal.PING).toString())
                } catch (_: Exception) { }
            }
            // The check runs once per PING_INTERVAL_MS, so with a last receipt at t=0 the ticks at
            // 10 s (idle 10 s) pass and the 20 s tick forces a reconnect; a stall is caught 15 to
            // 25 s after the last message.
            val idle = SystemClock.elapsedRealtime() - lastReceiveMs
            if (lastReceiveMs > 0 && idle > STALL_TIMEOUT_MS) {
                Log.w(TAG, "downlink idle ${idle}ms, force reconnect")
                forceReconnect()
            }
            // The loop keeps itself alive; it ends through the active check above or through
            // close() removing main-looper callbacks.
            mainHandler.postDelayed(this, PING_INTERVAL_MS)
        }
    }

    fun open(serverUrl: String, role: String, code: String = "") {
        this.url = serverUrl; this.role = role; this.code = code
        active = true; closedByUser = false; retries = 0
        lastReceiveMs = SystemClock.elapsedRealtime()
        // Removing first keeps a second open() from starting a second heartbeat loop.
        mainHandler.removeCallbacks(heartbeatRunnable)
        mainHandler.postDelayed(heartbeatRunnable, PING_INTERVAL_MS)
        connect()
    }

    /**
     * The new code only takes effect in the hello of the next connection.
     */
    fun updateCode(newCode: String) { code = newCode }

    fun setQueueDepthListener(l: ((Int) -> Unit)?) { queueDepthListener = l }

    fun setVideoEventListener(l: ((Boolean) -> Unit)?) { videoEventListener = l }

    private fun connect() {
        if (!active) return
        gen++
        val g = gen
        // A fresh client per attempt; a read timeout of 0 leaves idle detection to pingInterval,
        // whose missed pongs fail the socket into onFailure.
        val c = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
        // Kept so close() can shut down the last client's dispatcher and connection pool.
        client = c
        val req = Request.Builder().url(url).build()
        c.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The generation check makes callbacks from a replaced or cancelled connection do
                // nothing. A connection that opens after close() is closed at once.
                if (g != gen) return
                if (!active) { webSocket.close(1000, "bye"); return }
                // Clearing the old close info means a later onFailure, which sets neither field,
                // is not judged by a previous connection's close.
                retries = 0
                closeCode = 0
                closeReason = null
                lastReceiveMs = SystemClock.elapsedRealtime()
                ws = webSocket
                // Sent on the callback thread before the drain is posted, so the hello goes out
                // ahead of any queued video.
                webSocket.send(
                    JSONObject()
                        .put("t", "hello").put("role", role).put("code", code).toString()
                )
                // Flushes frames that sendVideo queued while ws was still null.
                netHandler.post { drainQueue(webSocket) }
                listener.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (g != gen) return
                lastReceiveMs = SystemClock.elapsedRealtime()
                try { listener.onText(JSONObject(text)) } catch (e: Exception) {
                    Log.w(TAG, "bad json: ${e.message}")
                }
            }

            // Example: bytes [TYPE_VIDEO,0,0,1,2,…] give seq 258 and a payload starting at
            // HEADER_SIZE; any other type, or a video frame no longer than the header, gives seq 0
            // and a payload starting at byte 1.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (g != gen) return
                lastReceiveMs = SystemClock.elapsedRealtime()
                val arr = bytes.toByteArray()
                if (arr.isEmpty()) return
                val type = arr[0].toInt() and 0xff
                val hasSeq = arr.size > Proto.HEADER_SIZE
                val seq = if (hasSeq && type == Proto.TYPE_VIDEO)
                    (((arr[1].toLong() and 0xff) shl 24) or ((arr[2].toLong() and 0xff) shl 16)
                        or ((arr[3].toLong() and 0xff) shl 8) or (arr[4].toLong() and 0xff))
                else 0L
                // Only video reserves the four seq bytes; other types carry their payload from byte 1.
                val payloadOff = if (hasSeq && type == Proto.TYPE_VIDEO) Proto.HEADER_SIZE else 1
                listener.onBinary(type, arr, payloadOff, arr.size - payloadOff, seq)
            }

            // Records the server's code and reason and answers the close handshake; the reconnect
            // decision waits for onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (g != gen) return
                closeCode = code
                closeReason = reason
                try { webSocket.close(1000, null) } catch (_: Exception) { }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (g != gen) return
                closeCode = code
                closeReason = reason
                scheduleReconnect()
            }

            // Leaves closeCode as it is, so a failure after onClosing still reports the server's
            // code.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (g != gen) return
                Log.w(TAG, "ws failure: ${t.message}")
                scheduleReconnect()
            }
        })
    }

    /** 心跳超限强制重连: 取消当前连接, 仅在未被用户关闭且仍 active 时重连 */
    private fun forceReconnect() {
        gen++ // 递增代号, 使旧连接的迟到回调全部失效
        val old = ws
        // Nulling ws first makes new sends skip the dying socket.
        ws = null
        sendBlocked = false
        // 旧连接队列已失效, 丢弃过期帧, 避免重连后发送错位的视频数据
        clearPendingVideo()
        // The cancelled socket's callbacks carry a stale generation, so its failure cannot
        // schedule a second reconnect.
        netHandler.post { try { old?.cancel() } catch (_: Exception) { } }
        // Retries fast after 200 ms and leaves the backoff counter unchanged.
        if (!closedByUser && active) {
            mainHandler.removeCallbacks(connectRunnable)
            mainHandler.postDelayed(connectRunnable, 200)
        }
    }

    // ===== 断线自动重连(线性退避, 上限 3s) =====
    private var closeCode = 0
    private var closeReason: String? = null

    /** 在网络线程执行: 丢弃过期视频帧, 避免重连后旧内容造成画面撕裂 */
    private fun clearPendingVideo() {
        // Runs on the network thread in order with pending sendVideo posts; frames posted after
        // the clear are still queued.
        netHandler.post {
            val before = sendQueue.size
            if (before > 0) {
                sendQueue.clear()
                queueDepthListener?.invoke(0)
                Log.i(TAG, "dropped $before stale frames on disconnect")
            }
        }
    }

    private fun scheduleReconnect() {
        ws = null
        sendBlocked = false
        clearPendingVideo()
        // 确定性关闭码(无房间), 重连会反复收到同关闭码, 不再重试
        val fatal = closeCode == CLOSE_NO_ROOM
        if (!closedByUser && active && !fatal) {
            retries++
            val delay = (500L * retries).coerceAtMost(3000L)
            Log.i(TAG, "reconnect in ${delay}ms (attempt=$retries)")
            // Removing first leaves at most one pending connect, whether it came from here or from
            // forceReconnect.
            mainHandler.removeCallbacks(connectRunnable)
            mainHandler.postDelayed(connectRunnable, delay)
        } else {
            // Reached when close() was called, the client is inactive, or the close was fatal; no
            // further attempts follow.
            listener.onClosed(fatal, closeReason)
        }
    }

    private val connectRunnable = Runnable { connect() }

    /**
     * Serialised on the caller's thread; silently dropped when there is no open socket.
     */
    fun sendText(msg: JSONObject) {
        val text = msg.toString()
        netHandler.post {
            try {
                ws?.send(text)
            } catch (e: Exception) {
                Log.w(TAG, "sendText failed: ${e.message}")
            }
        }
    }

    /** 发送普通二进制帧(如音频): byte0=type + payload */
    fun sendBinary(type: Int, payload: ByteArray, len: Int) {
        // Copied on the caller's thread, so the caller may reuse payload after return; len larger
        // than payload.size throws here.
        val msg = ByteArray(1 + len)
        msg[0] = type.toByte()
        System.arraycopy(payload, 0, msg, 1, len)
        netHandler.post {
            // Audio is not queued: it is dropped while disconnected, and a false return from send
            // is ignored.
            val w = ws ?: return@post
            val buf = okio.Buffer().write(msg)
            try { w.send(buf.readByteString()) } catch (e: Exception) {
                Log.w(TAG, "audio send failed: ${e.message}")
            }
        }
    }

    /**
     * 视频发送: 分桶队列 + 分层背压(队列上限 MAX_PENDING 帧)
     * 关键帧(flag bit0): 队列满时清空全部旧帧后入队, 保证解码器及时刷新参考帧
     * 配置帧(flag bit1): 队列满时丢弃最旧普通帧; 没有则丢弃最旧帧兜底
     * 普通帧: 队列满时若队中有关键帧/配置帧则丢弃最旧普通帧,
     *        否则丢弃本帧并(限频)请求关键帧
     */
    @Synchronized
    fun sendVideo(payload: ByteArray, len: Int, flags: Int) {
        // Counted under the method lock for every call, including frames later dropped, so gaps in
        // seq mark drops; only the low 32 bits go on the wire.
        videoSeq++
        val priority = when {
            flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0 -> Proto.PRIORITY_IDR       // 关键帧: 最高优先级
            flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 -> Proto.PRIORITY_CONFIG // 配置帧: 中等优先级
            else -> Proto.PRIORITY_PFRAME                                               // 普通帧: 较低优先级
        }
        val msg = ByteArray(Proto.HEADER_SIZE + len)
        msg[0] = Proto.TYPE_VIDEO.toByte()
        msg[1] = (videoSeq shr 24).toByte()
        msg[2] = (videoSeq shr 16).toByte()
        msg[3] = (videoSeq shr 8).toByte()
        msg[4] = videoSeq.toByte()
        System.arraycopy(payload, 0, msg, Proto.HEADER_SIZE, len)
        netHandler.post {
            // Example: with 8 queued P-frames, a new P-frame is discarded and a keyframe
            // requested; an IDR clears the queue and becomes depth 1; a config frame evicts the
            // oldest P-frame.
            if (sendQueue.size >= MAX_PENDING) {
                when (priority) {
                    Proto.PRIORITY_IDR -> {
                        sendQueue.clear()
                        queueDepthListener?.invoke(0)
                    }
                    Proto.PRIORITY_CONFIG -> if (!dropOldestPFrame()) dropOldestFrame()
                    else -> {
                        if (sendQueue.any { it.priority != Proto.PRIORITY_PFRAME }) dropOldestPFrame()
                        else { requestKeyframeThrottled(); return@post }
                    }
                }
            }
            sendQueue.addLast(PendingFrame(msg, priority))
            queueDepthListener?.invoke(sendQueue.size)
            // Without a socket the frame stays queued until onOpen drains it or a reconnect clears
            // it.
            ws?.let { drainQueue(it) }
        }
    }

    /**
     * Example: requests at 0 ms and 300 ms fire once; a third request at 400 ms fires again.
     */
    private fun requestKeyframeThrottled() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastNeedKeyframeMs >= KEYFRAME_REQ_INTERVAL_MS) {
            lastNeedKeyframeMs = now
            try { videoEventListener?.invoke(true) } catch (_: Exception) { }
        }
    }

    /**
     * Sends at most 13 frames per call; anything left waits for the next sendVideo or onOpen.
     */
    private fun drainQueue(w: WebSocket) {
        var guard = 0
        while (guard++ < 13) {
            val p = sendQueue.removeFirstOrNull()
            if (p == null) {
                sendBlocked = false
                return
            }
            val buf = okio.Buffer().write(p.data)
            val ok = try { w.send(buf.readByteString()) } catch (e: Exception) {
                Log.w(TAG, "video send failed: ${e.message}"); false
            }
            if (!ok) {
                // A refused send (OkHttp returns false when its outgoing buffer is full or the
                // socket is closing) goes back to the head, keeping frame order.
                sendQueue.addFirst(p)
                sendBlocked = true
                queueDepthListener?.invoke(sendQueue.size)
                return
            }
        }
    }

    /**
     * Removes the P-frame nearest the head and reports whether one existed.
     */
    private fun dropOldestPFrame(): Boolean {
        val iter = sendQueue.iterator()
        while (iter.hasNext()) {
            if (iter.next().priority == Proto.PRIORITY_PFRAME) { iter.remove(); return true }
        }
        return false
    }

    private fun dropOldestFrame() {
        sendQueue.removeFirstOrNull()
    }

    fun close() {
        // Flags are set first so the heartbeat and reconnect paths stop rescheduling, then pending
        // main-looper and network work is removed before the teardown is posted.
        active = false
        closedByUser = true
        mainHandler.removeCallbacksAndMessages(null)
        netHandler.removeCallbacksAndMessages(null)
        netHandler.post {
            // Code 1000 is a normal closure, so the server side is not told of an error.
            try { ws?.close(1000, "bye") } catch (_: Exception) { }
            ws = null
            try {
                client?.let { c ->
                    c.dispatcher.executorService.shutdown()
                    c.connectionPool.evictAll()
                }
            } catch (_: Exception) { }
            client = null
            // Discards frames that never went out, so nothing is left for a later drain.
            synchronized(sendQueue) { sendQueue.clear() }
        }
        // 延迟释放 netThread, 给 close/shutdown 留执行时间
        netHandler.postDelayed({ netThread.quitSafely() }, 200)
    }

    companion object {
        /** 服务端确定性关闭码(无房间) —— 不做自动重连 */
        const val CLOSE_NO_ROOM = 4001
        const val FLAG_CODEC_CONFIG = 2
        private const val KEYFRAME_REQ_INTERVAL_MS = 400L
        /**
         * Depth at which the drop policy in sendVideo starts to apply.
         */
        private const val MAX_PENDING = 8
        /**
         * Used both as the heartbeat period and as OkHttp's pingInterval.
         */
        private const val PING_INTERVAL_MS = 10000L
        /**
         * Longest silence on the downlink before the heartbeat forces a reconnect.
         */
        private const val STALL_TIMEOUT_MS = 15000L
        private const val TAG = "WsClient"
    }
}
