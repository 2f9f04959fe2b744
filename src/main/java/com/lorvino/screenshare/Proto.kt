package com.lorvino.screenshare

/**
 * 自定义传输协议常量
 */
object Proto {
    // ---------- 公共头 ----------
    const val HEADER_SIZE = 5             // 1 byte type + 4 bytes seq
    const val TYPE_VIDEO = 1
    const val TYPE_AUDIO = 2
    /**
     * The seq occupies bytes 1..4, right after the type byte at 0.
     */
    const val SEQ_OFFSET = 1              // type 后 4 byte 为 seq

    // ---------- 音频 ----------
    const val FRAME_MS = 20               // 每包 20ms
    const val SAMPLE_RATE = 16000
    // 16 bit * 1 channel * 20ms = 640 bytes
    const val FRAME_BYTES = SAMPLE_RATE * 16 / 8 * FRAME_MS / 1000

    // ---------- 视频发送优先级 ----------
    const val PRIORITY_IDR = 0
    const val PRIORITY_CONFIG = 1
    const val PRIORITY_PFRAME = 2

    // ---------- 信令类型 ----------
    object Signal {
        const val KEYFRAME = "keyframe"
        const val STATE = "state"
        const val NET_STATS = "net_stats"
        const val PING = "ping"
        const val PONG = "pong"
    }

    // ---------- 角色 ----------
    const val ROLE_HOST = "host"
    const val ROLE_VIEWER = "viewer"
}
