/*
 * Runs the logged-in main screen against a stub computer agent and checks the requests the app
 * records there. The first test turns on the program bar, checks that "Full screen" sends f11, and
 * puts text into Notepad through Pilot so that closing asks about saving. It then checks that the
 * new dialog ignores an early tap and later sends the chosen button. The second test locks the
 * agent with a PIN and checks that a wrong PIN leaves it locked while the right one unlocks it.
 */
package pl.fendavia.natywna

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.zablokowany
import pl.fendavia.stubs.zablokuj

/** Pasek programu pod padem, okienko komputera na telefonie. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KomputerPodPademTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /**
     * Parses each recorded /api/input body as JSON, kept in the order the requests arrived, so
     * tests can compare its "keys" array as a string.
     */
    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }

    // Pasek programu (Ustawienia → Pad) pokazuje Notatnik; Zamknij przy niezapisanym tekście
    // daje okienko „Zapisz / Nie zapisuj / Anuluj” pod padem; „Nie zapisuj” idzie jako jego numer i przycisk 1.
    @Test fun paskekProgramuIOkienko() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putBoolean("pasekProgramu", true).commit()
        val e = zalogowanaGlowna(agent)
        assertTrue(e.az(8000) { e.widac("Notatnik") })
        e.stuknijAkcje("Full screen")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["f11"]""" } })
        // Tekst w Notatniku, więc zamknięcie pyta o zapis.
        Pilot.wyslij("/api/input", JSONObject().put("t", "text").put("text", "notatka"))
        e.stuknijAkcje("Close window")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/otworz/okno" && JSONObject(it.cialo).optString("akcja") == "zamknij" } })
        assertTrue(e.az(8000) { e.widac("Nie zapisuj") })
        // Świeże okienko przez 0,7 s nie przyjmuje stuknięć (przypadkowy palec).
        e.stuknij("Nie zapisuj")
        // At 100 ms the tap must not reach /api/okienko/klik; after 700 ms more the second tap
        // comes at about 800 ms, past the guard.
        e.czekaj(100)
        assertTrue(agent.wpisy.none { it.sciezka == "/api/okienko/klik" })
        e.czekaj(700)
        e.stuknij("Nie zapisuj")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/okienko/klik" } })
        val klik = agent.wpisy.first { it.sciezka == "/api/okienko/klik" }
        assertEquals(1, JSONObject(klik.cialo).getInt("ktory"))
        assertTrue(e.az(8000) { !e.widac("Notatnik") && !e.widac("Nie zapisuj") })
    }

    @Test fun pinWindows() {
        val e = zalogowanaGlowna(agent)
        agent.zablokuj("2468")
        assertTrue(e.az(8000) { e.widac("Windows PIN") })
        e.stuknij("Windows PIN")
        e.wpiszWOknie("1111")
        e.stuknijWOknie("Type", dokladnie = true)
        // A wrong PIN is still sent, as input marked "blokada" ending in enter; only the agent
        // decides, so it stays locked and the tile stays.
        assertTrue(e.az { wejscia().any { it.optBoolean("blokada") && it.optJSONArray("keys")?.optString(0) == "enter" } })
        assertTrue(agent.zablokowany)
        assertTrue(e.widac("Windows PIN"))
        e.stuknij("Windows PIN")
        e.wpiszWOknie("2468")
        e.stuknijWOknie("Type", dokladnie = true)
        assertTrue(e.az { e.widac("PIN entered") })
        // Checks that the agent unlocked, not just that the app reports success.
        assertEquals(false, agent.zablokowany)
        assertTrue(e.az(8000) { !e.widac("Windows PIN") })
    }
}
