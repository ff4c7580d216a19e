package pl.fendavia.natywna

import org.json.JSONObject
import org.junit.After
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.tekstPola

/** Pisanie do komputera w polu pisania (telefon poziomo), zaznaczanie, styl. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land")
class PisanieTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }

    /** Pilot, potem trzy palce na padzie: tryb pisania. */
    private fun piszacy(): Ekran {
        FakturaLogo.ramka = null // położenie logo pada z tej aktywności, nie z poprzedniej
        val e = zalogowanaGlowna(agent)
        e.az { FakturaLogo.ramka != null }
        repeat(2) {
            if (e.widac("On computer")) return e
            val (x, y) = FakturaLogo.ramka!!.center.let { it.x to it.y }
            e.gest(listOf(x - 60 to y, x to y, x + 60 to y))
            e.az(2000) { e.widac("On computer") }
        }
        assertTrue("${Sterowanie.pisanie} ${e.teksty()}", e.widac("On computer"))
        return e
    }

    // Tekst z pola idzie jedną edycją, pole komputera go ma, lustro trzyma pole telefonu w zgodzie.
    @Test fun piszeDoKomputera() {
        val e = piszacy()
        e.stuknij("Clear")
        e.wpisz("Type", "Ala ma kota")
        assertTrue(e.az { agent.tekstPola == "Ala ma kota" })
        assertEquals("""[{"tekst":"Ala ma kota"}]""", wejscia().first { it.optString("t") == "edycja" }.getJSONArray("kroki").toString())
        // Lustro: pole telefonu trzyma to, co podaje pole komputera.
        assertTrue(e.az { agent.wpisy.any { it.sciezka.startsWith("/api/tekst-pola?czekaj=1&mam=") } })
        assertTrue(e.az { Pole.wartosc.text == "Ala ma kota" })
    }

    @Test fun klawiszeEdycji() {
        val e = piszacy()
        e.stuknij("Clear")
        e.wpisz("Type", "abcdef")
        assertTrue(e.az { agent.tekstPola == "abcdef" })
        if (!e.widac("Start")) e.stuknij("Keys")
        e.stuknij("Start")
        e.przytrzymaj("Delete", 1500)
        assertTrue(e.az { agent.tekstPola.length <= 3 })
        assertTrue(wejscia().count { it.optJSONArray("keys")?.optString(0) == "delete" } >= 3)
        e.stuknij("Enter")
        assertTrue(e.az { agent.tekstPola.endsWith("\n") })
    }

    // Dwa stuknięcia w „Ala” zaznaczają wyraz (na komputerze też, klawiszami); dymek kursora nad padem:
    // „…” przy jego „Paste” rozwija resztę akcji, „Copy” kładzie wyraz w schowku telefonu.
    @Test fun zaznaczenieIDymek() {
        val e = piszacy()
        e.stuknij("Clear")
        e.wpisz("Type", "Ala ma kota")
        assertTrue(e.az { agent.tekstPola == "Ala ma kota" && ZaznPola.uklad() != null })
        val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)!!
        cm.setPrimaryClip(android.content.ClipData.newPlainText("t", "Kot"))
        val p = ZaznPola.uklad()!!.getBoundingBox(1).center + ZaznPola.korzen
        repeat(2) { e.dotknij(MotionEvent.ACTION_DOWN, p.x, p.y); e.czekaj(40); e.dotknij(MotionEvent.ACTION_UP, p.x, p.y); e.czekaj(60) }
        assertTrue(e.az { Pole.wartosc.selection == androidx.compose.ui.text.TextRange(0, 3) })
        // Pastylka dymka to drugie „Paste” (pierwsze ma wiersz pisania); „…” 16 + 26 dp za jej napisem.
        assertTrue(e.teksty().toString(), e.az { e.ramki("Paste").size == 2 })
        val r = e.ramki("Paste").last()
        e.palcem(r.right + 42 * e.dp, r.center.y)
        e.stuk("Copy")
        assertTrue(e.az { cm.primaryClip?.getItemAt(0)?.text?.toString() == "Ala" })
    }

    // Pasek edycji w rogu pada: B pogrubia dalsze pisanie (Ctrl+B na komputerze) i bez pinezki
    // się zwija; przypięty zostaje otwarty, a pinezka trafia do opcji.
    @Test fun pasekEdycji() {
        val e = piszacy()
        e.stuknij("Clear")
        val rog = FakturaLogo.padRog
        e.palcem(rog.x + 22 * e.dp, rog.y + 22 * e.dp)
        assertTrue(e.teksty().toString(), e.az { e.widac("B") && e.widac("U") })
        e.stuk("B")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["ctrl","b"]""" } })
        assertEquals(StylPola.B, StylPola.aktywne)
        assertTrue(e.az { !EdycjaPola.otwarte })
        e.palcem(rog.x + 22 * e.dp, rog.y + 22 * e.dp)
        assertTrue(e.az { e.widac("U") })
        val (ux, uy) = e.srodek("U", dokladnie = true)
        e.palcem(ux + 36 * e.dp, uy)
        assertTrue(e.az { Opcje.edycjaPin })
        e.stuk("I")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["ctrl","i"]""" } })
        assertTrue(EdycjaPola.otwarte)
        assertTrue(org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).getBoolean("edycjaPin", false))
    }
}
