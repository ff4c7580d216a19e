/*
 * Robolectric tests of the Bluetooth projector path, with RzutnikBtZastepczy installed as a
 * shadow. bluetooth() must run before the screen is built: it grants the connect and scan
 * permissions, enables the shadow adapter and hands the stub in as the HID device profile proxy.
 * The first test walks the settings UI, simulates discovery with an ACTION_FOUND broadcast,
 * connects, and checks that a Home tap reaches the stub as a report before the device is
 * forgotten. The second calls RzutnikBt directly and checks that a refused HID registration is
 * followed by a working one.
 */
package pl.fendavia.natywna

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.RzutnikBtZastepczy

/** Rzutnik przez Bluetooth: Ustawienia → Połączenie → Zmień → Rzutnik → rzutnik w pobliżu → pilot steruje nim; potem zapomniany. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [RzutnikBtZastepczy::class])
class RzutnikBtTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Zgody Bluetooth, włączony adapter i profil HID z zastępczym rzutnikiem. */
    private fun bluetooth(): BluetoothAdapter {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // Profile proxy requests for HID_DEVICE are answered by the stub, so registration and
        // reports land in RzutnikBtZastepczy.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, RzutnikBtZastepczy.proxy(app, adapter))
        return adapter
    }

    @Test fun rzutnikZPoblizaStajeSiePilotem() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = bluetooth()
        app.getSharedPreferences("opcje", 0).edit().putBoolean("wyspaDolna", true).commit()
        val e = zalogowanaGlowna(agent)
        e.stuknijOstatni("Settings")
        assertTrue(e.az { Sterowanie.ekran == "wiecej" })
        e.stuknij("Connection")
        e.stuknij("Change")
        e.stuknij("Projector")
        e.widzi("Searching nearby…")
        // Rzutnik w trybie parowania zgłasza się w wyszukiwaniu.
        val rzutnik = adapter.getRemoteDevice("00:11:22:33:9A:BC")
        shadowOf(rzutnik).setName("Rzutnik Salon")
        // Discovery results arrive as ACTION_FOUND broadcasts carrying the device in EXTRA_DEVICE.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, rzutnik))
        e.widzi("Rzutnik Salon")
        e.widzi("nearby · …:9A:BC")
        e.stuknij("Connect")
        assertTrue(e.az { Tv.tryb })
        assertEquals("bt", Tv.marka)
        e.stuknij("Home")
        // The stub keeps what it received; a Home tap must show up as an entry starting with
        // "raport".
        assertTrue(e.az { RzutnikBtZastepczy.odebrane.any { it.startsWith("raport") } })
        assertTrue(RzutnikBt.znany())
        // Ustawienia → Łączenie ręczne → „Zapomnij rzutnik” znika od razu.
        e.stuknij("Settings")
        e.stuknij("Manual connection")
        e.stuknij("Forget projector Rzutnik Salon")
        e.stuknij("Sure?")
        assertTrue(e.az { !RzutnikBt.znany() })
        assertFalse(e.widac("Forget projector"))
    }

    /** Po odmowie rejestracji aplikacji HID następny wybór rzutnika rejestruje ją znowu i łączy, zamiast wisieć. */
    @Test fun poOdmowieRejestracjiWyborLaczy() {
        bluetooth()
        val e = uruchomGlowna(agent)
        val wyniki = mutableListOf<String?>()
        // With przyjmuje false, the stub refuses registration, and the callback must fire exactly
        // once, with the error text.
        RzutnikBtZastepczy.przyjmuje = false
        RzutnikBt.wybierz("00:11:22:33:9A:BC", "Rzutnik Salon") { wyniki += it }
        assertTrue(e.az { wyniki.size == 1 })
        assertEquals("The projector didn't accept the phone", wyniki[0])
        RzutnikBtZastepczy.przyjmuje = true
        // The same device is chosen again after the stub accepts; a null result means the
        // connection succeeded.
        RzutnikBt.wybierz("00:11:22:33:9A:BC", "Rzutnik Salon") { wyniki += it }
        assertTrue(e.az { wyniki.size == 2 })
        assertEquals(null, wyniki[1])
        assertTrue(RzutnikBt.wTrybie())
        // The device is forgotten at the end, so it is not left as a known projector.
        RzutnikBt.zapomnij()
    }
}
