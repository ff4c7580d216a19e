package pl.fendavia.natywna

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.lacze.Slot
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.kopiujPlikNaKomputerze
import pl.fendavia.stubs.plikNaTelefon
import pl.fendavia.stubs.schowkowy
import pl.fendavia.stubs.tekstNaTelefon

/** Pliki z telefonu do skrzynki komputera, plik z komputera na telefon, zdarzenia z komputera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PlikiTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Pilot na ekranie schowka; [slot] to przycisk użytkownika (@plikNaKomp / @plikNaTel, jak chipy „File to …”). */
    private fun przyciskNaSchowku(slot: String): Ekran {
        val e = zalogowanaGlowna(agent)
        Sterowanie.ekran = "schowek"
        e.czekaj(1000)
        Sterowanie.wykonaj(Slot(listOf(slot)), "przycisk")
        e.czekaj()
        return e
    }

    // Przycisk „plik na komputer” → wybór plików telefonu → PUT /api/box/upload.
    @Test fun plikZTelefonuDoSkrzynki() {
        val e = przyciskNaSchowku("@plikNaKomp")
        val wybor = shadowOf(e.akt).nextStartedActivityForResult
        assertTrue(wybor.intent.action == Intent.ACTION_GET_CONTENT)
        val uri = Uri.parse("content://media/external/file/wakacje.jpg")
        val bajty = ByteArray(3000) { (it % 251).toByte() }
        shadowOf(e.akt.contentResolver).registerInputStream(uri, bajty.inputStream())
        shadowOf(e.akt).receiveResult(wybor.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(e.az { agent.schowkowy.skrzynka.size == 1 })
        assertArrayEquals(bajty, agent.schowkowy.skrzynka.values.first())
        assertEquals("wakacje.jpg", agent.schowkowy.skrzynka.keys.first())
        assertTrue(e.az { Pliki.stan.startsWith("In the computer's box: ") })
    }

    // Przycisk „plik na telefon” → komputer bierze plik ze swojego schowka → pobranie do Pobranych.
    @Test fun plikZKomputeraNaTelefon() {
        agent.kopiujPlikNaKomputerze("umowa.pdf", "%PDF-1.4 umowa".toByteArray())
        val e = przyciskNaSchowku("@plikNaTel")
        assertTrue(e.az { Pliki.stan == "On the phone (Downloads/BoberRemote): umowa.pdf ✓" })
        assertTrue(agent.wpisy.any { it.metoda == "GET" && it.sciezka == "/api/box/file?name=umowa.pdf" })
    }

    // Reguła 95: bez pliku w schowku komputera (409) — podpowiedź, nic nie jest pobierane.
    @Test fun plikZKomputeraBezPliku() {
        val e = przyciskNaSchowku("@plikNaTel")
        assertTrue(e.az { Pliki.stan == "No file on the computer's clipboard: select a file and press Ctrl+C" && Pliki.zly })
        assertTrue(agent.wpisy.none { it.sciezka.startsWith("/api/box/file") })
    }

    // Komputer pcha tekst (Ctrl+Alt+B) i plik („Kopiuj do appki”) — długie pytanie je dostarcza.
    @Test fun zdarzeniaZKomputera() {
        val e = zalogowanaGlowna(agent)
        assertTrue(e.az(8000) { agent.wpisy.any { it.sciezka.contains("/api/zdarzenia") && it.sciezka.contains("czekaj=1") } })
        agent.tekstNaTelefon("z komputera 97")
        assertTrue(e.az(8000) { Sterowanie.zTelefonu() == "z komputera 97" })
        assertTrue(e.az { Sterowanie.dymek == "Text copied from the computer" })
        agent.plikNaTelefon("zrzut.png", ByteArray(2048) { 7 })
        assertTrue(e.az(10_000) { Sterowanie.dymek == "File from the computer → phone: zrzut.png" })
        assertTrue(agent.wpisy.any { it.metoda == "GET" && it.sciezka == "/api/box/file?name=zrzut.png" })
    }
}
