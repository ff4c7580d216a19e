package pl.fendavia.natywna

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.schowkowy

/** Karta Claude (z paska zakładek) — okna i limity, szybkie polecenia, na wierzch/restart/widżet, notatki. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ClaudeTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun krok(t: String, s: String) = JSONObject().put("content", t).put("status", s)

    /** Na komputerze pracują dwa okna Claude'a; użytkownik otwiera zakładkę „Claude”. */
    private fun naKarcieClaude(): Ekran {
        synchronized(agent) {
            agent.schowkowy.sesjeClaude = JSONArray()
                .put(JSONObject().put("nazwa", "sklep").put("status", "pracuje").put("wiek_s", 5)
                    .put("plan", JSONArray().put(krok("Model", "completed")).put(krok("Widok", "in_progress")).put(krok("Testy", "pending")))
                    .put("procent", 40).put("zostalo_s", 600))
                .put(JSONObject().put("nazwa", "blog").put("status", "czeka").put("czeka", "zgoda na rm"))
        }
        // Pilot z paskiem zakładek na dole; użytkownik stuka zakładkę „Claude”.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putBoolean("wyspaDolna", true).commit()
        // Dymek z poprzedniej próby (obiekty żyją w JVM) leżałby nad przyciskami na dole karty.
        Opcje.wyspaDolna = true; Sterowanie.ekran = "pilot"; Sterowanie.dymek = ""
        val e = zalogowanaGlowna(agent)
        e.stuknijOstatni("Claude")
        assertTrue(e.az { Sterowanie.ekran == "claude" })
        e.czekaj(1000)
        return e
    }

    // Okna (krok n z m, czas, powód czekania), baner „Claude czeka”, limity bez widżetu.
    @Test fun oknaKrokiILimity() {
        val e = naKarcieClaude()
        assertTrue(e.az { e.widac("Claude is waiting for you") })
        assertTrue(e.widac("step 2 of 3 · ~10 min"))
        assertTrue(e.widac("waiting: zgoda na rm"))
        assertTrue(e.widac("working: 1 · waiting for you: 1"))
        assertTrue(e.widac("Limits unavailable (the limits widget hasn't saved any data)."))
    }

    // Claude na wierzch, widżet limitów włączony z karty.
    @Test fun naWierzchIWidzet() {
        val e = naKarcieClaude()
        e.stuknij("Claude to front")
        assertTrue(e.az { Sterowanie.dymek == "Claude brought to front" })
        e.doWidoku("Limits widget: on / off")
        e.stuknij("Limits widget: on / off")
        assertTrue(e.az { Sterowanie.dymek == "Limits widget started" })
        assertTrue(agent.schowkowy.widzet)
    }

    // Reguła 101: bez okien Claude'a komputer odpowiada 404 — „na wierzch” zgłasza błąd.
    @Test fun naWierzchBezClaude() {
        val e = naKarcieClaude()
        synchronized(agent) { agent.schowkowy.sesjeClaude = JSONArray() }
        e.stuknij("Claude to front")
        assertTrue(e.az { Sterowanie.dymek == "Couldn't do that" && Sterowanie.dymekZly })
    }

    /** Wysoki ekran (h1400dp) dla prób niżej: cała karta mieści się bez przewijania. Przewija kartę (akcja przewinięcia kolumny, jak palcem) w dół, aż tekst [t] stanie w oknie nad paskiem zakładek. */
    private fun Ekran.doWidoku(t: String) {
        repeat(12) {
            val n = wezlyOkien().first { w -> w.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text.contains(t) } == true }
            var kolumna = n.parent
            while (kolumna != null && !kolumna.config.contains(SemanticsProperties.VerticalScrollAxisRange)) kolumna = kolumna.parent
            val r = n.boundsInWindow
            if (kolumna == null || (r.height > 0f && r.bottom <= kolumna.boundsInWindow.bottom)) return
            kolumna.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 200f * dp)
            czekaj()
        }
    }

    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }

    // „Commit + PR + Merge” — pierwsze stuknięcie tylko pyta, drugie wpisuje polecenie i dwa Entery.
    @Test @Config(qualifiers = "w411dp-h1400dp") fun poleceniePoDwochStuknieciach() {
        val e = naKarcieClaude()
        e.doWidoku("Commit + PR + Merge")
        e.stuknij("Commit + PR + Merge")
        e.czekaj(800)
        assertTrue(wejscia().isEmpty())
        e.stuknij("Sure?")
        assertTrue(e.az { e.widac("Sent ✓") })
        val w = wejscia()
        assertEquals("/commit-pr-merge", w[0].getString("text"))
        assertEquals(listOf("[\"enter\"]", "[\"enter\"]"), w.drop(1).map { it.getJSONArray("keys").toString() })
    }

    // Restart Claude'a po dwóch stuknięciach; drugi zaraz po nim komputer odrzuca (429).
    @Test @Config(qualifiers = "w411dp-h1400dp") fun restartClaude() {
        val e = naKarcieClaude()
        e.doWidoku("Restart Claude")
        e.stuknij("Restart Claude"); e.stuknij("Sure?")
        assertTrue(e.az { Sterowanie.dymek == "Restarting Claude (about 4 s)" })
        assertTrue(agent.schowkowy.restartMs > 0)
        // Dymek znika po 2,2 s; dopiero wtedy przycisk pod nim znów da się stuknąć.
        assertTrue(e.az { Sterowanie.dymek.isEmpty() })
        e.stuknij("Restart Claude"); e.stuknij("Sure?")
        assertTrue(e.az { Sterowanie.dymek == "Too fast, wait half a minute" && Sterowanie.dymekZly })
    }

    // Notatki researchera — lista, czytnik z nagłówkiem bez „#”, kopia do schowka telefonu.
    @Test @Config(qualifiers = "w411dp-h1400dp") fun notatkiResearchera() {
        synchronized(agent) { agent.schowkowy.notatki["kolejka.md"] = "# Kolejka zadań\n\n**Pilne**: testy schowka" }
        val e = naKarcieClaude()
        e.doWidoku("Researcher's notes")
        e.stuknij("Show")
        assertTrue(e.az { e.widac("Kolejka zadań") })
        e.doWidoku("Kolejka zadań")
        e.stuknij("Kolejka zadań")
        assertTrue(e.az { e.tekstyOkien().contains("Pilne: testy schowka") })
        e.stuknijPalcemWOknie("Copy")
        assertEquals("# Kolejka zadań\n\n**Pilne**: testy schowka", Sterowanie.zTelefonu())
        e.stuknijPalcemWOknie("Close")
        assertTrue(e.az { ClaudeStan.czytana == null })
    }
}
