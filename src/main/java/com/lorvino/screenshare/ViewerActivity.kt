/*
 * Shows a shared screen from a room and carries two-way voice. Nothing starts until the
 * TextureView's surface exists: startPipeline then builds the decoder, starts the audio duplex and
 * opens the socket. Video and audio frames from the socket go to the decoder and the audio player.
 * Text signals switch the waiting, ended and status views. The decoder's loss counters are
 * reported every 500 ms. The flags hasVideo, ended and fatalHandled are read and written inside
 * runOnUiThread blocks, and together they decide which screen is shown.
 */
package com.lorvino.screenshare

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lorvino.screenshare.databinding.ActivityViewerBinding
import org.json.JSONObject

/** 观众端：接收播放画面 + 双向语音（可开麦对话） */
class ViewerActivity : AppCompatActivity() {

    private lateinit var b: ActivityViewerBinding

    /**
     * Each pipeline part is created once, inside startPipeline. When the texture is destroyed only
     * the decoder and surface are cleared, so a later surface rebuilds the decoder but reuses the
     * existing socket and audio.
     */
    private var ws: WsClient? = null
    private var decoder: VideoDecoder? = null
    private var audio: AudioDuplex? = null
    private var decodeSurface: Surface? = null

    /**
     * Applied to the audio duplex when it is created, and re-sent to the server on every toggle.
     */
    private var micOn = true  // 默认开麦，可对话
    /**
     * Stays 0 until the decoder reports a size; updateSurfaceSize does nothing while either side
     * is 0.
     */
    private var videoW = 0
    private var videoH = 0
    private var hasVideo = false
    /**
     * Set by room_closed and cleared again if a new video size arrives. While it is set, status
     * text changes and lag keyframe requests are skipped.
     */
    private var ended = false          // 投屏已结束
    private var fatalHandled = false   // 房间号错误/加入失败：防止“提示+结束”重复弹出

    // 解码持续卡顿时索要关键帧的上次时间，用于节流
    private var lastLagKeyReqMs = 0L

    private var server = ""
    private var roomCode = ""

    // 每 500ms 把上报周期内的丢包率发给服务端
    private val statsHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 500 ms. It is first posted by connectWs and removed in onDestroy.
     */
    private val statsRunnable = object : Runnable {
        override fun run() {
            reportNetStats()
            statsHandler.postDelayed(this, 500)
        }
    }

    companion object {
        const val EXTRA_SERVER = "server"
        const val EXTRA_CODE = "code"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityViewerBinding.inflate(layoutInflater)
        setContentView(b.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        server = intent.getStringExtra(EXTRA_SERVER) ?: ""
        roomCode = intent.getStringExtra(EXTRA_CODE) ?: ""

        b.tvStatus.text = "房间 ${formatCode(roomCode)} · 连接中…"
        b.btnBack.setOnClickListener { finish() }
        b.btnEndedBack.setOnClickListener { finish() }
        b.btnViewerMic.setOnClickListener { toggleMic() }

        b.surfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                // The decoder renders into this Surface. startPipeline ignores it if a decoder is
                // still alive.
                decodeSurface = Surface(st)
                startPipeline(decodeSurface!!)
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // The decoder is released before the surface it draws into. Returning true lets
                // the TextureView free the SurfaceTexture.
                decoder?.release(); decoder = null
                decodeSurface?.release(); decodeSurface = null
                return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }

        // Fires on every layout pass, such as after rotation. updateSurfaceSize changes
        // layoutParams only when the size differs, so it does not keep re-triggering layout.
        b.root.viewTreeObserver.addOnGlobalLayoutListener { updateSurfaceSize() }
    }

    private fun startPipeline(surface: Surface) {
        if (decoder != null) return
        val dec = VideoDecoder(
            surface,
            onVideoSize = { w, h ->
                runOnUiThread {
                    videoW = w; videoH = h
                    if (!hasVideo) {
                        hasVideo = true
                        ended = false
                        b.waitingView.visibility = View.GONE
                        b.endedView.visibility = View.GONE
                    }
                    updateSurfaceSize()
                }
            },
            // 持续解码卡顿：向主持人索要关键帧
            onLag = {
                val now = SystemClock.elapsedRealtime()
                if (!ended && now - lastLagKeyReqMs >= 300) {  // 节流
                    lastLagKeyReqMs = now
                    ws?.sendText(JSONObject().put("t", Proto.Signal.KEYFRAME))
                }
            },
        )
        decoder = dec

        // 立即索要一枚关键帧
        ws?.sendText(JSONObject().put("t", Proto.Signal.KEYFRAME))

        if (audio == null) {
            // Microphone buffers are sent to the server as binary audio frames, and only while a
            // socket exists.
            val a = AudioDuplex(this) { buf, len -> ws?.sendBinary(Proto.TYPE_AUDIO, buf, len) }
            a.setMicEnabled(micOn)
            a.start()
            audio = a
        }

        // The socket is opened only once. Rebuilding the pipeline for a new surface keeps the
        // current connection.
        if (ws == null) connectWs()
    }

    private fun connectWs() {
        // If the server string cannot be turned into a socket URL, the viewer closes with a toast.
        val url = ServerUtil.wsUrl(server) ?: run {
            Toast.makeText(this, "服务器地址不正确", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        ws = WsClient(object : WsClient.Listener {
            override fun onOpen() {
                runOnUiThread {
                    if (!ended) b.tvStatus.text = "房间 ${formatCode(roomCode)} · 已连接"
                }
            }
            override fun onClosed(fatal: Boolean, reason: String?) {
                runOnUiThread {
                    // A fatal close ends the screen once. Any other close shows the reconnecting
                    // status, unless the share has already ended.
                    if (fatal && !fatalHandled) {
                        fatalHandled = true
                        Toast.makeText(this@ViewerActivity, "房间号不存在或投屏已结束", Toast.LENGTH_LONG).show()
                        finish()
                    } else if (!ended) {
                        b.tvStatus.text = "网络断开，正在重连…"
                    }
                }
            }
            override fun onText(msg: JSONObject) {
                when (msg.optString("t")) {
                    "joined" -> runOnUiThread {
                        if (ended) return@runOnUiThread
                        // The active flag tells whether the host is already sharing, which picks
                        // between "receiving" and "waiting for host" text.
                        val active = msg.optBoolean("active", false)
                        b.tvStatus.text = if (active) "房间 ${formatCode(roomCode)} · 等待画面…" else "等待主持人开始投屏…"
                        if (!hasVideo) {
                            b.waitingView.visibility = View.VISIBLE
                            b.endedView.visibility = View.GONE
                            b.tvWaiting.text = if (active) "正在接收主持人画面…" else "等待主持人开始投屏…"
                        }
                    }
                    "host_in" -> runOnUiThread {
                        if (ended) return@runOnUiThread
                        b.tvStatus.text = "主持人已回来"
                        if (!hasVideo) {
                            b.waitingView.visibility = View.VISIBLE
                            b.tvWaiting.text = "正在接收主持人画面…"
                        }
                        // 主持人回来后立刻索要关键帧
                        ws?.sendText(JSONObject().put("t", Proto.Signal.KEYFRAME))
                    }
                    "host_left" -> runOnUiThread {
                        if (ended) return@runOnUiThread
                        b.tvStatus.text = "主持人网络中断，等待回来…"
                        if (!hasVideo) {
                            b.waitingView.visibility = View.VISIBLE
                            b.tvWaiting.text = "主持人网络中断，等待回来…"
                        }
                    }
                    "error" -> runOnUiThread {
                        // Uses the server's message if present, otherwise a default. The shared
                        // fatalHandled guard prevents a second toast when a fatal close follows.
                        if (!fatalHandled) {
                            fatalHandled = true
                            Toast.makeText(this@ViewerActivity, msg.optString("msg", "加入房间失败"), Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                    "room_closed" -> runOnUiThread {
                        // This is not final. A later video size report hides the ended view and
                        // clears the flag.
                        ended = true
                        b.waitingView.visibility = View.GONE
                        b.endedView.visibility = View.VISIBLE
                        b.tvStatus.text = "投屏已结束"
                    }
                    // State messages from others are received but deliberately not acted on.
                    Proto.Signal.STATE -> { }
                }
            }
            override fun onBinary(type: Int, data: ByteArray, offset: Int, len: Int, seq: Long) {
                when (type) {
                    // The sequence number goes to the decoder along with the frame bytes. Frames
                    // of other types are dropped.
                    Proto.TYPE_VIDEO -> decoder?.feed(data, offset, len, seq)
                    Proto.TYPE_AUDIO -> audio?.enqueueRemote(data, offset, len)
                }
            }
        })
        ws?.open(url, Proto.ROLE_VIEWER, roomCode)
        // The first report comes 500 ms after connecting.
        statsHandler.postDelayed(statsRunnable, 500)
    }

    /** 上报观众侧丢包率给服务端 */
    private fun reportNetStats() {
        val dec = decoder ?: return
        // The counters are reset on each read, so every report covers only the last 500 ms window.
        val (lossRate, recv) = dec.getAndResetLossRate()
        // 该周期没收到数据则不上报
        if (recv == 0) return
        ws?.sendText(JSONObject().put("t", Proto.Signal.NET_STATS).put("loss", lossRate).put("recv", recv))
    }

    /**
     * A 6-character code like "123456" becomes "123 456"; any other length is shown unchanged.
     */
    private fun formatCode(code: String): String =
        if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code

    private fun toggleMic() {
        micOn = !micOn
        audio?.setMicEnabled(micOn)
        // Tells the server the new mic state so the other side can reflect it.
        ws?.sendText(JSONObject().put("t", Proto.Signal.STATE).put("mic", micOn))
        b.btnViewerMic.setImageResource(if (micOn) R.drawable.ic_mic else R.drawable.ic_mic_off)
    }

    /** 把画面做成 fitCenter（居中不裁切） */
    private fun updateSurfaceSize() {
        if (videoW <= 0 || videoH <= 0) return
        val cw = b.root.width
        val ch = b.root.height
        if (cw == 0 || ch == 0) return
        val videoAspect = videoW.toFloat() / videoH.toFloat()
        val containerAspect = cw.toFloat() / ch.toFloat()
        val tw: Int; val th: Int
        // The view is fitted by width or by height, whichever side limits it first. For example, a
        // 1920x1080 video (aspect 1.778) in a 1080x2340 container (aspect 0.46) is wider, so the
        // view becomes 1080x607, centered.
        if (videoAspect > containerAspect) {
            tw = cw; th = (cw / videoAspect).toInt()
        } else {
            th = ch; tw = (ch * videoAspect).toInt()
        }
        // Assumes the TextureView sits directly in a FrameLayout; centering relies on that parent.
        val lp = b.surfaceView.layoutParams as FrameLayout.LayoutParams
        if (lp.width != tw || lp.height != th) {
            lp.width = tw; lp.height = th
            lp.gravity = Gravity.CENTER
            b.surfaceView.layoutParams = lp
        }
    }

    override fun onDestroy() {
        // Stats are stopped first so the runnable cannot post again. Each release is wrapped
        // separately so one failure does not skip the rest.
        statsHandler.removeCallbacks(statsRunnable)
        try { ws?.close() } catch (_: Exception) {}; ws = null
        try { audio?.stop() } catch (_: Exception) {}; audio = null
        try { decoder?.release() } catch (_: Exception) {}; decoder = null
        super.onDestroy()
    }
}
