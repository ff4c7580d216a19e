package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.tekstPola
import kotlin.math.sin

/** Dyktowanie do komputera (mikrofon telefonu przez cień AudioRecord Robolectrica). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DyktowanieTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() { ShadowAudioRecord.clearSource(); agent.stop() }

    /** Mikrofon słyszy ton 440 Hz (albo ciszę), w tempie prawdziwego nagrania. */
    private fun mikrofon(glosnosc: Double) = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInShortArray(a: ShortArray, od: Int, ile: Int, blokuj: Boolean): Int {
                Thread.sleep(ile / 16L)
                for (i in 0 until ile) a[od + i] = (glosnosc * sin(2 * Math.PI * 440 * t++ / 16000)).toInt().toShort()
                return ile
            }
        }
    }

    // „Dictate” na pastylce, przytrzymanie przycisku i puszczenie: dźwięk idzie do komputera,
    // a to, co usłyszał, jest wklejone w jego pole i widać to na ekranie; cisza daje „Didn't hear anything”.
    @Test fun dyktujeDoPola() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        mikrofon(8000.0)
        val e = zalogowanaGlowna(agent)
        e.stuknij("Dictate")
        assertTrue(e.teksty().toString(), e.az { e.widac("Hold and talk") })
        e.czekaj(500) // przejście ekranów
        e.gest(listOf(e.srodek("Hold", dokladnie = true)), ms = 20, przed = 1200)
        assertTrue(e.teksty().toString(), e.az(8000) { agent.tekstPola.matches(Regex("""\(\d+ ms\)""")) })
        assertTrue(e.az { e.widac(agent.tekstPola) })
        mikrofon(0.0)
        e.gest(listOf(e.srodek("Hold", dokladnie = true)), ms = 20, przed = 800)
        assertTrue(e.teksty().toString(), e.az { e.widac("Didn't hear anything") })
    }
}
