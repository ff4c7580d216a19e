package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Zadanie 60: poruszanie się po pilocie paskiem zakładek. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class NawigacjaPilotaTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Pilot kogoś, kto w konfiguracji wybrał pasek zakładek ([zakladki]) albo gest. */
    private fun pilot(zakladki: Boolean): Ekran {
        RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putBoolean("wyspaDolna", zakladki).putString("uklad", "zwykly").putString("napisy", "tak")
            .putBoolean("v011uklad", true).putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0).edit()
            .putString("uklad", """{"mysz":[["@ekran","media"]],"pisz":[],"wRzedzie":4}""").commit()
        val e = zalogowanaGlowna(agent)
        // Ekran z poprzedniej próby (obiekty żyją w JVM): wstecz na pilota, jak użytkownik.
        if (Sterowanie.ekran != "pilot") { Sterowanie.ekran = "pilot"; e.czekaj(500) }
        return e
    }

    @Test fun zakladkiPrzelaczajaEkrany() { // 60
        val e = pilot(true)
        assertEquals(listOf("media", "claude", "pilot", "tv", "wiecej"), zakladki())
        e.stuknij("Media")
        assertTrue(e.az { Sterowanie.ekran == "media" })
        e.stuknij("Claude")
        assertTrue(e.az { Sterowanie.ekran == "claude" })
    }
}
