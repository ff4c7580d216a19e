package pl.fendavia.natywna

import org.json.JSONObject
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Przyciski nad padem (układ „zwykły”, wybrany w ustawieniach). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrzyciskiTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }

    private fun zPrzyciskami(): Ekran {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putString("uklad", "zwykly").putBoolean("v016wyspa", true).putBoolean("v_rosnie", true).commit()
        return zalogowanaGlowna(agent)
    }

    // Alt+Tab → keys ["alt","tab"].
    @Test fun przyciskWysylaSkrot() {
        val e = zPrzyciskami()
        e.stuknij("Alt+Tab")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["alt","tab"]""" } })
    }

    // Suwak głośności: przeciągnięcie ustawia głośność komputera.
    @Test fun suwakGlosnosci() {
        val e = zPrzyciskami()
        val (x, y) = e.srodek("Głośność")
        e.gest(listOf(x to y), listOf(x - 200 to y), ms = 400)
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/volume" } })
        val v = agent.wpisy.filter { it.sciezka == "/api/volume" }.map { JSONObject(it.cialo).getInt("value") }
        assertTrue(v.toString(), v.first() < 50 && v.zipWithNext().all { (a, b) -> b <= a })
    }

    // „Dodaj” → okno wyboru → akcja z „Nowości” trafia do układu (prefs „uklad”).
    @Test fun dodajPrzyciskZOknaWyboru() {
        val e = zPrzyciskami()
        e.stuknij("Add")
        assertTrue(e.az { e.tekstyOkna().any { it.contains("Add button") } })
        e.stuknijPalcemWOknie("Rzutnik")
        val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0)
        assertTrue(e.az { prefs.getString("uklad", "").orEmpty().contains("@rzutnik") })
    }

    /** Szukanie „rzut” w oknie wyboru pokazuje Rzutnik z dwóch grup naraz (bez błędu listy). */
    @Test @Config(qualifiers = "w411dp-h891dp") fun szukanieWOknieWyboru() {
        val e = zPrzyciskami()
        e.stuknij("Add")
        assertTrue(e.az { e.tekstyOkna().any { it.contains("Add button") } })
        e.stuknijWOknie("Search")
        // Klawisze Bobra w oknie zlewają się w jeden węzeł: litery idą tą samą drogą co stuknięcie klawisza.
        for (k in "rzut") KlawBober.akcja("c:$k")
        e.czekaj()
        assertTrue(e.tekstyOkna().toString(), e.az { e.tekstyOkna().count { it == "Rzutnik" } >= 2 })
    }

    // Gotowe makro „Cofnij×5” z układu: pięć Ctrl+Z po kolei; drugie stuknięcie w trakcie
    // dostaje odmowę i nic nie dokłada.
    @Test fun makroCofnijPiec() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0).edit()
            .putString("uklad", """{"mysz":[["@makro","cofnij5"]],"pisz":[],"wRzedzie":4}""").commit()
        val e = zPrzyciskami()
        val (x, y) = e.srodek("Cofnij×5")
        repeat(2) { e.dotknij(MotionEvent.ACTION_DOWN, x, y); e.czekaj(40); e.dotknij(MotionEvent.ACTION_UP, x, y); e.czekaj(60) }
        assertTrue(e.teksty().toString(), e.az(1000) { e.widac("The previous macro is still running") })
        assertTrue(e.az { MakroBieg.trwa.isEmpty() })
        e.czekaj(500)
        assertEquals(List(5) { """["ctrl","z"]""" }, wejscia().mapNotNull { it.optJSONArray("keys")?.toString() })
    }

    // Scena „Praca” z przycisku: głośność od razu, potem programy z listy komputera po kolei;
    // program spoza listy jest pominięty.
    @Test fun scenaZPrzycisku() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSharedPreferences("otworz", 0).edit().putString("sceny",
            """[{"id":"sprac","n":"Praca","p":["notatnik","kalkulator","gimp"],"s":{"vol":30}}]""").commit()
        app.getSharedPreferences("uklad", 0).edit()
            .putString("uklad", """{"mysz":[["@otworz"],["@scena","sprac"]],"pisz":[],"wRzedzie":4}""").commit()
        val e = zPrzyciskami()
        // Lista programów komputera przychodzi z ekranu „Otwórz”.
        e.stuknij("Otwórz")
        assertTrue(e.az { OtworzStan.pozycje.isNotEmpty() })
        e.stuk("Close")
        assertTrue(e.az { Sterowanie.narzedzie == "" })
        e.stuknij("Praca")
        assertTrue(e.teksty().toString(), e.az { e.widac("Scene: Praca (1 skipped)") })
        assertTrue(e.az { agent.wpisy.count { it.sciezka == "/api/otworz" && it.metoda == "POST" } == 2 })
        val otwarte = agent.wpisy.filter { it.sciezka == "/api/otworz" && it.metoda == "POST" }.map { JSONObject(it.cialo).getString("id") }
        assertEquals(listOf("notatnik", "kalkulator"), otwarte)
        assertEquals(30, JSONObject(agent.wpisy.first { it.sciezka == "/api/volume" }.cialo).getInt("value"))
        e.czekaj(1000) // odpowiedzi suwaka i otwarć wracają przed końcem próby (stan appki żyje dalej)
    }

    // Kłódka z paska narzędzi pada nie daje podnieść przycisku (przytrzymanie to wtedy zwykłe
    // stuknięcie); po otwarciu przytrzymany „Kopiuj” upuszczony na „Delete” znika z zapisanego układu.
    @Test fun przestawianieIKlodka() {
        val e = zPrzyciskami()
        val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0)
        // Kłódka: środkowy przycisk paska narzędzi w prawym górnym rogu pada (pad ma szerokość siatki).
        val prawy = e.ramki("Add").first().right
        val klodka = prawy - 81 * e.dp to FakturaLogo.padRog.y + 32 * e.dp
        e.palcem(klodka.first, klodka.second)
        assertTrue(e.az { Opcje.klodka })
        val (x, y) = e.srodek("Kopiuj")
        e.dotknij(MotionEvent.ACTION_DOWN, x, y); e.czekaj(600)
        assertFalse(e.widac("Delete"))
        e.dotknij(MotionEvent.ACTION_UP, x, y); e.czekaj()
        e.palcem(klodka.first, klodka.second)
        assertTrue(e.az { !Opcje.klodka })
        e.czekaj(300)
        e.dotknij(MotionEvent.ACTION_DOWN, x, y); e.czekaj(600)
        val (kx, ky) = e.srodek("Delete")
        for (i in 1..10) { e.dotknij(MotionEvent.ACTION_MOVE, x + (kx - x) * i / 10, y + (ky - y) * i / 10); e.czekaj(40) }
        e.dotknij(MotionEvent.ACTION_UP, kx, ky); e.czekaj()
        assertTrue(prefs.getString("uklad", ""), e.az { prefs.contains("uklad") && !JSONObject(prefs.getString("uklad", "{}")!!).optJSONArray("mysz").toString().contains("""["ctrl","c"]""") })
        assertFalse(e.widac("Kopiuj"))
    }
}
