/*
 * A mask for a status byte's high nibble, plus the note-on and note-off values.
 */
package com.obrotia.noteteacher.midi

object MidiStatus {
    fun statusMask(): Byte = 0xF0.toByte()

    fun noteOnStatus(): Byte = 0x90.toByte()

    fun noteOffStatus(): Byte = 0x80.toByte()
}
