/*
 * Runs the phone app under Robolectric against a local AgentKomputera stub and checks which
 * requests each one-tap computer action sends. Each test saves a button layout through pilot, logs
 * in with zalogowanaGlowna, taps a button by its label, then polls the stub's recorded entries
 * with az until the expected POST shows up. The helpers wyslane and klawisze parse the recorded
 * POST bodies as JSON, so assertions read fields such as akcja, what or keys. Some tests wait a
 * fixed time and check that nothing was sent, to prove that a first tap or a short press only asks
 * for confirmation or toggles.
 */
package pl.fendavia.natywna

import org.json.JSONArray
import org.json.JSONObject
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
import pl.fendavia.stubs.tekstPola

/** Akcje komputera jednym stuknięciem w przycisk nad padem. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AkcjeKomputeraTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own agent with an empty
     * record and stops it afterwards.
     */
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Pilot kogoś, kto wybrał pełny widok przycisków i ułożył sobie te [sloty]. */
    private fun pilot(vararg sloty: String): Ekran {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the options are stored before the activity reads them at
        // start.
        app.getSharedPreferences("opcje", 0).edit().putString("uklad", "zwykly").putString("napisy", "tak")
            .putBoolean("v011uklad", true).putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        // Each slot is split on "+" into a JSON array: "ctrl+shift+left" becomes
        // ["ctrl","shift","left"] and "@zablokuj" a one-element array; the slots go under "mysz",
        // with an empty "pisz" list and four buttons per row.
        app.getSharedPreferences("uklad", 0).edit().putString("uklad", JSONObject()
            .put("mysz", JSONArray(sloty.map { JSONArray(it.split("+")) })).put("pisz", JSONArray())
            .put("wRzedzie", 4).toString()).commit()
        return zalogowanaGlowna(agent)
    }

    /**
     * Only POST entries on exactly this path count; every body is parsed as JSON, so a non-JSON
     * body would throw here.
     */
    private fun wyslane(sciezka: String) = agent.wpisy.filter { it.sciezka == sciezka && it.metoda == "POST" }.map { JSONObject(it.cialo) }
    /**
     * Key lists are compared as their JSON text, for example ["ctrl","shift","esc"], so order and
     * quoting both matter.
     */
    private fun klawisze() = wyslane("/api/input").filter { it.optString("t") == "keys" }.map { it.getJSONArray("keys").toString() }

    @Test fun zablokujBlokujeKomputer() {
        val e = pilot("@zablokuj")
        e.stuknij("Zablokuj")
        assertTrue(e.az { wyslane("/api/komputer").isNotEmpty() })
        assertEquals("zablokuj", wyslane("/api/komputer").single().getString("akcja"))
    }

    @Test fun menedzerZadanOtwieraAGdyNaWierzchuZamyka() {
        val e = pilot("@taskmgr")
        e.stuknij("Zadania")
        assertTrue(e.az { klawisze().contains("""["ctrl","shift","esc"]""") })
        // Lets the first action settle before the second tap, so the second tap sees Task Manager
        // on top.
        e.czekaj(300)
        e.stuknij("Zadania")
        assertTrue(e.az { wyslane("/api/otworz/okno").isNotEmpty() })
        assertEquals("zamknij", wyslane("/api/otworz/okno").single().getString("akcja"))
        // A count of exactly 1 proves the second tap closed the window instead of sending the
        // shortcut again.
        assertEquals(1, klawisze().count { it == """["ctrl","shift","esc"]""" })
    }

    @Test fun pokazPulpitWysylaWinD() {
        val e = pilot("@pokazPulpit")
        e.stuknij("Pulpit")
        assertTrue(e.az { klawisze().contains("""["win","d"]""") })
    }

    @Test fun notatnikOtwieraSieNaKomputerze() {
        val e = pilot("@notatnik")
        e.stuknij("Notatnik")
        assertTrue(e.az { wyslane("/api/open").isNotEmpty() })
        assertEquals("notepad", wyslane("/api/open").single().getString("what"))
    }

    @Test fun naTelefonKopiujeZaznaczenie() { // w Notatniku wklejone „cześć z komputera”, zaznaczony ostatni wyraz
        val e = pilot("@doKomp", "ctrl+shift+left", "@kopiuj")
        e.stuknij("Na komp.")
        e.wpiszWOknie("cześć z komputera")
        e.stuknijWOknie("Send")
        assertTrue(e.az { agent.tekstPola == "cześć z komputera" })
        // This selects the last word on the computer, so the following copy should put only
        // "komputera" on the phone clipboard.
        e.stuknij("Ctrl+Shift+←")
        e.stuknij("Na tel.")
        assertTrue(e.az { klawisze().contains("""["ctrl","c"]""") })
        val cm = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)!!
        assertTrue(e.az { cm.primaryClip?.getItemAt(0)?.text?.toString() == "komputera" })
    }

    @Test fun naKomputerWkleja() {
        val e = pilot("@doKomp")
        e.stuknij("Na komp.")
        e.wpiszWOknie("Zażółć")
        e.stuknijWOknie("Send")
        assertTrue(e.az { klawisze().contains("""["ctrl","v"]""") })
        // single() also asserts that exactly one clipboard POST carried the typed text before the
        // ctrl+v paste.
        assertEquals("Zażółć", wyslane("/api/clipboard").single().getString("text"))
        assertTrue(e.az { agent.tekstPola == "Zażółć" })
    }

    @Test fun uspijPoPotwierdzeniu() {
        val e = pilot("@uspij")
        e.stuknij("Uśpij")
        e.czekaj(300)
        // The first tap only opens a confirmation; nothing goes out until the dialog's Sleep
        // button is tapped.
        assertTrue(wyslane("/api/komputer").isEmpty())
        e.stuknijWOknie("💤 Sleep")
        assertTrue(e.az { wyslane("/api/komputer").isNotEmpty() })
        assertEquals("uspij", wyslane("/api/komputer").single().getString("akcja"))
    }

    @Test fun trybSnuWlaczaOdliczanie() {
        val e = pilot("@sen")
        e.stuknij("Tryb snu")
        // dokladnie = true matches only a node whose text equals "Turn on", not a longer label
        // that contains it.
        e.stuknijWOknie("Turn on", dokladnie = true)
        assertTrue(e.az { wyslane("/api/sen").isNotEmpty() })
        val j = wyslane("/api/sen").single()
        assertEquals("start", j.getString("akcja"))
        assertEquals("uspij", j.getString("koniec"))
        assertTrue(e.az { e.widacWOknie("Extend") })
    }

    @Test fun zabawyNaKomputerze() {
        val e = pilot("@gandalf", "@hamster", "@bober")
        e.stuknij("Gandalf")
        assertTrue(e.az { e.widac("Gandalfs: 1!") })
        e.stuknij("Chomik")
        assertTrue(e.az { e.widac("Hamster on") })
        e.stuknij("Bóbr")
        assertTrue(e.az { wyslane("/api/sound").isNotEmpty() })
        assertEquals("bober", wyslane("/api/sound").single().getString("name"))
    }

    @Test fun lupaWylaczonaZerujeZoom() {
        val e = pilot("@lupa")
        e.stuknij("Lupa")
        assertTrue(e.az { !Opcje.lupa })
        // The default of -1 keeps a zoom body without dy from passing as 0.
        assertTrue(e.az { wyslane("/api/input").any { it.optString("t") == "zoom" && it.optInt("dy", -1) == 0 } })
        e.stuknij("Lupa")
        assertTrue(e.az { Opcje.lupa })
        e.czekaj(300)
        // Turning the magnifier back on sends no zoom request, so after the wait the count is
        // still the single reset from turning it off.
        assertEquals(1, wyslane("/api/input").count { it.optString("t") == "zoom" })
    }

    @Test fun wyjscieDzwiekuNaSluchawki() {
        val e = pilot("@wyjscie")
        e.stuknij("Głośniki")
        assertTrue(e.az { e.widacWOknie("Słuchawki") })
        e.stuknijWOknie("Słuchawki")
        assertTrue(e.az { wyslane("/api/dzwiek").isNotEmpty() })
        assertEquals("sluchawki", wyslane("/api/dzwiek").single().getString("id"))
    }

    @Test fun zasobyNaZywo() {
        val e = pilot("@zasoby")
        e.stuknij("Zasoby")
        assertTrue(e.az { e.widacWOknie("Processor") && e.widacWOknie("Memory") })
        assertTrue(agent.wpisy.any { it.sciezka == "/api/zasoby" })
    }

    @Test fun stopPrzytrzymanyZamykaWszystko() {
        val e = pilot("@stop")
        e.stuknij("Stop")
        e.czekaj(300)
        assertTrue(wyslane("/api/stop").isEmpty())
        // A short tap sent nothing; only a hold of 1900 ms sends the stop, and the test expects
        // mode "twardy".
        e.przytrzymaj("Stop", 1900)
        assertTrue(e.az { wyslane("/api/stop").isNotEmpty() })
        assertEquals("twardy", wyslane("/api/stop").single().getString("tryb"))
    }
}
