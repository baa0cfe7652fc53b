/*
 * Shows the selected MIDI device and each note event as lines of text. As a plain Activity, it
 * keeps its own LifecycleRegistry and forwards create, start, stop and destroy to it, so
 * MidiListener, added as an observer, follows the activity's lifecycle. Note events are moved to
 * the UI thread before they are appended.
 */
package com.obrotia.noteteacher

import android.app.Activity
import android.media.midi.MidiDeviceInfo
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.obrotia.noteteacher.midi.MidiListener
import timber.log.Timber

class MainActivity : Activity(), LifecycleOwner {

    override val lifecycle = LifecycleRegistry(this)

    lateinit var midiListener: MidiListener

    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this)
        setContentView(text)
        // A port calls onSend on its own thread.
        midiListener = MidiListener(this) { event -> runOnUiThread { show(event) } }
        // Shown first because the LiveData below delivers only once this lifecycle reaches
        // STARTED, and only if it holds a value.
        showDevice(null)
        midiListener.getSelectedDevice().observe(this, ::showDevice)
        lifecycle.addObserver(midiListener)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    private fun showDevice(info: MidiDeviceInfo?) = show("Device: ${info ?: "none"}")

    private fun show(line: Any) = text.append("$line\n")

    companion object {
        init {
            // Runs when MainActivity is first loaded, before any instance logs.
            Timber.plant(Timber.DebugTree())
        }
    }
}
