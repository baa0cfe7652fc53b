/*
 * Robolectric tests that plug in, unplug and play stub keyboards from UsbMidi, then check
 * MainActivity's screen text, its selected device and which devices stay open. setUp clears the
 * shared stub state before each test. Device callbacks and opens are posted to the main looper, so
 * the tests idle it after plugging or unplugging.
 */
package com.obrotia.noteteacher

import android.media.midi.MidiDeviceInfo
import com.obrotia.noteteacher.events.MidiEvent.EventSource.MIDI
import com.obrotia.noteteacher.events.NoteOffEvent
import com.obrotia.noteteacher.events.NoteOnEvent
import com.obrotia.noteteacher.stubs.Keyboard
import com.obrotia.noteteacher.stubs.UsbMidi
import com.obrotia.noteteacher.stubs.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val keyboard = Keyboard()
    private val app = Robolectric.buildActivity(MainActivity::class.java)

    @Before
    fun setUp() = UsbMidi.install()

    private fun selected() = app.get().midiListener.getSelectedDevice().value

    private fun notes() = app.get().screen().lines().filter { it.startsWith("Note") }

    @Test
    fun startShowsDeviceAndNotes() {
        keyboard.plugIn()
        app.setup()
        keyboard.play(0x90, 60, 100)
        // The first line comes from onCreate before any device is chosen, and the second once
        // setup starts the activity.
        assertEquals("Device: none\nDevice: ${keyboard.info}\n${NoteOnEvent(60, MIDI)}\n", app.get().screen())
    }

    @Test
    fun selectsFirstUsbDeviceWithOutputPort() {
        // Only the third keyboard is both USB and has an output port, and the fourth qualifies too
        // but was plugged in later.
        listOf(Keyboard(MidiDeviceInfo.TYPE_VIRTUAL), Keyboard(outputs = 0), keyboard, Keyboard()).forEach { it.plugIn() }
        app.setup()
        assertEquals(keyboard.info, selected())
    }

    @Test
    fun notesOnAnyChannelArriveOneByOneAndOthersAreIgnored() {
        keyboard.plugIn()
        app.setup()
        // Split into four messages: 0x93 and 0x8F are note messages on channels other than 0 and
        // still show, while 0xB0 7 127 is not a note message and adds no line.
        keyboard.play(0x93, 60, 100, 0xB0, 7, 127, 0x90, 64, 100, 0x8F, 60, 0)
        assertEquals(listOf(NoteOnEvent(60, MIDI), NoteOnEvent(64, MIDI), NoteOffEvent(60, MIDI)).map { "$it" }, notes())
    }

    @Test
    fun unplugOfSelectedOpensNextAndOfOtherChangesNothing() {
        val next = Keyboard()
        val other = Keyboard()
        listOf(keyboard, next, other).forEach { it.plugIn() }
        app.setup()
        val port = keyboard.port!!
        other.unplug()
        idleMainLooper()
        assertSame(port, keyboard.port)
        keyboard.unplug()
        idleMainLooper()
        assertNull(port.receiver)
        assertEquals(next.info, selected())
        // Only the next keyboard's device remains open, so the first one's device was closed.
        assertEquals(1, UsbMidi.open.size)
    }

    @Test
    fun deviceThatFailsToOpenIsOpenedOnLaterPlugIn() {
        keyboard.plugIn()
        app.create().start()
        keyboard.unplug()
        idleMainLooper()
        // Passes only if the keyboard has no port and nothing is selected.
        assertNull(keyboard.port ?: selected())
        keyboard.plugIn()
        idleMainLooper()
        Keyboard().plugIn()
        idleMainLooper()
        assertEquals(keyboard.info, selected())
        assertEquals(1, UsbMidi.open.size)
    }

    @Test
    fun nothingArrivesWhileStoppedAndDestroyCancelsPendingOpen() {
        keyboard.plugIn()
        app.setup().pause().stop()
        assertNull(selected())
        assertEquals(mapOf<Any, Any>(), UsbMidi.callbacks)
        assertEquals(setOf<Any>(), UsbMidi.open)
        keyboard.play(0x90, 60, 100)
        app.restart()
        idleMainLooper()
        keyboard.play(0x90, 62, 100)
        assertEquals(listOf("${NoteOnEvent(62, MIDI)}"), notes())
        // Destroy comes right after restart, before idling, so an open still pending must not
        // connect a receiver to the port.
        app.stop().restart().destroy()
        idleMainLooper()
        assertNull(keyboard.port!!.receiver)
    }
}
