package pl.fendavia.natywna

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.kopiujNaKomputerze
import pl.fendavia.stubs.schowkowy

/** Żetony schowka między strefami, wspólny schowek, historia schowka komputera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SchowekTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private val schowekTel get() = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Pilot, potem ekran schowka (to, co ustawia zakładka, pastylka i chip „Schowek”). */
    private fun naSchowku(): Ekran {
        val e = zalogowanaGlowna(agent)
        Sterowanie.ekran = "schowek"
        e.czekaj(1000)
        return e
    }

    // Żeton schowka telefonu przeciągnięty na kartę komputera.
    @Test fun zetonSchowkaTelefonuNaKomputer() {
        val e = naSchowku()
        schowekTel.setPrimaryClip(ClipData.newPlainText("t", "z telefonu 91"))
        e.przeciagnij("phone", "Computer")
        assertTrue(e.az { agent.schowkowy.schowek == "z telefonu 91" })
        assertTrue(e.az { Sterowanie.dymek == "On computer clipboard" })
    }

    // W drugą stronę: żeton schowka komputera na kartę telefonu; pusty schowek to błąd.
    @Test fun zetonSchowkaKomputeraNaTelefon() {
        val e = naSchowku()
        e.przeciagnij("••••••", "Phone")
        assertTrue(e.az { Sterowanie.dymek == "Clipboard empty" && Sterowanie.dymekZly })
        agent.kopiujNaKomputerze("z komputera 91")
        e.czekaj(2500)
        e.przeciagnij("••••••", "Phone")
        assertTrue(e.az { Sterowanie.zTelefonu() == "z komputera 91" })
    }

    // Wspólny schowek włączony przełącznikiem — kopie w obie strony.
    @Test fun wspolnySchowekWObieStrony() {
        val e = naSchowku()
        e.przelacz()
        assertTrue(SchowekWspolny.wl)
        agent.kopiujNaKomputerze("na komputerze 92")
        assertTrue(e.az(8000) { Sterowanie.zTelefonu() == "na komputerze 92" })
        schowekTel.setPrimaryClip(ClipData.newPlainText("t", "w telefonie 92"))
        assertTrue(e.az { agent.schowkowy.schowek == "w telefonie 92" })
    }

    // Okno historii (akcja dymka pola „Clipboard (history)”), wpis na komputer, czyszczenie dwoma stuknięciami.
    @Test fun historiaSchowka() {
        agent.kopiujNaKomputerze("stary wpis 93")
        agent.kopiujNaKomputerze("nowy wpis 93")
        val e = naSchowku()
        DymekPola.WSZYSTKIE.first { it.id == "schowek" }.rob()
        assertTrue(e.az { e.tekstyOkna().any { it == "stary wpis 93" } })
        e.stuknijWOknie("stary wpis 93")
        e.stuknijWOknie("Computer")
        assertTrue(e.az { agent.schowkowy.schowek == "stary wpis 93" })
        assertTrue(e.az { e.tekstyOkna().contains("On computer clipboard") })
        e.stuknijWOknie("Clear")
        assertTrue(agent.schowkowy.historia.isNotEmpty())
        e.stuknijWOknie("Sure?")
        assertTrue(e.az { e.tekstyOkna().contains("History is empty.") })
        assertTrue(agent.wpisy.any { it.sciezka == "/api/clipboard/historia" && it.cialo.contains("wyczysc") })
    }

    /**
     * Koło szybkich akcji włączone w ustawieniach: palec stuka guzik koła, pole nr [pole] i jego opcję nr [opcja]
     * z [nOpcji]; środki liczy ta sama geometria co koło (wymiary z KoloMenu, w dp).
     */
    private fun Ekran.kolo(pole: Int, nPol: Int, opcja: Int, nOpcji: Int) {
        val v = akt.window.decorView
        val d = dp
        val w = pl.fendavia.lacze.KoloGeometria.Wymiary(26 * d, 6 * d, 96 * d, 28 * d, 160 * d, 28 * d, 8 * d, 8 * d)
        val u = pl.fendavia.lacze.KoloGeometria.uklad(v.width.toFloat(), v.height.toFloat(), Opcje.koloPrawa, Opcje.koloY, nPol, w)
        palcem(u.cx, u.cy)
        assertTrue(az(2000) { KoloStan.otwarte })
        val (px, py) = pl.fendavia.lacze.KoloGeometria.srodkiPol(u)[pole]
        palcem(px, py)
        val katy = pl.fendavia.lacze.KoloGeometria.katyOpcji(u, pole, nOpcji)
        val (ox, oy) = pl.fendavia.lacze.KoloGeometria.srodkiOpcji(u, katy)[opcja]
        palcem(ox, oy)
    }

    // Koło → Narzędzia → Zrzut → „Historia”; tekst ze schowka telefonu idzie do schowka komputera, bez wklejania.
    @Test fun tekstDoSchowkaKomputera() {
        Sterowanie.ekran = "pilot"
        val e = pilot(agent, "kolo" to true)
        schowekTel.setPrimaryClip(ClipData.newPlainText("t", "z telefonu 96"))
        val ekrany = listOf("media", "tv", "schowek", "claude").any(Reszta::dozwolone)
        e.kolo(if (ekrany) 2 else 1, if (ekrany) 5 else 4, if (Reszta.dozwolone("power")) 2 else 1, if (Reszta.dozwolone("power")) 3 else 2)
        assertTrue(e.az { ZrzutStan.tryb == "luk" })
        e.stuknijOstatni("History")
        assertTrue(e.az { e.widac("Text for the computer's clipboard") })
        e.stuknij("Paste from phone")
        e.stuknij("Send to computer")
        assertTrue(e.az { agent.schowkowy.schowek == "z telefonu 96" })
        assertTrue(e.az { Sterowanie.dymek == "The text is on the computer's clipboard ✓" })
        assertTrue(agent.wpisy.none { it.sciezka == "/api/input" })
        ZrzutStan.zamknij()
    }
}
