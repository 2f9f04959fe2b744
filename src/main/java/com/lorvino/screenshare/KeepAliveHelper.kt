/*
 * Helps keep the app running in the background by detecting the device's brand family and sending
 * the user to a matching settings screen. Each brand check lowercases Build fields and matches
 * substrings, and openAutoStart runs these checks in a fixed order, so a device matching several
 * families gets only the first family's list. Every opener builds an explicit-component intent,
 * launches the first one that resolves, and catches exceptions so an absent screen falls through
 * to the next candidate. Battery-optimization status and the whitelist request use only standard
 * platform settings intents, and openBatteryOrAppDetail falls back to the app's details page.
 */
package com.lorvino.screenshare

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * 后台保活辅助。
 *
 * 本类负责：
 *  1. 厂商识别（OPPO 系 / 小米 / vivo / 华为）
 *  2. 电池优化白名单的查询与申请 —— Android 原生接口
 *  3. 跳转到厂商"自启动/关联启动"白名单页 —— 找不到可用页面时返回 false
 */
object KeepAliveHelper {
    private const val TAG = "KeepAliveHelper"

    /** 是否是 OPPO/OnePlus/realme 系 */
    fun isOplus(): Boolean {
        // Build.DISPLAY is included here and in the next check but not in the last two, so a
        // matching build string alone is enough for this family.
        val s = (Build.BRAND + " " + Build.MANUFACTURER + " " + Build.DISPLAY).lowercase()
        return s.contains("oppo") || s.contains("oneplus") || s.contains("realme") || s.contains("oplus")
    }

    fun isXiaomi(): Boolean {
        val s = listOf(Build.BRAND, Build.MANUFACTURER, Build.DISPLAY).joinToString(" ").lowercase()
        return "xiaomi" in s || "redmi" in s
    }

    fun isVivo(): Boolean {
        // Only brand and manufacturer are checked for this family and the next, so the build
        // string plays no part.
        val s = listOf(Build.BRAND, Build.MANUFACTURER).joinToString(" ").lowercase()
        return "vivo" in s || "iqoo" in s
    }

    fun isHuawei(): Boolean {
        val s = listOf(Build.BRAND, Build.MANUFACTURER).joinToString(" ").lowercase()
        return "huawei" in s || "honor" in s
    }

    /** 是否已在电池优化白名单中 */
    fun isIgnoringBatteryOptimizations(ctx: Context): Boolean {
        // The query is made for this app's own package name and reflects the current system
        // whitelist state.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    fun openAutoStart(ctx: Context): Boolean {
        // The when takes the first check that is true, so the order of the branches matters; when
        // no family matches, the list is empty, the loop below never runs, and the method returns
        // false without launching anything.
        val candidates = when {
            isOplus() -> listOf(
                // 按顺序尝试，第一个能解析到的页面即打开：
                //   1) oplus safecenter
                //   2)-4) coloros safecenter 下不同的 Activity 名
                //   5) oplus safecenter 另一 Activity 名
                //   6)/7) oplus.battery / coloros.oppoguardelf 电池管理页
                ComponentName(
                    "com.oplus.safecenter",
                    "com.oplus.safecenter.startupapp.StartupAppListActivity"
                ),
                ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"
                ),
                ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                ),
                ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startupapp.StartupAppListActivity"
                ),
                ComponentName(
                    "com.oplus.safecenter",
                    "com.oplus.safecenter.permission.startup.StartupAppListActivity"
                ),
                ComponentName(
                    "com.oplus.battery",
                    "com.oplus.battery.powersaver.background.BackgroundAppManageActivity"
                ),
                ComponentName(
                    "com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"
                )
            )
            isXiaomi() -> listOf(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                ),
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
                )
            )
            isVivo() -> listOf(
                ComponentName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                ),
                ComponentName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
                ),
                ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
            )
            isHuawei() -> listOf(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ),
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                )
            )
            else -> emptyList()
        }
        // Candidates are tried in list order, and the loop ends at the first one that both
        // resolves and launches.
        for (cn in candidates) {
            try {
                val intent = Intent().apply {
                    component = cn
                    // NEW_TASK is needed because ctx may be an application or service context
                    // rather than an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // resolveActivity gives null when no installed activity matches, which skips
                // absent screens quietly. startActivity can still throw, for example when the
                // target is not exported, and that case is caught below so the next candidate is
                // tried.
                if (intent.resolveActivity(ctx.packageManager) != null) {
                    ctx.startActivity(intent)
                    Log.i(TAG, "opened autostart page: $cn")
                    return true
                }
            } catch (e: Exception) {
                // 部分路径不可用时继续试下一个
                Log.w(TAG, "open $cn failed: ${e.message}")
            }
        }
        // Reached when the list is empty or when every candidate failed to resolve or to launch.
        return false
    }

    /**
     * 备选入口：OPPO 系先尝试打开电池管理页，都不可用时打开应用详情页。
     */
    fun openBatteryOrAppDetail(ctx: Context) {
        // Only this family gets the extra battery screens; every other device goes straight to the
        // details page.
        if (isOplus()) {
            val tries = listOf(
                ComponentName(
                    "com.oplus.battery",
                    "com.oplus.battery.powersaver.background.BackgroundAppManageActivity"
                ),
                ComponentName(
                    "com.oplus.battery",
                    "com.oplus.battery.powersaver.PowerSaverActivity"
                )
            )
            for (cn in tries) {
                try {
                    val i = Intent().apply {
                        component = cn; addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    if (i.resolveActivity(ctx.packageManager) != null) {
                        // Returning here skips the details-page fallback once a battery screen has
                        // opened.
                        ctx.startActivity(i); return
                    }
                } catch (_: Exception) {}
            }
        }
        // Reached for other brands, or when neither battery screen resolved or launched.
        openAppDetailSettings(ctx)
    }

    fun openAppDetailSettings(ctx: Context) {
        try {
            // Uri.fromParts with the "package" scheme builds the package URI that identifies this
            // app to the settings action.
            val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", ctx.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // There is no resolve check here; a failure is only logged, and the caller gets no
            // result.
            ctx.startActivity(i)
        } catch (e: Exception) {
            Log.w(TAG, "open app detail failed: ${e.message}")
        }
    }

    /**
     * 触发 Android 原生"忽略电池优化"申请弹窗。
     */
    fun requestIgnoreBatteryOptimizations(ctx: Context): Boolean {
        // True only means startActivity returned and the system dialog was launched, not that the
        // user granted the exemption; isIgnoringBatteryOptimizations must be called later to learn
        // the outcome.
        return try {
            val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // This parsed string has the same package URI form that fromParts builds above.
                data = Uri.parse("package:${ctx.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i); true
        } catch (e: Exception) {
            Log.w(TAG, "request battery whitelist failed: ${e.message}"); false
        }
    }
}
