/*
 * Bridges Android's MIDI service to a note callback and follows a lifecycle owner's events. On
 * start it registers for device hot-plug callbacks and opens the first USB device that has an
 * output port. A main-thread coroutine stays suspended until the open listener resumes it. Port 0
 * is then connected to a receiver whose note-on and note-off messages become events passed to the
 * callback. The selected device is published as LiveData, and a non-null value means a device is
 * open. onCreate must run before onStart, because launching needs the job it creates.
 */
package com.obrotia.noteteacher.midi

import android.annotation.TargetApi
import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.obrotia.noteteacher.events.MidiEvent
import com.obrotia.noteteacher.events.NoteOffEvent
import com.obrotia.noteteacher.events.NoteOnEvent
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Listens for MIDI events. The first available USB device with an output port is selected.
 */
@TargetApi(Build.VERSION_CODES.M)
class MidiListener(context: Context,
                   private val callback: (MidiEvent) -> Unit) : MidiManager.DeviceCallback(),
                                                                CoroutineScope, LifecycleObserver {

    /**
     * Coroutines run on the main thread as children of job, so cancelling job in onDestroy also
     * cancels an open that is still waiting.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Assigned only in onCreate; reading coroutineContext before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var job: Job

    private val midiManager: MidiManager = context.getSystemService(Context.MIDI_SERVICE) as MidiManager

    // android.os.Handler dependency is brought in here:
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set only after the port is connected, and cleared by closeDevice; initializeDevice treats
     * non-null as "already open".
     */
    private val selectedDevice = MutableLiveData<MidiDeviceInfo?>()

    private var outputPort: MidiOutputPort? = null

    private var midiDevice: MidiDevice? = null

    /**
     * Holds the in-flight open, so a second start or device-added callback does not begin another
     * open.
     */
    private var opening: Job? = null

    fun getSelectedDevice(): LiveData<MidiDeviceInfo?> = selectedDevice

    // ====================================================================================================

    fun handleMidiMessage(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // note commands all seem to have a high bit.
        val status = (msg[offset].toInt() and MidiStatus.statusMask().toInt()).toByte()

        // The status byte is masked and compared with the note-on and note-off values; for those
        // two, the byte after it is read as the note number.
        val event: MidiEvent
        if (status == MidiStatus.noteOnStatus()) {
            val noteNum = msg[offset + 1]
            Timber.d("MIDI note on: $noteNum")
            event = NoteOnEvent(noteNum, MidiEvent.EventSource.MIDI)
        } else if (status == MidiStatus.noteOffStatus()) {
            val noteNum = msg[offset + 1]
            Timber.d("MIDI note off: $noteNum")
            event = NoteOffEvent(noteNum, MidiEvent.EventSource.MIDI)
        } else {
            // ignoring other events
            return
        }
        callback(event)
    }

    // ====================================================================================================

    private suspend fun openDevice(info: MidiDeviceInfo): MidiDevice {
        // Suspends until DeviceOpenedListener resumes; the open result is delivered on the
        // main-looper handler.
        return suspendCoroutine { continuation ->
            midiManager.openDevice(info, DeviceOpenedListener(continuation, info), handler)
        }
    }

    private fun initializeDevice() {

        // Example: an onStart followed quickly by onDeviceAdded finds opening still active and
        // returns here.
        if (selectedDevice.value != null || opening?.isActive == true) {
            return
        }

        // get the first USB device with an output port.
        val info = midiManager.devices
            .firstOrNull { it.type == MidiDeviceInfo.TYPE_USB && it.outputPortCount > 0 }

        if (info == null) {
            return
        }

        // On any exception the device, if opened, is closed and selectedDevice stays null, so a
        // later start or added device can try again.
        opening = launch {
            var device: MidiDevice? = null
            try {
                Timber.d("Opening MIDI device: $info")
                device = openDevice(info)
                Timber.d("MIDI device opened, opening output port 0")
                val port = device.openOutputPort(0)
                port.connect(MidiReceiverWrapper(object : MidiReceiver() {
                    override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                        handleMidiMessage(msg, offset, count, timestamp)
                    }
                }))
                // Both fields are set together after connect succeeds, so closeDevice sees either
                // both or neither.
                outputPort = port
                midiDevice = device
                selectedDevice.value = info
            } catch (e: Exception) {
                Timber.e(e)
                device?.close()
            }
        }
    }

    private fun closeDevice() {
        // Because the two fields are set together, a non-null outputPort means midiDevice is
        // non-null for the !! below.
        if (outputPort != null) {
            Timber.d("Closing MIDI output port")
            outputPort!!.close()
            outputPort = null
            midiDevice!!.close()
            midiDevice = null
        }
        // Cleared even when nothing was open, so the next initializeDevice is allowed to search
        // again.
        selectedDevice.value = null
    }

    // ====================================================================================================

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        job = Job()
    }

    // NB job cancellation also cancels all coroutines run by the job
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        job.cancel()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // Callbacks arrive on the main-looper handler, the same thread as the coroutines and
        // LiveData writes.
        midiManager.registerDeviceCallback(this, handler)
        initializeDevice()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        midiManager.unregisterDeviceCallback(this)
        closeDevice()
    }

    // ====================================================================================================

    override fun onDeviceAdded(deviceInfo: MidiDeviceInfo) {
        // Posting defers the check to the main queue, after any open that has already finished has
        // set selectedDevice.
        handler.post {
            Timber.d("MIDI device added: $deviceInfo")
            if (selectedDevice.value == null) {
                initializeDevice()
            }
        }
    }

    override fun onDeviceRemoved(deviceInfo: MidiDeviceInfo) {
        handler.post {
            Timber.d("MIDI device removed: $deviceInfo")
            // Only removal of the selected device closes it and looks for another USB device.
            if (deviceInfo == selectedDevice.value) {
                closeDevice()
                initializeDevice()
            }
        }
    }

    // ====================================================================================================

    private class DeviceOpenedListener(private val continuation: Continuation<MidiDevice>,
                                       private val info: MidiDeviceInfo) : MidiManager.OnDeviceOpenedListener {
        /**
         * A null device becomes an exception thrown from openDevice, which the catch in
         * initializeDevice handles.
         */
        override fun onDeviceOpened(device: MidiDevice?) {
            if (device != null) {
                continuation.resume(device)
            } else {
                continuation.resumeWithException(Exception("Could not open MIDI device: $info"))
            }
        }
    }
}
