/*
 * Decodes an H.264 stream, which arrives in chunks, onto a Surface using an asynchronous
 * MediaCodec. feed copies each chunk and posts it to one HandlerThread. On that thread the chunk
 * is gated on a keyframe, checked for backlog and appended to frameQueue. pumpInput then pairs
 * queued frames with the input indices the codec callback reports. Sequence gaps and a lasting
 * backlog drop queued frames and wait for the next IDR. A codec error triggers rebuild, which
 * resets state and calls prepare again.
 */
package com.lorvino.screenshare

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import android.view.Surface
import kotlin.collections.ArrayDeque

/**
 * onVideoSize fires only when the decoder reports a positive size that differs from the last one
 * reported. onLag fires on sequence gaps and on catch-up.
 */
class VideoDecoder(
    private val surface: Surface,
    private val onVideoSize: (Int, Int) -> Unit,
    private val onFrameReceived: ((Long) -> Unit)? = null,
    private val onLag: (() -> Unit)? = null
) {
    companion object {
        private const val TAG = "VideoDecoder"
        private const val NAL_SLICE = 1
        private const val NAL_IDR = 5
        private const val NAL_SPS = 7
        private const val NAL_PPS = 8

        // 积压阈值：超过这个值认为接收端跟不上
        private const val SOFT_QUEUED_FRAMES = 10  // 触发追赶模式
        private const val HARD_QUEUED_FRAMES = 24  // 限制内存增长
        private const val QUEUE_PERSIST_MS = 300L  // 积压持续 300ms 才认定卡顿（短于此自动消化）

        /**
         * Checks run in priority order. Any IDR unit marks the buffer as a key frame, even when
         * SPS/PPS share it. A non-IDR slice returns 0 before the config check, so SPS+PPS+slice in
         * one chunk is queued as plain data.
         */
        private fun nalFlags(data: ByteArray): Int {
            if (hasNalType(data, NAL_IDR)) return MediaCodec.BUFFER_FLAG_KEY_FRAME
            if (hasNalType(data, NAL_SLICE)) return 0
            if (hasNalType(data, NAL_SPS) || hasNalType(data, NAL_PPS)) return MediaCodec.BUFFER_FLAG_CODEC_CONFIG
            return 0
        }

        /**
         * Finds 00 00 01 or 00 00 00 01 start codes and compares the low five bits of the next
         * byte, which are the NAL unit type. For example, 00 00 00 01 65 gives 0x65 and 0x1F = 5,
         * an IDR.
         */
        private fun hasNalType(data: ByteArray, type: Int): Boolean {
            var i = 0
            val n = data.size
            while (i + 3 < n) {
                if (data[i] == 0.toByte() && data[i + 1] == 0.toByte()) {
                    val scLen = when {
                        data[i + 2] == 1.toByte() -> 3
                        data[i + 2] == 0.toByte() && i + 4 < n && data[i + 3] == 1.toByte() -> 4
                        else -> 0
                    }
                    if (scLen > 0) {
                        if (i + scLen < n && (data[i + scLen].toInt() and 0x1F) == type) return true
                        // Jumping past the whole start code keeps the 00 00 inside a four-byte
                        // code from being matched a second time.
                        i += scLen
                        continue
                    }
                }
                i++
            }
            return false
        }
    }

    /**
     * All MediaCodec callbacks and posted blocks run on this looper, so frameQueue, freeInputs and
     * sawKeyFrame are only touched on this thread.
     */
    private val thread = HandlerThread("video-decoder").apply { start() }
    private val handler = Handler(thread.looper)
    private var codec: MediaCodec? = null

    /**
     * Holds copied chunks that are waiting for an input buffer. freeInputs holds indices the codec
     * offered that are not filled yet, and pumpInput drains the two together.
     */
    private val frameQueue = ArrayDeque<ByteArray>()
    private val freeInputs = ArrayDeque<Int>()

    @Volatile
    private var prepared = false
    /**
     * Stays false until an IDR chunk is accepted. While it is false, feed discards chunks that are
     * neither config nor IDR.
     */
    private var sawKeyFrame = false
    private var reported = false
    private var lastReportedW = 0
    private var lastReportedH = 0
    /**
     * A value of -1 means no numbered chunk has been seen yet, so the first one never counts as
     * loss. A seq of 0 is treated as unnumbered.
     */
    private var lastSeq = -1L

    // 积压统计：高水位起始时刻（0 表示当前未处于积压状态）
    private var queueHighSinceMs: Long = 0L

    // 丢包统计
    private var receivedFrames = 0
    /**
     * These counters are updated in feed on the caller's thread, not on the decoder thread.
     */
    private var lostFrames = 0
    private var statsStartTimeMs = 0L

    init {
        // Until prepare finishes, codec is null, so chunks fed in the meantime only accumulate in
        // frameQueue.
        handler.post { prepare() }
    }

    private fun prepare() {
        try {
            val fmt = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
                // This size only configures the decoder. The real dimensions arrive through
                // onOutputFormatChanged.
                setInteger(MediaFormat.KEY_WIDTH, 1280)
                setInteger(MediaFormat.KEY_HEIGHT, 720)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
            }
            val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // Kept at once, so rebuild() and release() free it even if configure or start throws.
            codec = c
            c.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    // The index is parked here and filled with the oldest queued frame. If nothing
                    // is queued, it waits for the next chunk that feed posts.
                    freeInputs.addLast(index)
                    pumpInput(codec)
                }

                override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    try {
                        // Passing true renders every decoded frame to the surface at once, with no
                        // timestamp pacing.
                        codec.releaseOutputBuffer(index, true)
                    } catch (e: Exception) {
                        Log.w(TAG, "render failed: ${e.message}")
                    }
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Log.e(TAG, "decoder error: ${e.message}")
                    // Posting lets this callback return before rebuild stops and releases the
                    // codec.
                    handler.post { rebuild() }
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    try {
                        if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                            val w = format.getInteger(MediaFormat.KEY_WIDTH)
                            val h = format.getInteger(MediaFormat.KEY_HEIGHT)
                            Log.i(TAG, "video format ${w}x${h}")
                            // A repeated size is not reported again. rebuild zeroes the stored
                            // size, so the first format after a rebuild is reported.
                            if (w > 0 && h > 0 && (w != lastReportedW || h != lastReportedH)) {
                                lastReportedW = w
                                lastReportedH = h
                                reported = true
                                onVideoSize(w, h)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "format change failed: ${e.message}")
                    }
                }
            }, handler)
            c.configure(fmt, surface, null, 0)
            c.start()
            prepared = true
            Log.i(TAG, "decoder prepared")
        } catch (e: Exception) {
            Log.e(TAG, "decoder prepare failed: ${e.message}", e)
        }
    }

    /**
     * data 仅在本调用内有效，需拷贝；所有入队逻辑转到解码线程执行
     */
    fun feed(data: ByteArray, offset: Int, len: Int, seq: Long = 0) {
        if (len <= 0) return
        // Example: with lastSeq 10 and seq 14, gap = 3 and lostFrames grows by 3.
        if (seq > 0 && lastSeq >= 0) {
            val gap = seq - lastSeq - 1
            if (gap > 0) {
                lostFrames += gap.toInt()
                // 序号有跳变：从等待下个缓冲 I 帧开始，避免 P 帧无参考帧
                handler.post { handleReferenceLoss() }
                // Here onLag runs on the caller's thread, whereas from catchUpLive it runs on the
                // decoder thread.
                try { onLag?.invoke() } catch (_: Exception) { }
            }
        }
        if (seq > 0) lastSeq = seq
        receivedFrames++
        onFrameReceived?.invoke(seq)
        // The caller may reuse data after returning, so the bytes are copied before posting.
        val copy = ByteArray(len)
        System.arraycopy(data, offset, copy, 0, len)
        handler.post {
            val isSps = hasNalType(copy, NAL_SPS)
            val isPps = hasNalType(copy, NAL_PPS)
            val isIdr = hasNalType(copy, NAL_IDR)
            val isConfig = isSps || isPps

            // 等关键帧阶段：丢弃既非配置帧也非 I 帧的数据，避免 P 帧缺参考画花屏
            if (!sawKeyFrame && !isConfig && !isIdr) return@post

            // Example: the queue reaches 10 at t=1000 and never drops below 10, so persistentLag
            // becomes true at t=1300. Falling under 10 restarts the timer, and reaching 24
            // triggers catch-up immediately.
            val queued = frameQueue.size
            val now = SystemClock.uptimeMillis()
            if (queued >= SOFT_QUEUED_FRAMES) {
                if (queueHighSinceMs == 0L) queueHighSinceMs = now
            } else {
                queueHighSinceMs = 0L
            }
            val persistentLag = queued >= SOFT_QUEUED_FRAMES &&
                (now - queueHighSinceMs) >= QUEUE_PERSIST_MS

            if (queued >= HARD_QUEUED_FRAMES || persistentLag) {
                // 卡顿追赶：丢弃积压帧，从下一个 I 帧恢复实时画面
                catchUpLive(isIdr)
                // 仅保留当前可能的 I 帧 / 配置帧以重新建立参考链
                if (!isIdr && !isConfig) return@post
            }
            if (isIdr) sawKeyFrame = true
            frameQueue.addLast(copy)
            codec?.let { pumpInput(it) }
        }
    }

    private fun handleReferenceLoss() {
        if (frameQueue.isNotEmpty()) frameQueue.clear()
        // 标记为需要等待下一个关键帧，防止带着无参考的 P 帧继续输出造成马赛克
        sawKeyFrame = false
    }

    /** 在 handler 线程调用：清掉积压帧，等待新的缓冲 I 帧恢复实时。 */
    private fun catchUpLive(incomingIsKey: Boolean) {
        val dropped = frameQueue.size
        frameQueue.clear()
        queueHighSinceMs = 0L
        // If the chunk that triggered catch-up is an IDR, it and the slices after it are accepted
        // right away.
        sawKeyFrame = incomingIsKey
        Log.i(TAG, "lag detected ($dropped frames queued), dropped pending frames, waiting next IDR")
        try { onLag?.invoke() } catch (_: Exception) { }
    }
    
    // 获取并重置丢包统计
    fun getAndResetLossRate(): Pair<Float, Int> {
        // Example: 90 received and 10 lost gives a rate of 0.1, and the pair returned is (0.1,
        // 90). The counts cover the period since the previous call.
        val total = receivedFrames + lostFrames
        val rate = if (total > 0) lostFrames.toFloat() / total else 0f
        val recv = receivedFrames
        receivedFrames = 0
        lostFrames = 0
        return rate to recv
    }

    private fun pumpInput(c: MediaCodec) {
        while (true) {
            val idx = freeInputs.removeFirstOrNull() ?: return
            val frame = frameQueue.removeFirstOrNull()
            if (frame == null) {
                // Putting the index back at the front makes it the first one reused on the next
                // pump.
                freeInputs.addFirst(idx)
                return
            }
            try {
                val buf = c.getInputBuffer(idx)
                if (buf == null) {
                    freeInputs.addFirst(idx)
                    return
                }
                buf.clear()
                // 避免越界
                if (buf.remaining() < frame.size) {
                    Log.w(TAG, "input buffer too small: ${buf.remaining()} < ${frame.size}")
                    freeInputs.addFirst(idx)
                    return
                }
                buf.put(frame)
                val flags = nalFlags(frame)
                // The timestamp is the current monotonic time in microseconds, so it reflects when
                // the frame was queued rather than when it was captured.
                c.queueInputBuffer(idx, 0, frame.size, System.nanoTime() / 1000, flags)
                if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                    Log.i(TAG, "queued IDR frame, ${frame.size}B")
                } else if (flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    Log.i(TAG, "queued codec config, ${frame.size}B")
                }
            } catch (e: Exception) {
                // Here neither the index nor the frame is kept, and the loop stops until the next
                // callback or feed.
                Log.w(TAG, "queueInputBuffer failed (index dropped): ${e.message}")
                return
            }
        }
    }

    private fun rebuild() {
        // freeInputs is cleared because its indices belonged to the released codec. lastSeq and
        // the loss counters carry over.
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
        prepared = false
        sawKeyFrame = false
        reported = false
        lastReportedW = 0
        lastReportedH = 0
        queueHighSinceMs = 0L
        frameQueue.clear()
        freeInputs.clear()
        prepare()
    }

    fun release() {
        // The latch makes release wait until the codec has been stopped and released on its own
        // thread, or until 800 ms pass. quitSafely then lets any already-due messages run before
        // the looper ends.
        val latch = CountDownLatch(1)
        handler.post {
            try {
                codec?.stop()
            } catch (_: Exception) { }
            try {
                codec?.release()
            } catch (_: Exception) { }
            codec = null
            latch.countDown()
        }
        try {
            latch.await(800, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) { }
        thread.quitSafely()
    }
}
