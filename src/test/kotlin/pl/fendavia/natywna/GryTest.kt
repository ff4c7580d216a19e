package pl.fendavia.natywna

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor
import pl.fendavia.stubs.AgentKomputera
import kotlin.math.PI
import kotlin.math.sin

/** Zadania 12 (karaoke na komputerze z ekranu gier) i 121 (skoki: telefon to skoczek), z pilota przez „Gry”. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GryTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() { ShadowAudioRecord.clearSource(); agent.stop() }

    private fun gry(): Ekran {
        val e = zalogowanaGlowna(agent)
        // Kafel „Gry” (@gry) otwiera wybór gier.
        Sterowanie.narzedzie = "gry"; e.czekaj()
        assertTrue(e.az { e.widac("Ski jumping") })
        return e
    }

    @Test fun skokiPrzechylIStuk() {  // 121
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val grawitacja = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(sm).addSensor(grawitacja)
        val e = gry()
        e.stuknij("Ski jumping")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/open" && it.cialo.contains("skoki") } })
        // Telefon przechylony w prawo o 30°: x = g·sin 30°.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(grawitacja)
            .setValues(floatArrayOf(4.9f, 0f, 8.5f)).build())
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/skoki/ws" && it.cialo.contains("\"p\":0.500") } })
        assertTrue(e.az(15_000) { !e.widac("Opening the hill") })
        e.stuknijW(0.5f, 0.5f)              // rozbieg
        e.stuknijW(0.5f, 0.5f); e.czekaj(600)   // wybicie i lot
        e.stuknijW(0.5f, 0.5f)              // lądowanie
        assertTrue(e.az { e.widac("metres") })
        assertTrue(e.widac("100") && e.widac("Score 45"))
    }

    @Test fun szufladaSterowaniaWSkokach() {  // 66
        val e = gry()
        e.stuknij("Ski jumping")
        assertTrue(e.az(15_000) { !e.widac("Opening the hill") })
        e.stuknijAkcje("Mouse and keys")
        assertTrue(e.az { e.widac("Esc") && e.widac("↑") })
        // Palec na strzałce ↑ kółka sterowania: komputer dostaje klawisz w górę.
        e.przytrzymaj("↑", 300)
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/input" && it.cialo.contains("""["up"]""") } })
        e.stuknij("Enter")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/input" && it.cialo.contains("""["enter"]""") } })
    }

    @Test fun karaokeNaKomputerzeLiczyPunkty() {  // 12
        // Śpiewak trzyma A4 (440 Hz) przed mikrofonem.
        var faza = 0.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, od: Int, ile: Int, blokuj: Boolean): Int {
                for (k in 0 until ile) { a[od + k] = (8000 * sin(faza)).toInt().toShort(); faza += 2 * PI * 440 / SpiewEkran.SR }
                return ile
            }
        })
        Sterowanie.narzedzie = ""
        val e = zalogowanaGlowna(agent)
        // Wybór urządzenia (Ustawienia → Połączenie → „Zmień”, zadanie 9) → kafel „Gry”: Startowy.gry.
        Startowy.gry = true
        assertTrue(e.az { e.widac("On your computer") })
        e.stuknij("Karaoke on the computer screen")
        val i = shadowOf(e.akt).nextStartedActivity
        assertEquals(SpiewEkran::class.java.name, i.component?.className)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val c = Robolectric.buildActivity(SpiewEkran::class.java, i).setup()
        try {
            val s = Ekran(c.get())
            // Kanał śpiewu z PIN-em tego telefonu; telefon słyszy A4 i wysyła je komputerowi.
            assertTrue(s.az(8000) { s.widac("Player 1") })
            assertTrue(agent.wpisy.any { it.sciezka == "/api/spiew/ws" && it.pin == agent.pin })
            assertTrue(s.az(5000) { s.widac("A4") })
            assertTrue(agent.wpisy.any { it.sciezka == "/api/spiew/ws" && it.cialo.startsWith("{\"m\":69.") })
            // Tekst piosenki od komputera; A4 trafia nutę gamy: punkty rosną.
            assertTrue(s.az(5000) { s.widac("Do re mi fa") })
            assertTrue(s.az(8000) { s.teksty().let { t -> t.indexOf("points").let { it > 0 && t[it - 1] != "0" } } })
        } finally { c.pause().stop().destroy() }
    }
}
