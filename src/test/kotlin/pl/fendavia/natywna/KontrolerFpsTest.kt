package pl.fendavia.natywna

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import pl.fendavia.lacze.UkladFps
import pl.fendavia.lacze.UkladGry
import pl.fendavia.stubs.AgentKomputera

/**
 * Kontroler do gier komputera, z pilota przez „Gry” → „Controller”: wczytanie zapisu,
 * celowanie przechyłem telefonu (układ 3) i tryby wirtualnego pada P/X.
 * Osobna klasa (osobna JVM): KontrolerFps czyta ustawienia z preferencji aplikacji pierwszego testu,
 * więc zapis i wczytanie idą pierwsze, a tryb pada (zostaje w obiekcie) na końcu.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "land")    // kontroler wymusza poziom (Robolectric sam nie obraca okna)
class KontrolerFpsTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() { Sterowanie.narzedzie = ""; Sterowanie.dymek = ""; Sterowanie.dymekDo = 0; agent.stop() }

    private fun kontroler(): Ekran {
        val e = zalogowanaGlowna(agent)
        Sterowanie.narzedzie = "gry"; e.czekaj()
        assertTrue(e.az { e.widac("Controller") })
        e.stuknij("Controller")
        return e
    }

    /** Palcem w przycisk roli [rola] tam, gdzie go kładzie bieżący układ (albo pad). */
    private fun rola(e: Ekran, rola: String) {
        val w = e.akt.window.decorView.width / e.dp; val h = e.akt.window.decorView.height / e.dp
        val miejsca = if (GraObraz.tryb != "K") UkladGry.miejsca(UkladGry.PAD, w, h) else UkladFps.miejsca(KontrolerFps.uklad, w, h)
        val m = miejsca.first { it.rola == rola }
        e.palcem(m.x * e.dp, m.y * e.dp)
    }

    /** Palcem w [nr]-ty napis równy [t] (rzędy Load i Save as panelu). */
    private fun wPanelu(e: Ekran, t: String, nr: Int) {
        val r = e.wezlyOkien().filter { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { a -> a.text } == listOf(t) }
        val n = r[nr]
        e.palcem(n.boundsInWindow.center.x, n.boundsInWindow.center.y)
    }

    @Test fun k1WczytanieZapisu() { // Wczytaj
        val e = kontroler()
        rola(e, "ust")
        wPanelu(e, "A", 1)                 // Zapisz jako A
        assertTrue(e.az { e.widac("Saved: A") })
        wPanelu(e, "A", 0)                 // Wczytaj A
        assertTrue(e.az { e.widac("Settings A loaded") })
    }

    @Test fun k2CelowaniePrzechylem() { // żyroskop w układzie 3
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val zyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sm).addSensor(zyro)
        val e = kontroler()
        assertTrue(e.az { GraObraz.padJest })
        rola(e, "ver")                     // 4 → P, a na padzie przycisk „3” daje układ 3
        rola(e, "t3")
        rola(e, "cel")                     // celowanie włącza żyroskop
        assertTrue(e.az { KontrolerFps.uklad == 3 && KontrolerFps.celuje })
        // Obrót w lewo wokół pionu (1 rad/s, co 20 ms): mysz w lewo.
        for (i in 1..4) shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(zyro)
            .setTimestamp(i * 20_000_000L).setValues(floatArrayOf(0f, 0f, 1f)).build())
        assertTrue(e.az { agent.wpisy.any { (it.sciezka == "/api/ws" || it.sciezka == "/api/input") &&
            it.cialo.contains("\"move\"") && it.cialo.contains("\"dx\":-") } })
    }

    @Test fun k3PadPiX() { // wirtualny pad zamiast klawiatury i myszy
        val e = kontroler()
        assertTrue(e.az { GraObraz.padJest })    // komputer odpowiedział, że ma pad
        repeat(2) { rola(e, "ver") }        // układ 3 (z poprzedniego testu) → 4 → P
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/ws" && it.cialo.contains("\"t\":\"pad\",\"r\":\"p\"") } })
        // Kciuk w górę na lewej połowie: lewa gałka pada, nie klawisz W.
        val w = e.akt.window.decorView.width; val h = e.akt.window.decorView.height
        e.gest(listOf(w * 0.2f to h * 0.6f), listOf(w * 0.2f to h * 0.6f - 90 * e.dp), ms = 200, przed = 100)
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/ws" && Regex("\"r\":\"p\".*\"y\":[1-9]").containsMatchIn(it.cialo) } })
        assertTrue(agent.wpisy.none { it.cialo.contains("\"hold\"") && it.cialo.contains("\"w\"") })
        rola(e, "tX")                      // przycisk „X” na padzie
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/ws" && it.cialo.contains("\"t\":\"pad\",\"r\":\"x\"") } })
    }

    /** „Exit” w panelu ustawień kontrolera zamyka kontroler. */
    @Test fun k4WyjscieZPanelu() {
        val e = kontroler()
        assertTrue(e.az { Sterowanie.narzedzie == "kontroler" })
        rola(e, "ust")
        e.stuknij("Exit")
        assertTrue(e.az { Sterowanie.narzedzie == "" })
    }
}
