package com.lorvino.screenshare

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val a: MainActivity by lazy { controller.setup().get() }

    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)!!

    /** Types into the open dialog's field and presses OK. */
    private fun answer(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editIn(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun editIn(v: View): EditText? {
        if (v is EditText) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) editIn(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun startsOnSetupScreen() {
        assertEquals(View.VISIBLE, a.view<View>(R.id.setupView).visibility)
        assertEquals(View.GONE, a.view<View>(R.id.hostView).visibility)
        assertEquals(View.VISIBLE, a.view<View>(R.id.cardHost).visibility)
        assertEquals(View.VISIBLE, a.view<View>(R.id.cardViewer).visibility)
    }

    @Test
    fun serverAddressIsCheckedThenSaved() {
        val line = a.view<TextView>(R.id.tvServerSetting)
        assertEquals("服务器：share-server.example", line.text.toString())

        line.performClick()
        answer("  ")
        assertEquals("服务器地址不正确", ShadowToast.getTextOfLatestToast())
        assertEquals("服务器：share-server.example", line.text.toString())

        line.performClick()
        answer("127.0.0.1:8080")
        assertEquals("服务器：127.0.0.1:8080", line.text.toString())
        // Saved: a new start shows it too
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("服务器：127.0.0.1:8080", again.view<TextView>(R.id.tvServerSetting).text.toString())
    }

    @Test
    fun watchStartsViewerWithCode() {
        a.view<View>(R.id.cardViewer).performClick()
        answer("12345")
        assertEquals("请输入 6 位房间号", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        // Without the mic permission it is asked for first; the viewer starts on the answer
        a.view<View>(R.id.cardViewer).performClick()
        answer("123 456")
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivity.action)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))

        val started = shadowOf(a).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, started.component!!.className)
        assertEquals(BuildConfig.DEFAULT_SERVER, started.getStringExtra(ViewerActivity.EXTRA_SERVER))
        assertEquals("123456", started.getStringExtra(ViewerActivity.EXTRA_CODE))
    }

    @Test
    fun keepAliveTipLeadsToBatteryAndVendorPages() {
        val tip = a.view<View>(R.id.tvKeepAliveTip)
        assertEquals(View.VISIBLE, tip.visibility)

        // Only the system's settings pages are there; no vendor page is installed
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        val pm = shadowOf(a.packageManager)
        pm.addActivityIfNotPresent(settings)
        for (action in listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
            pm.addIntentFilterForActivity(settings, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        }
        shadowOf(a.application).checkActivities(true)
        ShadowBuild.setManufacturer("Xiaomi")
        tip.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.btnGuideOk)!!.performClick()
        assertEquals(false, sheet.isShowing)
        // Latest first: no vendor page opens here, so it ends on the app's details after the request
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)

        val power = RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(a.packageName, true)
        controller.pause().resume()
        assertEquals(View.GONE, tip.visibility)
    }
}
