/*
 * Recommends an H.264 capture size, frame rate and bitrate range for the default display. detect()
 * reads the display mode (falling back to 1080x1920 at 60Hz) and passes it through a chain:
 * probeH264Encoder finds which candidate rates the first AVC encoder accepts at scaled screen
 * sizes, classifyTier grades the device from cores, RAM and refresh rate, and deriveProfile
 * combines them. Helpers catch their own exceptions and return defaults, so detect() still builds
 * a profile when system services or codec queries fail. The display is looked up again on each
 * helper call rather than cached.
 */
package com.lorvino.screenshare

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Display
import kotlin.math.max
import kotlin.math.min

/**
 * 启动诊断：读取设备真实能力，给出推荐的 (分辨率, 帧率, 码率区间)。
 */
class DeviceCapabilityDetector(private val context: Context) {

    companion object {
        private const val TAG = "DeviceCapDetector"
    }

    enum class Tier { HIGH, MID, LOW }

    /**
     * Frame rates here come only from candidateFrameRates, with at least one entry; performance
     * points are kept but only their count is logged.
     */
    data class CodecCaps(
        val maxWidth: Int,
        val maxHeight: Int,
        val maxBitrate: Int,
        val supportedFrameRates: List<Int>,
        val performancePoints: List<MediaCodecInfo.VideoCapabilities.PerformancePoint>
    )

    data class DeviceProfile(
        val tier: Tier,
        val displayRefreshRate: Float,
        val screenWidth: Int,
        val screenHeight: Int,
        val codec: CodecCaps,
        /** 推荐的编码宽度 */
        val recommendedWidth: Int,
        val recommendedHeight: Int,
        /** 推荐帧率（已落到设备能力范围内） */
        val recommendedFrameRate: Int,
        /** 推荐码率范围（bps） */
        val minBitrate: Int,
        val maxBitrate: Int,
        /** 启动建议初始码率（低于 max） */
        val initialBitrate: Int
    )

    /**
     * Probed in descending order, but deriveProfile only ever picks 60 or 30 from the result.
     */
    private val candidateFrameRates = intArrayOf(90, 60, 30)
    private val candidateEdges = intArrayOf(1280, 960, 800, 640)

    fun detect(): DeviceProfile {
        val window = getDisplay()
        val w = window?.mode?.physicalWidth ?: 1080
        val h = window?.mode?.physicalHeight ?: 1920
        val refresh = window?.mode?.refreshRate ?: 60f
        val codec = probeH264Encoder()
        val tier = classifyTier()
        val profile = deriveProfile(tier, w, h, refresh, codec)
        Log.i(
            TAG,
            "device profile: tier=$tier refresh=${refresh}Hz screen=${w}x${h} codec=${codec.supportedFrameRates}fps " +
                "-> recommend ${profile.recommendedWidth}x${profile.recommendedHeight}@${profile.recommendedFrameRate}fps " +
                "bitrate ${profile.minBitrate / 1000}-${profile.maxBitrate / 1000}kbps"
        )
        return profile
    }

    private fun probeH264Encoder(): CodecCaps {
        // With no AVC encoder found, assumes a 1280x720, 4 Mbps encoder limited to 30fps.
        val info = findH264Encoder() ?: return CodecCaps(1280, 720, 4_000_000, listOf(30), emptyList())
        val caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
        val maxW = caps.supportedWidths.upper
        val maxH = caps.supportedHeights.upper
        val maxBr = caps.bitrateRange.upper

        // Performance points may be null or throw on some devices; both become an empty list.
        val perfPoints = try {
            caps.supportedPerformancePoints?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "getSupportedPerformancePoints failed: ${e.message}")
            emptyList()
        }
        if (perfPoints.isNotEmpty()) {
            Log.i(TAG, "encoder perf points: ${perfPoints.size}")
        }

        val rates = mutableListOf<Int>()
        // A rate counts as supported if any edge size accepts it in either orientation, e.g. a
        // 1080x2400 screen at edge 1280 becomes 576x1280 and is tried as 1280x576 and 576x1280.
        for (edge in candidateEdges) {
            val (sw, sh) = scaleToEdge(screenWidthForCaps(), screenHeightForCaps(), edge)
            val long = max(sw, sh)
            val short = min(sw, sh)
            for (fps in candidateFrameRates) {
                // A rate already accepted at a larger edge is not probed again at smaller ones.
                if (fps in rates) continue
                if (isSizeAndRateSupported(caps, long, short, fps) || isSizeAndRateSupported(caps, sw, sh, fps)) {
                    rates.add(fps)
                }
            }
        }
        // Guarantees a non-empty list, assuming 30fps even if every probe was rejected.
        if (rates.isEmpty()) rates.add(30)

        return CodecCaps(maxW, maxH, maxBr, rates, perfPoints)
    }

    private fun isSizeAndRateSupported(
        caps: MediaCodecInfo.VideoCapabilities,
        width: Int,
        height: Int,
        frameRate: Int
    ): Boolean {
        // Unsupported sizes can throw instead of returning false, so any exception counts as
        // unsupported.
        return try {
            caps.areSizeAndRateSupported(width, height, frameRate.toDouble())
        } catch (_: Exception) {
            false
        }
    }

    private fun findH264Encoder(): MediaCodecInfo? {
        return try {
            val list = MediaCodecList(MediaCodecList.ALL_CODECS)
            // Takes the first encoder in list order that advertises AVC, whether hardware or
            // software.
            list.codecInfos.firstOrNull { info ->
                info.isEncoder && info.supportedTypes.any {
                    it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "find encoder failed: ${e.message}")
            null
        }
    }

    private fun classifyTier(): Tier {
        val cores = Runtime.getRuntime().availableProcessors()
        val memMb = totalMemoryMb()
        val refresh = getDisplay()?.mode?.refreshRate ?: 60f
        // All three conditions are needed for HIGH, e.g. 8 cores and 8000 MB on a 60Hz screen is
        // only MID.
        return when {
            // 8+ 核 + 6GB+ 内存 + ≥90Hz 屏 才算 HIGH
            cores >= 8 && memMb >= 6000 && refresh >= 90f -> Tier.HIGH
            cores >= 4 && memMb >= 3000 -> Tier.MID
            else -> Tier.LOW
        }
    }

    private fun totalMemoryMb(): Long {
        return try {
            val mi = ActivityManager.MemoryInfo()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.getMemoryInfo(mi)
            // Converts bytes to MiB; on failure 4096 is assumed, which gives MID on four or more
            // cores.
            mi.totalMem / (1024 * 1024)
        } catch (_: Exception) {
            4096L
        }
    }

    private fun deriveProfile(
        tier: Tier,
        screenW: Int,
        screenH: Int,
        refresh: Float,
        codec: CodecCaps
    ): DeviceProfile {
        // 帧率：跟随「编码器真实支持范围」+「屏幕刷新率」而不是写死
        var targetFrameRate = 30
        // Picks 60 when the encoder lists it and the refresh rate is at least 59.5Hz, so a nominal
        // 59.94Hz panel still gets 60; otherwise stays at 30.
        for (fps in intArrayOf(60, 30)) {
            if (fps in codec.supportedFrameRates && fps <= refresh + 0.5f) {
                targetFrameRate = fps
                break
            }
        }
        // HIGH 在编码器支持的前提下倾向 60
        if (tier == Tier.HIGH && 60 in codec.supportedFrameRates && targetFrameRate < 60) {
            targetFrameRate = 60
        }

        // 最大编码长边：HIGH 为 1280
        val maxEdge = when (tier) {
            Tier.HIGH -> 1280
            Tier.MID -> if (targetFrameRate >= 90) 960 else 1280
            // LOW trades resolution for frame rate: 640 long edge at 60fps, 960 at 30fps.
            Tier.LOW -> if (targetFrameRate >= 60) 640 else 960
        }

        val (encW, encH) = scaleToEdge(screenW, screenH, maxEdge)

        // 码率：按分辨率和帧率估算，≥60fps 每像素每帧 0.07 bit，否则 0.09 bit
        val bppFactor = if (targetFrameRate >= 60) 0.07 else 0.09
        // Example: 576x1280 at 60fps gives 737280 × 60 × 0.07 = 3096576 bps, so max 4644864 (if
        // the encoder allows), min 928972, start 1703116; only min has a 500 kbps floor.
        val estimatedBitrate = (encW * encH * targetFrameRate * bppFactor).toInt()
        val maxBitrate = min(codec.maxBitrate, (estimatedBitrate * 1.5).toInt())
        val minBitrate = (estimatedBitrate * 0.3).toInt().coerceAtLeast(500_000)
        val startBitrate = (estimatedBitrate * 0.55).toInt()

        return DeviceProfile(
            tier = tier,
            displayRefreshRate = refresh,
            screenWidth = screenW,
            screenHeight = screenH,
            codec = codec,
            recommendedWidth = encW,
            recommendedHeight = encH,
            recommendedFrameRate = targetFrameRate,
            minBitrate = minBitrate,
            maxBitrate = maxBitrate,
            initialBitrate = startBitrate
        )
    }

    /**
     * Same fallbacks as detect(), so probing and the final profile assume the same screen when the
     * display is unavailable.
     */
    private fun screenWidthForCaps(): Int = getDisplay()?.mode?.physicalWidth ?: 1080
    private fun screenHeightForCaps(): Int = getDisplay()?.mode?.physicalHeight ?: 1920

    /**
     * Keeps aspect ratio and never upscales; a screen whose long side already fits is only rounded
     * to even.
     */
    private fun scaleToEdge(w: Int, h: Int, edge: Int): Pair<Int, Int> {
        val longSide = max(w, h)
        if (longSide <= edge) return Pair(makeEven(w), makeEven(h))
        val ratio = edge.toFloat() / longSide
        return Pair(makeEven((w * ratio).toInt()), makeEven((h * ratio).toInt()))
    }

    /**
     * Rounds odd values down, since 4:2:0 YUV frames need even width and height.
     */
    private fun makeEven(v: Int) = if (v % 2 == 0) v else v - 1

    /**
     * Returns null on failure; every caller substitutes defaults for the missing mode.
     */
    private fun getDisplay(): Display? {
        return try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            dm.getDisplay(Display.DEFAULT_DISPLAY)
        } catch (e: Exception) {
            null
        }
    }
}
