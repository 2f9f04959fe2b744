/*
 * Captures the screen of a MediaProjection through a VirtualDisplay whose surface feeds an AVC
 * MediaCodec encoder, and hands each encoded output buffer to onFrame. All codec, display and
 * statistics work runs on one HandlerThread, and the public methods only post tasks to it, so
 * start, rotate, setFrameRate, setBitrate and requestKeyFrame take effect in the order they are
 * called. rotate rebuilds the codec and points the existing display at the new surface, so it
 * needs start to have created the display first. Failures in setup, in rotation or in the codec
 * callback are reported through onFatal, and stop marks the encoder released, tears everything
 * down on the handler thread and then quits that thread.
 */
package com.lorvino.screenshare

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * onFrame receives the buffer with its position and limit set to the payload, along with the size
 * and the codec flags; the buffer is released right after onFrame returns.
 */
class ScreenEncoder(
    private val projection: MediaProjection,
    private var profile: EncodingProfile,
    private val onFrame: (ByteBuffer, Int, Int) -> Unit,
    private val onFatal: (() -> Unit)? = null
) {
    companion object {
        private const val TAG = "ScreenEncoder"
    }

    /**
     * The thread starts at construction and stop quits it, so an instance cannot be restarted
     * after stop.
     */
    private val codecThread = HandlerThread("video-encoder").apply { start() }
    private val codecHandler = Handler(codecThread.looper)

    /**
     * Stops a repeated start from creating a second virtual display.
     */
    @Volatile
    private var captureCreated = false
    @Volatile
    private var released = false

    /**
     * start writes width and height on the caller's thread and rotate writes them on the handler
     * thread.
     */
    @Volatile
    private var width = 0
    @Volatile
    private var height = 0
    private var dpi = 1

    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var display: VirtualDisplay? = null

    /**
     * Holds a copy of the latest CODEC_CONFIG output; rotate clears it so that it matches the new
     * resolution once the new codec emits its config.
     */
    @Volatile
    var configFrame: ByteArray? = null
        private set

    // 编码输出帧统计（用于监控真实编码帧率）
    private var frameCount = 0
    private var statsStartTimeMs = 0L
    private var lastFps = 0

    /**
     * The size is rounded down to even, so a 1081x2401 profile is encoded as 1080x2400; dpi is not
     * clamped here, unlike in rotate.
     */
    fun start(dpi: Int) {
        width = makeEven(profile.width)
        height = makeEven(profile.height)
        this.dpi = dpi
        codecHandler.post { initialSetup() }
    }

    /**
     * 旋转/切换分辨率：停止并重建编码器，VirtualDisplay resize。
     */
    fun rotate(newWidth: Int, newHeight: Int, newDpi: Int) {
        val nw = makeEven(newWidth)
        val nh = makeEven(newHeight)
        // After rounding, a side of 1 becomes 0 and is rejected here.
        if (nw <= 0 || nh <= 0) return
        codecHandler.post {
            if (released) return@post
            // This is checked on the handler thread against the current size, so a repeated
            // request for the same size does nothing.
            if (nw == width && nh == height) return@post
            try {
                Log.i(TAG, "rotate: ${width}x$height -> ${nw}x$nh")
                // This releases the old input surface while the display still targets it, until
                // setSurface below redirects the display.
                stopCodecOnly()
                width = nw
                height = nh
                dpi = newDpi.coerceAtLeast(1)
                // 更新 profile 中的分辨率，让 createAndStartCodec 使用新值
                profile = profile.copy(width = nw, height = nh)
                val surface = createAndStartCodec()
                display?.let {
                    it.setSurface(surface)
                    it.resize(nw, nh, dpi)
                } ?: throw IllegalStateException("virtual display gone")
                inputSurface = surface
                configFrame = null  // 强制下一个 SPS/PPS 被捕获
                // Asks for a sync frame so the first output at the new size can be decoded on its
                // own.
                requestKeyFrameInternal()
            } catch (e: Exception) {
                Log.e(TAG, "rotate failed: ${e.message}", e)
                onFatal?.invoke()
            }
        }
    }

    /**
     * 热切换帧率：不重建编码器，运行时更新 frame-rate 参数。
     */
    fun setFrameRate(fps: Int) {
        // The same-rate check reads profile on the caller's thread, before the posted update runs.
        if (fps <= 0 || fps == profile.frameRate) return
        codecHandler.post {
            // profile is updated even if the live update below fails, so the next rebuild in
            // rotate uses the new rate.
            profile = profile.copy(frameRate = fps)
            try {
                val params = Bundle()
                params.putInt(MediaFormat.KEY_FRAME_RATE, fps)  // 尝试运行时更新（部分设备支持）
                codec?.setParameters(params)
                Log.i(TAG, "frame rate target changed to ${fps}fps (live)")
            } catch (e: Exception) {
                // 运行时不支持时只记录，不重建编码器
                Log.w(TAG, "setFrameRate live param unsupported: ${e.message}")
            }
        }
    }

    /**
     * 热切换码率。
     */
    fun setBitrate(bitrate: Int) {
        if (bitrate <= 0) return
        codecHandler.post {
            // The stored bitrate also applies when rotate rebuilds the codec.
            profile = profile.copy(bitrate = bitrate)
            try {
                val params = Bundle()
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate)
                codec?.setParameters(params)
                Log.i(TAG, "bitrate changed to ${bitrate / 1000}")
            } catch (e: Exception) {
                Log.w(TAG, "setBitrate failed: ${e.message}")
            }
        }
    }

    fun requestKeyFrame() {
        codecHandler.post { requestKeyFrameInternal() }
    }

    private fun requestKeyFrameInternal() {
        try {
            val params = Bundle()
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            codec?.setParameters(params)
        } catch (e: Exception) {
            Log.w(TAG, "request keyframe failed: ${e.message}")
        }
    }

    private fun initialSetup() {
        // Skips setup if stop has already run or if capture already exists.
        if (released || captureCreated) return
        try {
            val surface = createAndStartCodec()
            // The display renders straight into the encoder's input surface, and its callbacks run
            // on codecHandler.
            display = projection.createVirtualDisplay(
                "screen-share-vd",
                width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, codecHandler
            )
            captureCreated = true
            Log.i(TAG, "capture started: ${width}x$height@${profile.frameRate}fps bitrate=${profile.bitrate/1000}kbps iInterval=${profile.iFrameInterval}")
        } catch (e: Exception) {
            Log.e(TAG, "encoder setup failed: ${e.message}", e)
            onFatal?.invoke()
        }
    }

    /**
     * Builds the format from the current width and height and the profile, then configures,
     * attaches callbacks and starts the codec, and returns its input surface; the fps statistics
     * restart with each codec.
     */
    private fun createAndStartCodec(): Surface {
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, width, height
        ).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, profile.frameRate)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, profile.iFrameInterval.toInt())
            // API 30+ 支持浮点数精确控制IFrame间隔
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above the float value replaces the truncated integer, so an
                // interval of 0.5 stays 0.5 here but becomes 0 below API 30.
                setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, profile.iFrameInterval)
            }
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_BITRATE_MODE, profile.bitrateMode)

            // —— 低延迟编码配置 ——
            // KEY_LOW_LATENCY (API 30+): 开启低延迟模式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            // 请求在同步帧前附带参数头
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
            }
            setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
        }

        val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // 创建后立即保存，configure/start 抛异常时 stop() 也能释放
        codec = c
        c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface must be created after configure and before start.
        val surface = c.createInputSurface()

        c.setCallback(object : MediaCodec.Callback() {
            override fun onOutputBufferAvailable(
                codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo
            ) {
                try {
                    val buf = codec.getOutputBuffer(index) ?: return
                    // Empty buffers are skipped but are still released in the finally block.
                    if (info.size <= 0) return
                    (buf as Buffer).position(info.offset)
                    (buf as Buffer).limit(info.offset + info.size)
                    // Config buffers are copied, and the position is then reset so that onFrame
                    // still sees the whole payload.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        val bytes = ByteArray(info.size)
                        buf.get(bytes)
                        (buf as Buffer).position(info.offset)
                        configFrame = bytes
                    }
                    // Config buffers are passed on and counted like ordinary frames.
                    onFrame(buf, info.size, info.flags)
                    countFrame()
                } catch (e: Exception) {
                    Log.w(TAG, "read encoded frame failed: ${e.message}")
                } finally {
                    try {
                        // Each output buffer index is returned to the codec, whether or not
                        // reading it succeeded.
                        codec.releaseOutputBuffer(index, false)
                    } catch (_: Exception) {
                    }
                }
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {}
            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Log.e(TAG, "encoder error: ${e.message}")
                onFatal?.invoke()
            }
        }, codecHandler)

        c.start()
        inputSurface = surface
        frameCount = 0
        statsStartTimeMs = System.currentTimeMillis()

        return surface
    }

    /**
     * When a window of at least 1 s closes, the rate is frames*1000/elapsed in integer math; for
     * example, 31 frames over 1033 ms gives 31000/1033 = 30.
     */
    private fun countFrame() {
        frameCount++
        val now = System.currentTimeMillis()
        val elapsed = now - statsStartTimeMs
        if (elapsed >= 1000) {
            lastFps = ((frameCount * 1000L) / elapsed).toInt()
            Log.i(TAG, "encoder fps: $lastFps (target ${profile.frameRate})")
            frameCount = 0
            statsStartTimeMs = now
        }
    }

    /**
     * Returns the rate of the last completed window, which is 0 until the first second has passed.
     */
    val currentFrameRate: Int get() = lastFps

    /**
     * Each release is wrapped on its own so that one failure does not skip the rest; the virtual
     * display is left in place for reuse.
     */
    private fun stopCodecOnly() {
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
        try { inputSurface?.release() } catch (_: Exception) {}
        inputSurface = null
    }

    /**
     * The display is released before the codec whose surface it renders into.
     */
    private fun teardown() {
        try { display?.release() } catch (_: Exception) {}
        display = null
        captureCreated = false
        stopCodecOnly()
    }

    fun stop() {
        // This is set before the teardown is posted, so queued initialSetup or rotate tasks that
        // run first return early.
        released = true
        val latch = CountDownLatch(1)
        codecHandler.post { teardown(); latch.countDown() }
        // Waits at most 1000 ms; on a timeout or interrupt it goes on to quitSafely regardless.
        try { latch.await(1000, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) {}
        codecThread.quitSafely()
    }

    /**
     * Rounds odd values down, for example 1081 to 1080.
     */
    private fun makeEven(v: Int): Int = if (v % 2 == 0) v else v - 1
}
