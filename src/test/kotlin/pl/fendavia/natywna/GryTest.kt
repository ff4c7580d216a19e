package pl.fendavia.natywna

import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import pl.fendavia.stubs.AgentKomputera

/** Zadanie 121 (skoki: telefon to skoczek), z pilota przez „Gry”. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GryTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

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
}
