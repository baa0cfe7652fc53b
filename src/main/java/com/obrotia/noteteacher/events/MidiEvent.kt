/*
 * Note-on and note-off events carrying a note number and where they came from.
 */
package com.obrotia.noteteacher.events

interface MidiEvent {
    enum class EventSource { MIDI }
}

data class NoteOnEvent(val noteNum: Byte, val source: MidiEvent.EventSource) : MidiEvent

data class NoteOffEvent(val noteNum: Byte, val source: MidiEvent.EventSource) : MidiEvent
