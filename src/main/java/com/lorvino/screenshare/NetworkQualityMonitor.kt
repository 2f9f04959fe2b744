/*
 * Keeps rolling network-quality figures and pushes a fresh snapshot to one listener whenever a
 * figure changes. The caller tags each outgoing ping with nextPingSeq and reports each reply
 * through onPong. The measured round trip, and any reported loss rate, are posted to a private
 * background thread, where the last 30 samples of each are averaged and the spread of the RTT
 * samples becomes jitter. Queue depth is stored and reported directly on the calling thread.
 * Figures live in volatile fields so getStats can read them from any thread, and release stops the
 * thread and drops the listener.
 */
package com.lorvino.screenshare

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import kotlin.collections.ArrayDeque

/**
 * NetworkQualityMonitor
 *
 * 收集 RTT、丢包率、抖动、发送队列深度等网络质量指标，
 * 通过 Listener.onStatsChanged 回调通知。
 *
 * 线程模型：
 * - RTT 与丢包采样在单独的 HandlerThread 上处理
 * - 对外暴露的统计值为 volatile
 */
class NetworkQualityMonitor {

    companion object {
        private const val TAG = "NetQualityMonitor"
        private const val WINDOW_SIZE = 30  // 保留最近 N 个采样点
    }

    data class NetworkStats(
        val rttMs: Int,          // 往返时延(ms)
        val lossRate: Float,     // 丢包率 0.0~1.0
        val jitterMs: Int,       // 抖动(ms)
        val queueDepth: Int      // 发送队列深度
    )

    interface Listener {
        fun onStatsChanged(stats: NetworkStats)
    }

    // ===================== 内部状态 =====================

    private val thread = HandlerThread("net-monitor").apply { start() }
    /**
     * Only posts to this handler call addRttSample and addLossSample, so both sample windows are
     * touched by that one thread alone.
     */
    private val handler = Handler(thread.looper)

    private val rttWindow = ArrayDeque<Int>()
    private val lossWindow = ArrayDeque<Float>()
    @Volatile
    private var currentRtt = 50
    @Volatile
    private var currentJitter = 0
    @Volatile
    private var currentLoss = 0f
    @Volatile
    private var queueDepth = 0

    private var listener: Listener? = null

    // 待回复的 Ping 记录：seq -> sendTime
    private val pendingPings = HashMap<Int, Long>()
    private var pingSeq = 0

    // ===================== 外部接口 =====================

    fun setListener(l: Listener?) {
        listener = l
    }

    /** 分配新的 Ping 序号并记录发送时间 */
    fun nextPingSeq(): Int {
        // The sequence starts at 1, and each call records the current send time under the new
        // number.
        pingSeq++
        pendingPings[pingSeq] = System.currentTimeMillis()
        return pingSeq
    }

    /** 收到对端 Pong 时调用 */
    fun onPong(seq: Int) {
        // Unknown or repeated sequence numbers return early, because the entry is gone after its
        // first removal.
        val sendTime = pendingPings.remove(seq) ?: return
        // A floor of 1 ms keeps a reply in the same millisecond as its ping from counting as zero;
        // sent at 1000 and answered at 1000 gives an rtt of 1.
        val rtt = (System.currentTimeMillis() - sendTime).toInt().coerceAtLeast(1)
        handler.post { addRttSample(rtt) }
    }

    /** 上报丢包率，截断到 0~1 */
    fun onLossRate(loss: Float) {
        handler.post { addLossSample(loss.coerceIn(0f, 1f)) }
    }

    /** 本端发送队列深度 */
    fun onQueueDepth(depth: Int) {
        // An unchanged depth sends no callback.
        if (depth != queueDepth) {
            queueDepth = depth
            notifyListener()
        }
    }

    private fun addRttSample(rtt: Int) {
        rttWindow.addLast(rtt)
        if (rttWindow.size > WINDOW_SIZE) rttWindow.removeFirst()
        // With the window holding 40 and 60, the average is 50 and the deviation is 10, so rttMs
        // becomes 50 and jitterMs becomes 10.
        currentRtt = rttWindow.average().toInt()
        currentJitter = stdDev(rttWindow).toInt()
        notifyListener()
    }

    private fun addLossSample(loss: Float) {
        lossWindow.addLast(loss)
        if (lossWindow.size > WINDOW_SIZE) lossWindow.removeFirst()
        currentLoss = lossWindow.average().toFloat()
        notifyListener()
    }

    private fun notifyListener() {
        val stats = NetworkStats(
            rttMs = currentRtt,
            lossRate = currentLoss,
            jitterMs = currentJitter,
            queueDepth = queueDepth
        )
        try { listener?.onStatsChanged(stats) }
        catch (e: Exception) { Log.w(TAG, "listener failed: ${e.message}") }
    }

    private fun stdDev(values: List<Int>): Double {
        // With fewer than two samples there is no spread to measure, so jitter stays 0.
        if (values.size < 2) return 0.0
        val avg = values.average()
        val sq = values.map { (it - avg) * (it - avg) }
        val variance = sq.average()
        return Math.sqrt(variance)
    }

    // ===================== 查询 =====================

    fun getStats(): NetworkStats = NetworkStats(
        rttMs = currentRtt,
        lossRate = currentLoss,
        jitterMs = currentJitter,
        queueDepth = queueDepth
    )

    fun release() {
        listener = null
        pendingPings.clear()
        // quitSafely lets samples that are already due finish and then stops the thread; anything
        // posted after that is dropped.
        thread.quitSafely()
    }
}
