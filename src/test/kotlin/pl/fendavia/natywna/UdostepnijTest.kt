package pl.fendavia.natywna

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.schowkowy

/** Udostępnianie z innej aplikacji do komputera (Udostepnij, ACTION_SEND). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class UdostepnijTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /**
     * setClass points the intent at Udostepnij so Robolectric builds that activity with the test's
     * extras; the 500 ms wait comes before any screen text is read.
     */
    private fun udostepnij(i: Intent): Ekran {
        val e = Ekran(Robolectric.buildActivity(Udostepnij::class.java,
            i.setClass(RuntimeEnvironment.getApplication(), Udostepnij::class.java)).setup().get())
        e.czekaj(500)
        return e
    }

    // Link z przeglądarki → „Send” → schowek komputera, potem „Paste” → Ctrl+V.
    @Test fun tekstDoSchowkaKomputeraIWklej() {
        zalogowanaGlowna(agent)
        val e = udostepnij(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://example.org/artykul"))
        assertTrue(e.widac("Text (27 characters) → computer clipboard"))
        e.stuknij("Send")
        assertTrue(e.az { e.widac("On the computer's clipboard ✓") })
        assertEquals("https://example.org/artykul", agent.schowkowy.schowek)
        e.stuknij("Paste")
        assertTrue(e.az { e.widac("Pasted on the computer ✓") })
        assertTrue(agent.wpisy.any { it.sciezka == "/api/input" && it.cialo.contains("\"ctrl\",\"v\"") })
    }

    // Plik z innej appki → „Send” → skrzynka komputera; znak, którego nazwa pliku nie zniesie, staje się „_”.
    @Test fun plikDoSkrzynkiKomputera() {
        zalogowanaGlowna(agent)
        // %3A%20 decodes to a colon and a space; the expected name keeps the space and turns the
        // colon into '_'.
        val uri = Uri.parse("content://media/external/file/umowa%3A%20najmu.docx")
        // Registering a stream lets the content resolver open this uri; the bytes of "umowa" are
        // the file body.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, "umowa".byteInputStream())
        val e = udostepnij(Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri))
        assertTrue(e.widac("1 file → computer"))
        e.stuknij("Send")
        assertTrue(e.az { agent.schowkowy.skrzynka.size == 1 })
        assertEquals("umowa_ najmu.docx", agent.schowkowy.skrzynka.keys.first())
    }

    // Reguła 98: plik z własnego dostawcy appki jest pominięty, więc nie ma czego wysłać.
    @Test fun wlasnyPlikPominiety() {
        zalogowanaGlowna(agent)
        // The authority pl.fendavia.natywna.schowek is the app's own provider, so the file is
        // skipped and nothing is left to send.
        val e = udostepnij(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://pl.fendavia.natywna.schowek/schowek/a.png")))
        assertTrue(e.widac("Skipped: 1 (unsupported or over 20)."))
        assertTrue(e.widac("There's nothing here I can send."))
    }

    /** Tekst z samymi znakami CR jako końcami linii pokazuje prawdziwą liczbę linii. */
    @Test fun tekstZKoncamiCrLiczyLinie() {
        zalogowanaGlowna(agent)
        // Two lone CRs split a, b and c, so the expected count is 3 even with no LF.
        val e = udostepnij(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a\rb\rc"))
        assertTrue(e.teksty().toString(), e.widac("The text has 3 lines."))
    }
}
