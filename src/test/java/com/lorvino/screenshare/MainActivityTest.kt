package com.lorvino.screenshare

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnSetupScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = a.findViewById<View>(R.id.setupView)!!
        assertEquals(View.VISIBLE, root.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.hostView)!!.visibility)
    }
}
