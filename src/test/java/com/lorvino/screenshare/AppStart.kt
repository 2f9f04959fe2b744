package com.lorvino.screenshare

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start here: launches MainActivity as Android does and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        print(activity.window.decorView)
    }

    private fun print(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
    }
}
