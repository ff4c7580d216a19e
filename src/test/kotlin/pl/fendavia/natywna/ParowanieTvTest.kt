package pl.fendavia.natywna

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.json.JSONObject
import pl.fendavia.stubs.atvWSieci
import pl.fendavia.stubs.tvKodAtv

/** Telewizor z ekranu wyboru, przystawka z Wi-Fi, kod z jej ekranu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParowanieTvTest : TvNaTescie() {
    @Test fun telewizorZWyboruSzukaIParujeKodemZEkranu() {
        val e = start(uruchomGlowna())
        e.stuknij("TV")
        e.widzi("Looking for a TV on this Wi-Fi…")
        ogloszenie("Salon")
        e.widzi("Salon")
        e.stuknij("Connect")
        e.widzi("Enter the 6 digits from the TV screen.")
        assertTrue(odebrala("POST /api/paruj").isNotEmpty())
        // Zły kod: przystawka odmawia, appka prosi o kod jeszcze raz.
        e.wpiszCyfry(if (kodNaEkranie() == "000000") "111111" else "000000")
        e.widzi("Wrong code. Enter the 6 digits from the TV again.")
        e.wpiszCyfry(kodNaEkranie())
        assertTrue(e.az { Tv.tryb })
        assertEquals(adres, Tv.samIp)
        assertEquals(2, odebrala("POST /api/kod").size)
        // Drugi raz telewizor z ekranu wyboru to od razu pilot TV.
        e.stuknij("Exit")
        e.stuknij("TV")
        assertTrue(Tv.tryb)
    }
}

/** „Kod 6 cyfr” bez znalezionego telewizora: adres i kod wpisane ręcznie. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParowanieTvAdresemTest : TvNaTescie() {
    @Test fun kodSzesciuCyfrBezZnalezionegoTelewizoraBierzeWpisanyAdres() {
        val e = start(uruchomGlowna())
        e.stuknij("TV")
        e.stuknij("6-digit code")
        e.widzi("I can't see the TV on this Wi-Fi.")
        repeat(8) { e.stuknij("Delete") }
        e.wpiszCyfry(adres)
        e.stuknij("6-digit code from the TV screen")
        e.wpiszCyfry(kodNaEkranie())
        assertTrue(e.az { Tv.tryb })
        assertEquals(adres, Tv.samIp)
    }
}

/** Przy dwóch telewizorach na liście „Kod 6 cyfr” prosi o wybór, przy jednym bierze go. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParowanieTvListaTest : TvNaTescie() {
    @Test fun kodSzesciuCyfrPrzyJednymTelewizorzeWybieraGoAPrzyDwochProsiOWybor() {
        val e = start(uruchomGlowna())
        e.stuknij("TV")
        ogloszenie("Salon")
        ogloszenie("Kuchnia", adres.substringBeforeLast('.') + ".1")
        e.widzi("Kuchnia")
        e.stuknij("6-digit code")
        e.widzi("Tap “Connect” next to your TV in the list.")
        assertTrue(odebrala("POST /api/paruj").isEmpty())
        Tv.samZnalezione.removeAt(1)
        e.stuknij("6-digit code")
        assertTrue(e.az { odebrala("POST /api/paruj").isNotEmpty() })
        assertEquals(adres, ParowanieTv.wybrany?.ip)
    }
}

/** Kod QR przystawki, okienko „Połączyć z Mi Boxem?” → Tak. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParowanieTvQrTest : TvNaTescie() {
    @Test fun kodQrTelewizoraPytaIPoTakParuje() {
        val e = start(uruchomGlowna())
        e.stuknij("TV")
        tvZeSkanu("http://8.8.8.8:8767/#kod=123456")
        e.widzi("That's not a TV code. Enter the 6 digits.")
        tvZeSkanu("http://$adres:8767/#kod=${kodNaEkranie()}")
        e.widzi("Connect to the Mi Box?")
        e.stuknijWOknie("Yes, connect")
        assertTrue(e.az { Tv.tryb })
        assertEquals(1, odebrala("POST /api/kod").size)
    }
}

/** Okienko przystawki → Nie: nic nie idzie do telewizora. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParowanieTvOknoNieTest : TvNaTescie() {
    @Test fun oknoPrzystawkiNieNicNieWysyla() {
        val e = start(uruchomGlowna())
        e.stuknij("TV")
        tvZeSkanu("http://$adres:8767/#kod=${kodNaEkranie()}")
        e.widzi("Connect to the Mi Box?")
        e.stuknijWOknie("No")
        e.czekaj(500)
        assertFalse(e.widacWOknie("Connect to the Mi Box?"))
        assertFalse(Tv.tryb)
        assertTrue(odebrala("/api/kod").isEmpty())
    }
}

/**
 * Ustawienia → TV → Łączenie ręczne: adres LG, „Połącz z LG”; telewizor odmawia, appka jest jak przed
 * próbą; „Połącz z LG” jeszcze raz, zgoda na telewizorze; pilot steruje LG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ParowanieLgAdresemTest : TvNaTescie() {
    @Test fun lgPoAdresiePotwierdzonyNaTelewizorze() {
        val e = ustawieniaTv()
        lg.proces.outputStream.run { write("odmow\n".toByteArray()); flush() }
        e.stuknij("Manual connection")
        e.stuknijAkcje("LG TV address")
        repeat(8) { e.stuknij("Delete") }
        e.wpiszCyfry(adres)
        e.stuknij("Connect to LG")
        assertTrue(e.az { Sterowanie.dymek.contains("The LG TV refused") })
        // Appka jak przed próbą: ustawienia, „Brak telewizora”, adres niezapamiętany.
        assertTrue(e.az { !Tv.tryb && e.widac("No TV yet") })
        assertEquals("", Tv.lgIp)
        // Drugi raz, bez „Zapomnij LG”: telewizor pyta znowu, tym razem użytkownik przyjmuje.
        polaczLg(e)
        assertEquals("lg", Tv.marka)
        assertEquals(adres, Tv.lgIp)
        assertTrue(lgDostal("okno zgody na telewizorze").size == 2)
        e.stuknij("Home")
        assertTrue(e.az { lgDostal("wskaźnik type:button name:HOME").isNotEmpty() })
    }
}

/** Telewizor z Androidem przez komputer: szukanie, „Paruj”, kod z ekranu telewizora, „Wyślij kod”. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ParowanieAtvTest : TvNaTescie() {
    @Test fun androidTvParowanyPrzezKomputer() {
        agent.atvWSieci[adres] = "Sypialnia"
        val e = ustawieniaTv()
        e.stuknij("Manual connection")
        e.stuknij("Search via the computer")
        e.widzi("Sypialnia")
        e.stuknij("Sypialnia")
        e.widzi("Enter the code from the TV screen.")
        assertEquals(adres, JSONObject(agent.wpisy.last { it.sciezka == "/api/atv/paruj" }.cialo).getString("ip"))
        // Zły kod: telewizor go nie przyjmuje.
        e.stuknijAkcje("Code from the TV screen")
        KlawBober.cel!!.tekst("000000".takeIf { it != agent.tvKodAtv() } ?: "111111")
        e.stuknij("Send code")
        e.widzi("The TV didn't accept the code")
        // Kod z ekranu telewizora, pisany klawiaturą appki.
        e.stuknijAkcje("Code from the TV screen")
        repeat(6) { KlawBober.cel!!.klawisze(listOf("backspace")) }
        KlawBober.cel!!.tekst(agent.tvKodAtv().lowercase())
        e.stuknij("Send code")
        e.widzi("TV mode via the computer")
        assertEquals("atv", Tv.marka)
        assertTrue(Tv.atvSparowany)
    }
}
