package pl.fendavia.natywna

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

/** „Otwórz” — programy, strony, okna, karty, ostatnie pliki, ulubione. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class OtworzTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wyslane(sciezka: String) = agent.wpisy.filter { it.metoda == "POST" && it.sciezka == sciezka }.map { JSONObject(it.cialo) }

    /** Otwórz z przycisku, lista programów pobrana. */
    private fun otworz(e: Ekran) {
        // Dymek „Otwieram: …” z poprzedniego otwarcia gaśnie (stoi w drzewie przed narzędziem).
        e.az { android.os.SystemClock.uptimeMillis() > Sterowanie.dymekDo }
        e.czekaj()
        przycisk(e, "@otworz")
        assertTrue(e.az { e.widac("Program or site") && OtworzStan.pozycje.isNotEmpty() })
    }

    /** Wpisuje zapytanie klawiaturą appki i stuka wiersz z tą nazwą. */
    private fun uruchom(e: Ekran, q: String, nazwa: String) {
        otworz(e)
        e.piszKlawiszami(q)
        assertTrue(e.az { e.widac(nazwa) })
        e.stuknij(nazwa)
    }

    // „spot” wpisane klawiaturą → wiersz Spotify → komputer otwiera Spotify; drugi raz: na wierzch.
    @Test fun programZWyszukiwania() {
        val e = pilot(agent)
        uruchom(e, "spot", "Spotify")
        assertTrue(e.az { wyslane("/api/otworz").any { it.optString("id") == "spotify" } })
        assertEquals("", Sterowanie.narzedzie)
        uruchom(e, "spot", "Spotify")
        assertTrue(Sterowanie.dymek, e.az { Sterowanie.dymek.startsWith("On top: Spotify") })
    }

    // Strona: zapytanie bez pasującego programu idzie do Google.
    @Test fun szukajWGoogle() {
        val e = pilot(agent)
        uruchom(e, "koty", "Search Google")
        assertTrue(e.az { wyslane("/api/otworz").any { it.optString("szukaj") == "koty" } })
    }

    // Okno z „Otwarte teraz”: przytrzymanie → Zwiń; krzyżyk zamyka je na komputerze.
    @Test fun oknaKomputera() {
        val e = pilot(agent)
        uruchom(e, "nota", "Notatnik")
        otworz(e)
        assertTrue(e.az { e.widac("Open now") })
        e.przytrzymaj("Notatnik")
        assertTrue(e.az { e.tekstyOkien().contains("Minimize") })
        e.stuknijWOknie("Minimize")
        assertTrue(e.az { wyslane("/api/otworz/okno").any { it.optString("akcja") == "zwin" } })
        e.stuknij("✕")
        assertTrue(e.az { wyslane("/api/otworz/okno").any { it.optString("akcja") == "zamknij" } })
        assertTrue(e.az { !e.widac("Open now") })
    }

    // Okno przeglądarki → jego karty → stuknięcie przełącza kartę.
    @Test fun kartyPrzegladarki() {
        val e = pilot(agent)
        uruchom(e, "fire", "Firefox")
        otworz(e)
        assertTrue(e.az { e.widac("Open now") })
        e.stuknij("Firefox")
        assertTrue(e.az { e.widac("Strona startowa") })
        e.stuknij("Strona startowa")
        assertTrue(e.az { wyslane("/api/otworz/karta").any { it.optInt("karta") == 0 } })
    }

    // Przytrzymanie programu → Ostatnie pliki → plik otwiera się z jego skrótem.
    @Test fun ostatniPlik() {
        val e = pilot(agent)
        otworz(e)
        e.piszKlawiszami("nota")
        assertTrue(e.az { e.widac("Notatnik") })
        e.przytrzymaj("Notatnik")
        e.stuknijWOknie("Recent files")
        assertTrue(e.az { e.tekstyOkien().any { it.contains("notatnik-2.txt") } })
        e.stuknijWOknie("notatnik-2.txt")
        assertTrue(e.az { wyslane("/api/otworz").any { it.optInt("plik", -1) == 1 && it.has("h") } })
    }

    // Przypięty program stoi w Ulubionych; otwierany — w Najczęstszych.
    @Test fun ulubioneINajczestsze() {
        val e = pilot(agent)
        uruchom(e, "kalk", "Kalkulator")
        otworz(e)
        e.piszKlawiszami("pocz")
        assertTrue(e.az { e.widac("Poczta") })
        e.przytrzymaj("Poczta")
        e.stuknijWOknie("Pin to favorites")
        assertTrue(e.az { OtworzStan.info.startsWith("Pinned: Poczta") })
        e.stuknij("Close")
        otworz(e)
        assertTrue(e.az { e.widac("Favorites") && e.widac("Most used") })
    }
}
