package pl.fendavia.lacze

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.json.JSONObject

/** Pisanie na komputerze: różnica pola zamieniona na kroki i wysłana (nowy format, zapas starym). */
class PisanieRoznicaTest {

    @Before fun czysto() = Edycja.zapomnij()

    @Test fun roznicaDajeKasowanieIWpisanieWMiejscu() {
        // "kot ma" -> "pies ma": kasuje trzy znaki przed kursorem i wpisuje nowe słowo.
        assertEquals(listOf(Roznica.Krok.Kasuj(3), Roznica.Krok.Tekst("pies")) to 4, Roznica.licz("kot ma", 3, "pies ma", 4))
        // Dopisanie na końcu to sam tekst; znak spoza BMP kasuje się jednym Backspace.
        assertEquals(listOf(Roznica.Krok.Tekst("n")) to 4, Roznica.licz("ala", 3, "alan", 4))
        assertEquals(listOf(Roznica.Krok.Kasuj(1)) to 1, Roznica.licz("a\uD83D\uDE00", 3, "a", 1))
        // Sam ruch kursora to strzałki w liczbie znaków.
        assertEquals(listOf(Roznica.Krok.Strzalki("left", 2)) to 1, Roznica.licz("ala", 3, "ala", 1))
    }

    @Test fun krokiSaPrzycinaneIDzielone() {
        val kroki = Edycja.zRoznicy(listOf(Roznica.Krok.Kasuj(1000), Roznica.Krok.Strzalki("pageup", 3)))
        assertEquals(listOf(400, 400, 200), kroki.map { it.n })
        assertEquals(setOf("backspace"), kroki.map { it.k }.toSet())
    }

    @Test fun odrzuconyNowyFormatPrzechodziNaStaryIWracaPoCzasie() {
        val wyslane = mutableListOf<JSONObject>()
        val kroki = listOf(Edycja.Krok.tekst("ab"), Edycja.Krok("left", 2))
        var nowyZnany = false
        val post: (JSONObject) -> Wynik = {
            wyslane += it
            if (it.getString("t") == "edycja" && !nowyZnany) Wynik.Blad(422, "") else Wynik.Ok(200, "")
        }
        assertEquals(Wynik.Ok(200, ""), Edycja.wyslij(kroki, 0L, post))
        assertEquals(listOf("edycja", "text", "keys", "keys"), wyslane.map { it.getString("t") })
        wyslane.clear()
        // Przed upływem 5 minut od razu starym formatem.
        Edycja.wyslij(kroki, 60_000L, post)
        assertEquals("text", wyslane.first().getString("t"))
        wyslane.clear(); nowyZnany = true
        Edycja.wyslij(kroki, 5 * 60_000L, post)
        assertEquals(listOf("edycja"), wyslane.map { it.getString("t") })
        // Inny błąd przed pierwszym sukcesem nie przełącza formatu.
        Edycja.zapomnij(); wyslane.clear()
        assertEquals(Wynik.Blad(500, "x"), Edycja.wyslij(kroki, 0L) { wyslane += it; Wynik.Blad(500, "x") })
        assertEquals(1, wyslane.size)
    }
}
