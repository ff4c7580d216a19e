package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Karta „wyspa” nad padem w układzie „rosnie”. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KartaRosnieTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    // Pineska przypina kartę, strzałka rozwija ją na poziom 2 (z kartą programu), „Zwiń kartę” zwija.
    @Test fun rosniePrzypnijZwin() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putString("uklad", "rosnie").putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        val e = zalogowanaGlowna(agent)
        assertEquals(0, rosnieNa)
        // Karta stoi przy dolnym brzegu padu: wiersz strzałki ok. 25 dp nad nim, pineska przy prawym brzegu.
        val logo = FakturaLogo.ramka!!.center
        val rog = FakturaLogo.padRog
        val y = 2 * logo.y - rog.y - 25 * e.dp
        e.palcem(2 * logo.x - rog.x - 50 * e.dp, y)
        assertTrue(Opcje.wyspaZostaje)
        e.palcem(logo.x, y)
        assertTrue(e.az { rosnieNa == 2 })
        e.widzi(ProgramStan.teraz?.nazwa ?: tr("Pulpit (żaden program)", "Desktop (no program)"))
        assertEquals("czysto:2", Opcje.wyspaPoziom)
        e.stuknijAkcje(tr("Zwiń kartę", "Collapse card"))
        assertTrue(e.az { rosnieNa == 0 })
    }

    // Przy pisaniu bez „Pole pisania u góry” karta stoi pod padem jak bez pisania: strzałkę rozwija ciągnięcie w dół, nie w górę.
    @Test fun pisanieBezPolaUGoryKartaPodPadem() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putString("uklad", "rosnie").putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        val e = zalogowanaGlowna(agent)
        Sterowanie.pisanie = true
        e.czekaj()
        val logo = FakturaLogo.ramka!!.center
        val y = 2 * logo.y - FakturaLogo.padRog.y - 25 * e.dp
        e.gest(listOf(logo.x to y), listOf(logo.x to y - 60 * e.dp), ms = 300)
        e.czekaj(600)
        assertEquals(0, rosnieNa)
        e.gest(listOf(logo.x to y), listOf(logo.x to y + 60 * e.dp), ms = 300)
        assertTrue(e.az { rosnieNa == 2 })
    }
}
