// Stand-in for Android's MIDI service and USB MIDI keyboards, which Robolectric lacks: shadows of
// MidiManager, MidiDevice and MidiOutputPort, and keyboards that are plugged in, unplugged and played.
package com.obrotia.noteteacher.stubs

import android.content.Context
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiManager.DeviceCallback
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callConstructor
import org.robolectric.util.ReflectionHelpers.createNullProxy

object UsbMidi {
    val plugged = mutableMapOf<MidiDeviceInfo, Keyboard>()
    val callbacks = mutableMapOf<DeviceCallback, Handler>()
    val open = mutableSetOf<MidiDevice>()
    var ids = 0

    fun install() {
        plugged.clear()
        callbacks.clear()
        open.clear()
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, createNullProxy(IMidiManager::class.java))
    }

    fun notify(event: DeviceCallback.() -> Unit) = callbacks.forEach { (c, handler) -> handler.post { c.event() } }
}

class Keyboard(type: Int = MidiDeviceInfo.TYPE_USB, outputs: Int = 1) {
    val info = MidiDeviceInfo(type, ++UsbMidi.ids, 0, outputs, arrayOf(), arrayOf(), Bundle(), false, 0)
    var port: ShadowMidiOutputPort? = null

    fun plugIn() = UsbMidi.plugged.put(info, this).also { UsbMidi.notify { onDeviceAdded(info) } }

    fun unplug() = UsbMidi.plugged.remove(info).also { UsbMidi.notify { onDeviceRemoved(info) } }

    fun play(vararg bytes: Int) =
        port?.receiver?.send(ByteArray(bytes.size) { bytes[it].toByte() }, 0, bytes.size, System.nanoTime())
}

@Implements(MidiManager::class)
class ShadowMidiManager {
    @Implementation fun getDevices() = UsbMidi.plugged.keys.toTypedArray()

    @Implementation fun registerDeviceCallback(callback: DeviceCallback, handler: Handler) {
        UsbMidi.callbacks[callback] = handler
    }

    @Implementation fun unregisterDeviceCallback(callback: DeviceCallback) {
        UsbMidi.callbacks -= callback
    }

    @Implementation fun openDevice(info: MidiDeviceInfo, listener: MidiManager.OnDeviceOpenedListener, handler: Handler) {
        handler.post {
            listener.onDeviceOpened(UsbMidi.plugged[info]?.let {
                callConstructor(MidiDevice::class.java, from(MidiDeviceInfo::class.java, info),
                    from(IMidiDeviceServer::class.java, createNullProxy(IMidiDeviceServer::class.java)),
                    from(IMidiManager::class.java, null), from(IBinder::class.java, null), from(IBinder::class.java, null))
                    .also(UsbMidi.open::add)
            })
        }
    }
}

@Implements(MidiDevice::class)
class ShadowMidiDevice {
    @RealObject lateinit var device: MidiDevice

    /**
     * Always returns a port, whereas MidiDevice.openOutputPort returns null when a port cannot be
     * opened.
     */
    @Implementation fun openOutputPort(number: Int): MidiOutputPort =
        callConstructor(MidiOutputPort::class.java, from(FileDescriptor::class.java, null), from(Int::class.java, number))
            .also { UsbMidi.plugged[device.info]!!.port = Shadow.extract(it) }

    @Implementation fun close() {
        UsbMidi.open -= device
    }
}

@Implements(MidiOutputPort::class)
class ShadowMidiOutputPort {
    var receiver: MidiReceiver? = null

    /**
     * Does nothing, so unlike MidiOutputPort no file descriptor is read, and data arrives only
     * through Keyboard.play.
     */
    @Implementation fun __constructor__(server: IMidiDeviceServer?, token: IBinder?, fd: FileDescriptor?, number: Int) {}

    /**
     * Keeps one receiver, each connect replacing the last, whereas MidiOutputPort sends to every
     * connected receiver.
     */
    @Implementation fun onConnect(receiver: MidiReceiver) {
        this.receiver = receiver
    }

    /**
     * Only drops the receiver, while the real close also closes the port's file descriptor.
     */
    @Implementation fun close() {
        receiver = null
    }
}
