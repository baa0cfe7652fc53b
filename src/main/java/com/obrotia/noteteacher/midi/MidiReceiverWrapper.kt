/*
 * Wraps a MidiReceiver so that each call it gets holds only one status byte.
 */
package com.obrotia.noteteacher.midi

import android.media.midi.MidiReceiver

/** Hands on one message at a time, from a status byte (high bit set) up to the next one. */
class MidiReceiverWrapper(private val receiver: MidiReceiver) : MidiReceiver() {

    override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
        var start = -1
        for (i in offset until offset + count) {
            if (msg[i].toInt() and 0x80 != 0) {
                if (start >= 0) receiver.send(msg, start, i - start, timestamp)
                start = i
            }
        }
        // Example: 0x90 0x3C 0x64 0xB0 0x07 sends 0x90 0x3C 0x64 at start 0, length 3, then 0xB0
        // 0x07 here; data bytes before any status byte are dropped.
        if (start >= 0) receiver.send(msg, start, offset + count - start, timestamp)
    }
}
