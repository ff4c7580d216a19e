/*
 * Stand-in for the Bluetooth projector: a Robolectric shadow of the phone's BluetoothHidDevice
 * profile, playing the projector at the other end. It accepts the phone's HID app when registered
 * (or refuses it while [przyjmuje] is false), connects when asked (the projector "confirms
 * pairing"), and records every report the phone sends (id and bytes) in [odebrane] and on stdout
 * as "[rzutnik] ...". [proxy] hands the profile to the shadowed BluetoothAdapter as Android
 * would. Tests name it in @Config(shadows = ...).
 */
package pl.fendavia.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Zastępczy rzutnik po drugiej stronie profilu HID. */
@Implements(BluetoothHidDevice::class)
class RzutnikBtZastepczy {
    private var zwrot: BluetoothHidDevice.Callback? = null
    private var wykonawca: Executor? = null

    @Implementation
    protected fun __constructor__(ctx: Context, adapter: BluetoothAdapter) {}

    @Implementation
    protected fun registerApp(sdp: BluetoothHidDeviceAppSdpSettings, qin: BluetoothHidDeviceAppQosSettings?,
                              qout: BluetoothHidDeviceAppQosSettings?, ex: Executor, cb: BluetoothHidDevice.Callback): Boolean {
        zapisz("aplikacja HID: ${sdp.name}")
        if (!przyjmuje) { ex.execute { cb.onAppStatusChanged(null, false) }; return true }
        zwrot = cb; wykonawca = ex
        ex.execute { cb.onAppStatusChanged(null, true) }
        return true
    }

    @Implementation
    protected fun connect(d: BluetoothDevice): Boolean {
        zapisz("łączy ${d.address}")
        val cb = zwrot ?: return false
        wykonawca?.execute { cb.onConnectionStateChanged(d, BluetoothProfile.STATE_CONNECTED) }
        return true
    }

    @Implementation
    protected fun sendReport(d: BluetoothDevice, id: Int, dane: ByteArray): Boolean {
        zapisz("raport $id " + dane.joinToString(" ") { "%02x".format(it) })
        return true
    }

    @Implementation
    protected fun disconnect(d: BluetoothDevice): Boolean {
        zapisz("rozłączony ${d.address}")
        zwrot?.let { cb -> wykonawca?.execute { cb.onConnectionStateChanged(d, BluetoothProfile.STATE_DISCONNECTED) } }
        return true
    }

    @Implementation
    protected fun unregisterApp(): Boolean { zwrot = null; return true }

    companion object {
        /** Co rzutnik odebrał, po kolei. */
        val odebrane = CopyOnWriteArrayList<String>()
        /** False: system Bluetooth refuses to register the phone's HID app (as when another app holds it). */
        @Volatile var przyjmuje = true

        private fun zapisz(t: String) { odebrane += t; println("[rzutnik] $t") }

        /** Profil HID, jaki Android podaje przez BluetoothAdapter.getProfileProxy. */
        fun proxy(ctx: Context, adapter: BluetoothAdapter): BluetoothHidDevice =
            BluetoothHidDevice::class.java.getDeclaredConstructor(Context::class.java, BluetoothAdapter::class.java)
                .apply { isAccessible = true }.newInstance(ctx, adapter)
    }
}
