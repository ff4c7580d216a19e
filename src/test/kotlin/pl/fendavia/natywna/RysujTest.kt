package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Rysowanie na ekranie komputera i rysunki zapisane w telefonie. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RysujTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun ramki() = agent.wpisy.filter { it.metoda == "WS" && it.sciezka == "/api/rysuj/ws" }.map { it.cialo }
    private fun otwarcia() = agent.wpisy.filter { it.sciezka == "/api/open" }.map { it.cialo }

    /** Kreska palcem przez środek kartki (kartka zajmuje prawie cały ekran w pionie). */
    private fun kreska(e: Ekran) {
        val v = e.akt.window.decorView
        e.gest(listOf(v.width * 0.3f to v.height * 0.35f), listOf(v.width * 0.7f to v.height * 0.5f), ms = 200)
    }

    // Kreska na kartce idzie ramkami do okna rysowania komputera; x zamyka to okno.
    @Test fun rysujNaKomputerze() {
        val e = pilot(agent)
        przycisk(e, "@rysuj")
        assertTrue(e.az { otwarcia().any { it.contains("\"rysuj\"") } && ramki().isNotEmpty() })
        kreska(e)
        assertTrue(e.az { ramki().any { it.startsWith("{\"s\":[") } })
        assertTrue(e.az { ramki().any { it.startsWith("{\"p\":[") } })
        // x: przycisk z samą ikoną w prawym górnym rogu kartki (najwyżej położony klikalny).
        stuknijWezel(e, klikalne(e).filter { it.boundsInWindow.width > 0 }.minBy { it.boundsInWindow.top })
        assertTrue(e.az { otwarcia().any { it.contains("rysujKoniec") } })
        assertEquals("", Sterowanie.narzedzie)
    }

    /** Panel grubości pokazuje podgląd; ostatni kolor palety to gumka rysunku (Rysunek.GUMKA) i taki idzie w kresce. */
    @Test fun gruboscIPaletaRysunku() {
        val e = pilot(agent)
        przycisk(e, "@rysuj")
        assertTrue(e.az { ramki().isNotEmpty() })
        fun pasek() = klikalne(e).let { k -> k.filter { it.boundsInWindow.bottom == k.maxOf { n -> n.boundsInWindow.bottom } }.sortedBy { it.boundsInWindow.left } }
        stuknijWezel(e, pasek()[3])
        assertTrue(e.widac("${Opcje.rysKrycie}%"))
        stuknijWezel(e, pasek()[2])
        stuknijWezel(e, klikalne(e).filter { kotlin.math.abs(it.boundsInWindow.width - 34 * e.dp) < 1f }.maxBy { it.boundsInWindow.left })
        assertEquals(pl.fendavia.lacze.Rysunek.GUMKA, Opcje.rysKolor)
        kreska(e)
        assertTrue(e.az { ramki().any { it.startsWith("{\"s\":[") && it.endsWith(",${pl.fendavia.lacze.Rysunek.GUMKA}]}") } })
    }

    /** Systemowe „wstecz” na rysowaniu zamyka okno rysowania komputera i samo narzędzie. */
    @Test fun wsteczZamykaRysowanie() {
        val e = pilot(agent)
        przycisk(e, "@rysuj")
        assertTrue(e.az { Sterowanie.narzedzie == "rysuj" && ramki().isNotEmpty() })
        e.akt.onBackPressedDispatcher.onBackPressed()
        assertTrue(e.az { otwarcia().any { it.contains("rysujKoniec") } })
        assertEquals("", Sterowanie.narzedzie)
    }

    // Rysunek zapisany w telefonie, otwarty z siatki „Open”, potem usunięty dwoma stuknięciami w kosz.
    @Test fun zapisaneRysunki() {
        val e = pilot(agent)
        przycisk(e, "@rysuj")
        assertTrue(e.az { ramki().isNotEmpty() })
        kreska(e)
        // „…”: ostatni przycisk paska pod kartką (z samą ikoną).
        fun wiecej() = stuknijWezel(e, klikalne(e).maxBy { it.boundsInWindow.bottom * 10_000 + it.boundsInWindow.right })
        wiecej()
        e.stuknij("Save")
        val katalog = java.io.File(e.akt.filesDir, "rysunki")
        assertTrue(e.az { katalog.listFiles()?.size == 1 })
        wiecej()
        e.stuknij("Clear")
        wiecej()
        e.stuknij("Open")
        assertTrue(e.az { e.widac("Saved drawings") })
        val data = Regex("""\d+\.\d\d \d\d:\d\d""")
        fun kafel() = klikalne(e).first { n ->
            n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }.orEmpty().any { data.matches(it.text) }
        }
        stuknijWezel(e, kafel())
        assertTrue(Sterowanie.dymek, e.az { Sterowanie.dymek.startsWith("Opened") })
        assertTrue(!RysujStan.stojaca.pusta)
        wiecej()
        e.stuknij("Open")
        fun kosz() = kafel().let { k -> klikalne(e).first { it.boundsInWindow.width < 40 * e.dp && k.boundsInWindow.contains(it.boundsInWindow.center) } }
        val kosz = kosz().boundsInWindow.center
        e.palcem(kosz.x, kosz.y)
        assertTrue(e.widac("Delete?"))
        e.palcem(kosz.x, kosz.y)
        assertTrue(e.az { katalog.listFiles()?.isEmpty() == true && e.widac("Nothing here yet") })
    }
}
