/*
 * Holds one encoder setting set; when bitrateMode is not passed, its default is picked from the
 * running SDK level each time an instance is built.
 */
package com.lorvino.screenshare

import android.media.MediaCodecInfo
import android.os.Build

/**
 * 编码配置档位：分辨率、帧率、码率、关键帧间隔（秒）与码率模式。
 *
 * 码率模式默认：Android 11 及以上用 CBR，以下用 VBR。
 */
data class EncodingProfile(
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val bitrate: Int,
    val iFrameInterval: Float = 2f,
    val bitrateMode: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            /**
             * Used only when the default applies; an explicitly passed bitrateMode skips this
             * check.
             */
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
        } else {
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
        }
)
