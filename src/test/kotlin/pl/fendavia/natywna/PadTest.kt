package pl.fendavia.natywna

import android.view.KeyEvent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Gładzik pilota, pas przewijania, przyciski myszy, krawędzie, klawisze głośności. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PadTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }
    private fun ramki(t: String) = agent.wpisy.filter { it.metoda == "WS" && it.sciezka == "/api/ws" && it.cialo.contains("\"t\":\"$t\"") }
    private fun prefs() = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
    private fun srodekPada(): Pair<Float, Float> = FakturaLogo.ramka!!.center.let { it.x to it.y }

    // Stuknięcie = klik, dwa palce = prawy klik, przytrzymanie i ruch = down … up, ruch palca = kursor.
    @Test fun gladzikKlikaIPrzesuwa() {
        val e = zalogowanaGlowna(agent)
        val (x, y) = srodekPada()
        e.gest(listOf(x to y))
        assertTrue(e.az { wejscia().any { it.optString("t") == "click" } })
        assertEquals(false, Sterowanie.pisanie) // kursor na pulpicie, nie w polu: pisanie się nie włącza
        e.czekaj(600) // nie podwójne stuknięcie
        e.gest(listOf(x - 60 to y, x + 60 to y))
        assertTrue(e.az { wejscia().any { it.optString("t") == "rclick" } })
        e.czekaj(600)
        e.gest(listOf(x to y), listOf(x + 150 to y + 100), ms = 300)
        assertTrue(e.az { ramki("move").isNotEmpty() })
        e.czekaj(600)
        // Chwyt: przytrzymanie 0,7 s trzyma przycisk myszy, ruch przeciąga, stuknięcie puszcza.
        e.gest(listOf(x to y), listOf(x + 100 to y), ms = 200, przed = 900)
        assertTrue(e.az { wejscia().any { it.optString("t") == "down" } })
        e.gest(listOf(x to y))
        assertTrue(e.az { wejscia().any { it.optString("t") == "up" } })
        val t = wejscia().map { it.optString("t") }
        assertTrue(t.toString(), t.indexOf("down") in 0 until t.indexOf("up"))
    }

    // Dwa palce w pionie przewijają.
    @Test fun dwaPalcePrzewijaja() {
        val e = zalogowanaGlowna(agent)
        val (x, y) = srodekPada()
        e.gest(listOf(x - 60 to y - 60, x + 60 to y - 60), listOf(x - 60 to y + 100, x + 60 to y + 100), ms = 300)
        assertTrue(e.az { ramki("scroll").isNotEmpty() })
        assertTrue(ramki("move").isEmpty())
    }

    // Palec na pasie przy prawym brzegu przewija, kursor stoi.
    @Test fun pasPrzewija() {
        val e = zalogowanaGlowna(agent)
        val (_, y) = srodekPada()
        val x = e.akt.window.decorView.width - 30f
        e.gest(listOf(x to y - 80), listOf(x to y + 80), ms = 300)
        assertTrue(e.az { ramki("scroll").isNotEmpty() })
        assertTrue(ramki("move").isEmpty())
    }

    // Przyciski myszy u dołu pada (Ustawienia → Pad): trzymany lewy = hold ["lmb"], puszczony = hold [].
    @Test fun przyciskMyszyTrzyma() {
        prefs().putBoolean("przyciskiMyszy", true).commit()
        val e = zalogowanaGlowna(agent)
        e.przytrzymaj("Left", 700)
        assertTrue(e.az { wejscia().any { it.optString("t") == "hold" && it.optJSONArray("keys")?.optString(0) == "lmb" } })
        val trzyma = wejscia().count { it.optString("t") == "hold" && it.optJSONArray("keys")?.length() == 1 }
        assertTrue("co 150 ms: $trzyma", trzyma >= 3)
        assertTrue(e.az { wejscia().last { it.optString("t") == "hold" }.optJSONArray("keys")?.length() == 0 })
    }

    // Przeciągnięcie od lewej krawędzi (Ustawienia) włącza pisanie, drugie wyłącza; za krótkie nic.
    @Test fun krawedzPrzelaczaPisanie() {
        prefs().putBoolean("krawedz", true).putBoolean("krawedzieWyl1130", true).commit()
        val e = zalogowanaGlowna(agent)
        val (_, y) = srodekPada()
        e.gest(listOf(3f to y), listOf(40f to y), ms = 200)
        assertEquals(false, Sterowanie.pisanie)
        e.gest(listOf(3f to y), listOf(200f to y), ms = 200)
        assertTrue(e.az { Sterowanie.pisanie })
        val y2 = srodekPada().second
        e.gest(listOf(3f to y2), listOf(200f to y2), ms = 200)
        assertTrue(e.az { !Sterowanie.pisanie })
    }

    // Klik w polu tekstowym komputera (tu: w Notatniku) sam włącza pisanie.
    @Test fun klikWPoluWlaczaPisanie() {
        val e = zalogowanaGlowna(agent)
        val (x, y) = srodekPada()
        e.gest(listOf(x - 100 to y - 50), listOf(x + 100 to y + 50), ms = 300)
        e.czekaj(600)
        e.gest(listOf(x to y))
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/tekst-pola/klik" } })
        assertTrue(e.az { Sterowanie.pisanie })
    }

    // Vol− dwa razy → dwa klawisze voldown na komputerze.
    @Test fun klawiszeGlosnosci() {
        val e = zalogowanaGlowna(agent)
        e.klawisz(KeyEvent.KEYCODE_VOLUME_DOWN)
        e.klawisz(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertTrue(e.az { wejscia().count { it.optJSONArray("keys")?.optString(0) == "voldown" } == 2 })
    }
}
