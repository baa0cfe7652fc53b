// The app's start under Robolectric: a stand-in USB keyboard plays the hex bytes of -Dmidi.
package com.obrotia.noteteacher.stubs

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.obrotia.noteteacher.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

fun Activity.screen() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        UsbMidi.install()
        val keyboard = Keyboard().apply { plugIn() }
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        keyboard.play(*System.getProperty("midi", "").split(" ").mapNotNull { it.toIntOrNull(16) }.toIntArray())
        println(app.screen())
    }
}
