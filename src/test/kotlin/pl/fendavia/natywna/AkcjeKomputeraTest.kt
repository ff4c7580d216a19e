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

/** Zadania 69, 72–74: akcje komputera jednym stuknięciem w przycisk nad padem. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AkcjeKomputeraTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Pilot kogoś, kto wybrał pełny widok przycisków i ułożył sobie te [sloty]. */
    private fun pilot(vararg sloty: String): Ekran {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("opcje", 0).edit().putString("uklad", "zwykly").putString("napisy", "tak")
            .putBoolean("v011uklad", true).putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        app.getSharedPreferences("uklad", 0).edit().putString("uklad", JSONObject()
            .put("mysz", JSONArray(sloty.map { JSONArray(it.split("+")) })).put("pisz", JSONArray())
            .put("wRzedzie", 4).toString()).commit()
        return zalogowanaGlowna(agent)
    }

    private fun wyslane(sciezka: String) = agent.wpisy.filter { it.sciezka == sciezka && it.metoda == "POST" }.map { JSONObject(it.cialo) }
    private fun klawisze() = wyslane("/api/input").filter { it.optString("t") == "keys" }.map { it.getJSONArray("keys").toString() }

    @Test fun zablokujBlokujeKomputer() { // 69
        val e = pilot("@zablokuj")
        e.stuknij("Zablokuj")
        assertTrue(e.az { wyslane("/api/komputer").isNotEmpty() })
        assertEquals("zablokuj", wyslane("/api/komputer").single().getString("akcja"))
    }

    @Test fun menedzerZadanOtwieraAGdyNaWierzchuZamyka() { // 72
        val e = pilot("@taskmgr")
        e.stuknij("Zadania")
        assertTrue(e.az { klawisze().contains("""["ctrl","shift","esc"]""") })
        e.czekaj(300)
        e.stuknij("Zadania")
        assertTrue(e.az { wyslane("/api/otworz/okno").isNotEmpty() })
        assertEquals("zamknij", wyslane("/api/otworz/okno").single().getString("akcja"))
        assertEquals(1, klawisze().count { it == """["ctrl","shift","esc"]""" })
    }

    @Test fun pokazPulpitWysylaWinD() { // 73
        val e = pilot("@pokazPulpit")
        e.stuknij("Pulpit")
        assertTrue(e.az { klawisze().contains("""["win","d"]""") })
    }

    @Test fun notatnikOtwieraSieNaKomputerze() { // 74
        val e = pilot("@notatnik")
        e.stuknij("Notatnik")
        assertTrue(e.az { wyslane("/api/open").isNotEmpty() })
        assertEquals("notepad", wyslane("/api/open").single().getString("what"))
    }
}
