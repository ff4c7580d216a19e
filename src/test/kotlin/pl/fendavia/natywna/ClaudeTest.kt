package pl.fendavia.natywna

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.schowkowy

/** Zadania 99–102: karta Claude — okna i limity, szybkie polecenia, na wierzch/restart/widżet, notatki. */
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
        val e = zalogowanaGlowna(agent)
        // To, co ustawia zakładka „Claude” i chip „Open Claude tab”.
        Sterowanie.ekran = "claude"
        e.czekaj(1000)
        return e
    }

    // Zadanie 99: okna (krok n z m, czas, powód czekania), baner „Claude czeka”, limity bez widżetu.
    @Test fun oknaKrokiILimity() {
        val e = naKarcieClaude()
        assertTrue(e.az { e.widac("Claude is waiting for you") })
        assertTrue(e.widac("step 2 of 3 · ~10 min"))
        assertTrue(e.widac("waiting: zgoda na rm"))
        assertTrue(e.widac("working: 1 · waiting for you: 1"))
        assertTrue(e.widac("Limits unavailable (the limits widget hasn't saved any data)."))
    }

    // Zadanie 101: Claude na wierzch, widżet limitów włączony z karty.
    @Test fun naWierzchIWidzet() {
        val e = naKarcieClaude()
        e.stuknij("Claude to front")
        assertTrue(e.az { Sterowanie.dymek == "Claude brought to front" })
        e.przewinDo("Limits widget: on / off")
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
}
