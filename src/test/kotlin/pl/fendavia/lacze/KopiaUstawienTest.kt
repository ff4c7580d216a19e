/*
 * Checks the settings backup round trip: zbierz builds a file from a StanUstawien, kod and zKodu
 * turn it into a portable code and back, and czysc validates it against a theme predicate. Single
 * bad values are dropped and counted in odrz, while input broken as a whole throws KopiaBlad,
 * whose powod names the reason.
 */
package pl.fendavia.lacze

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.json.JSONObject

/** Kopia ustawień: zapis, wczytanie i kod do przenoszenia, z odrzucaniem złych danych. */
class KopiaUstawienTest {

    private val motywOk: (String) -> Boolean = { it == "kawa" }

    /**
     * Besides valid settings, the state carries the key nieznana and the tab obca, which the round
     * trip is expected to lose without raising odrz.
     */
    private fun stan() = StanUstawien(
        mapOf("motyw" to "kawa", "kursor" to 1.5, "mediaRzedy" to 2, "wibracja" to false, "nieznana" to 1),
        Uklad(), setOf("tv", "obca"), listOf("m:ctrl", "s:enter"),
    )

    @Test fun kopiaPrzechodziPrzezPlikIKod() {
        val plik = KopiaUstawien.zbierz(stan(), "1.0", "2026-12-16T10:20:30Z", motywOk)
        val kopia = KopiaUstawien.czysc(KopiaUstawien.zKodu(KopiaUstawien.kod(plik)), motywOk, false)
        assertEquals(mapOf("motyw" to "kawa", "kursor" to 1.5, "mediaRzedy" to 2, "wibracja" to false), kopia.ust)
        assertEquals(setOf("tv"), kopia.zakladkiWyl)
        assertEquals(listOf("m:ctrl", "s:enter"), kopia.klawRzad)
        assertEquals(Uklad.DOMYSLNE_MYSZ, kopia.uklad!!.mysz)
        assertEquals("2026-12-16 10:20", kopia.czas)
        assertEquals(0, kopia.odrz)
        assertEquals(listOf("uklad", "wyspa", "motyw", "pad", "klaw", "media", "inne"), KopiaUstawien.grupyKopii(kopia).map { it.id })
        // Kod z odstępami i w nowych liniach też się czyta.
        val kod = KopiaUstawien.kod(plik)
        // The code is split into 10-character pieces joined by a newline and a space, and it must
        // still decode to the identical file.
        assertEquals(plik, KopiaUstawien.zKodu(kod.chunked(10).joinToString("\n ")))
    }

    @Test fun zleWartosciSaPomijaneILiczone() {
        val tekst = JSONObject().put("app", "fendavia-kopia").put("v", 1)
            .put("ust", JSONObject().put("motyw", "obcy").put("kursor", 9.0).put("lupa", true).put("pelnyEkran", true))
            .put("zakladkiWyl", org.json.JSONArray().put("tv").put("obca"))
            .put("klawRzad", org.json.JSONArray().put("s:nieznany+klawisz+za+dlugi+rzad+x"))
            .toString()
        val k = KopiaUstawien.czysc(tekst, motywOk, false)
        // Of the four settings only lupa survives: the theme fails motywOk, which accepts only
        // "kawa", and kursor 9.0 is rejected.
        assertEquals(mapOf("lupa" to true), k.ust)
        assertEquals(null, k.zakladkiWyl)
        assertEquals(null, k.klawRzad)
        // motyw, kursor, zakładki i rząd: cztery; dawny klucz pelnyEkran nie liczy się.
        assertEquals(4, k.odrz)
    }

    /**
     * fail throws AssertionError, not KopiaBlad, so a block that does not throw escapes the catch
     * and fails the test; the trailing empty string only satisfies the return type.
     */
    private fun powod(blok: () -> Unit): String = try { blok(); fail("bez błędu"); "" } catch (e: KopiaBlad) { e.powod }

    @Test fun zlaKopiaJestOdrzucanaZPowodem() {
        // An input of spaces longer than MAX reports duzy rather than json, so size is checked
        // before parsing.
        assertEquals("duzy", powod { KopiaUstawien.czysc(" ".repeat(KopiaUstawien.MAX + 1), motywOk, false) })
        assertEquals("json", powod { KopiaUstawien.czysc("{nie json", motywOk, false) })
        assertEquals("format", powod { KopiaUstawien.czysc("""{"app":"fendavia-kopia","v":"1"}""", motywOk, false) })
        assertEquals("pusta", powod { KopiaUstawien.czysc("""{"app":"fendavia-kopia","v":1,"ust":{"kursor":7}}""", motywOk, false) })
        assertEquals("kod", powod { KopiaUstawien.zKodu("BP2.abc") })
        // Drops the first four characters of a real code, puts BP1. in front and cuts the last
        // three, so a code with a good prefix but a truncated payload also reports kod.
        assertEquals("kod", powod { KopiaUstawien.zKodu("BP1." + KopiaUstawien.kod("{\"a\":1}").drop(4).dropLast(3)) })
        // Mały kod, który rozpakowuje się ponad limit, zatrzymuje się na MAX.
        assertTrue(powod { KopiaUstawien.zKodu(KopiaUstawien.kod("x".repeat(KopiaUstawien.MAX + 10))) } == "duzy")
    }
}
