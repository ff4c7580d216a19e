package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Zadania 9, 13, 133, 134, 139, 142, 144, 145: Ustawienia otwarte z pilota (zakładka „Settings” na dole). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class UstawieniaTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0)

    /** Pilot z paskiem zakładek na dole, zakładka „Settings”. */
    private fun ustawienia(): Ekran {
        prefs.edit().putBoolean("wyspaDolna", true).commit()
        Opcje.wyspaDolna = true; Sterowanie.ekran = "pilot"; Ust.otwarta = ""; Startowy.otwarty = false
        val e = zalogowanaGlowna(agent)
        e.stuknijOstatni("Settings")
        assertTrue(e.az { Sterowanie.ekran == "wiecej" })
        return e
    }

    /** Otwiera sekcję stuknięciem w jej tytuł (gdy nie jest jeszcze otwarta). */
    private fun sekcja(e: Ekran, tytul: String, id: String) {
        if (Ust.otwarta != id) e.stuknij(tytul)
        assertTrue(e.az(2000) { Ust.otwarta == id })
    }

    private fun wpisy(sciezka: String) = agent.wpisy.filter { it.sciezka == sciezka }

    /** Zadanie 9: „Change” w połączeniu otwiera ekran wyboru; „Computer” wraca do zalogowanego pilota. */
    @Test fun zmienUrzadzenie() {
        val e = ustawienia()
        sekcja(e, "Connection", "polaczenie")
        e.stuknij("Change")
        assertTrue(e.az { e.widac("What do you want to control?") })
        // Kafel komputera mówi, że telefon jest z nim połączony.
        assertTrue(e.widac("Connected"))
        e.stuknij("Computer")
        assertTrue(e.az { !Startowy.otwarty && e.widac("Routes to the computer") })
        assertTrue(Pilot.zalogowany)
    }

    /** Zadanie 9: „Disconnect” obok „Change” rozłącza telefon z komputerem. */
    @Test fun rozlaczWylogowuje() {
        val e = ustawienia()
        sekcja(e, "Connection", "polaczenie")
        e.stuknij("Disconnect")
        assertTrue(e.az { !Pilot.zalogowany })
    }

    /** Zadanie 13: 7 stuknięć w wersję w „About” otwiera grę z zapisanym rekordem; cofnięcie wraca. */
    @Test fun graBobraZRekordem() {
        RuntimeEnvironment.getApplication().getSharedPreferences("gra", 0).edit().putInt("rekord", 12).commit()
        val e = ustawienia()
        sekcja(e, "Help", "pomoc")
        e.stuknij("About")
        repeat(6) { e.stuknij("computer program") }
        assertFalse(Startowy.bobr)
        assertTrue(Sterowanie.dymek.contains("1 more tap"))
        e.stuknij("computer program")
        assertTrue(e.az { Startowy.bobr && e.widac("best 12") && e.widac("Beaver jumps over logs") })
        val w = e.akt.window.decorView
        e.palcem(w.width / 2f, w.height / 2f)
        assertTrue(e.az(2000) { !e.widac("Beaver jumps over logs") })
        e.akt.onBackPressedDispatcher.onBackPressed()
        assertTrue(e.az { !Startowy.bobr && e.widac("About") })
    }

    /** Zadanie 139: Uśpij i Wyłącz po dwóch stuknięciach; wyłączanie liczy 30 s i daje się anulować. */
    @Test fun komputerUspijWylaczAnuluj() {
        val e = ustawienia()
        sekcja(e, "Computer", "komputer")
        e.stuknij("Sleep")
        e.czekaj(500)
        assertTrue(wpisy("/api/komputer").isEmpty())
        e.stuknij("Sure?")
        e.stuknij("Shut down"); e.stuknij("Sure?")
        assertTrue(e.az { e.widac("Cancel shutdown · 3") || e.widac("Cancel shutdown · 29") })
        e.stuknij("Cancel shutdown"); e.stuknij("Sure to cancel?")
        assertTrue(e.az { Ust.wylaczDo == 0L && !e.widac("Cancel shutdown") })
        assertEquals(listOf("uspij", "wylacz", "anuluj"),
            wpisy("/api/komputer").map { org.json.JSONObject(it.cialo).getString("akcja") })
    }

    /** Zadanie 139: RESET po dwóch stuknięciach; drugi, zanim program wróci, komputer odrzuca (429). */
    @Test fun resetIZaSzybko() {
        val e = ustawienia()
        sekcja(e, "Computer", "komputer")
        e.stuknij("RESET"); e.stuknij("Sure? Tap again")
        assertTrue(e.az { Sterowanie.dymek.contains("Back in about 10 s") })
        e.stuknij("RESET"); e.stuknij("Sure? Tap again")
        assertTrue(e.az { Sterowanie.dymek.contains("Too fast") })
        assertEquals(2, wpisy("/api/restart").size)
    }

    /** Zadanie 133: przyspieszenie kursora w „Advanced” sekcji Pad. */
    @Test fun padPrzyspieszenie() {
        Opcje.przyspieszenie = "lagodne"
        val e = ustawienia()
        sekcja(e, "Pad", "pad")
        e.stuknij("Advanced")
        e.stuknij("Strong")
        assertEquals("mocne", Opcje.przyspieszenie)
        assertEquals("mocne", prefs.getString("przyspieszenie", ""))
    }

    /** Zadanie 134: Enter z klawiatury telefonu czyści pole zamiast wysyłać. */
    @Test fun pisanieEnterCzysci() {
        Opcje.wysylanie = "enter"
        val e = ustawienia()
        sekcja(e, "Typing", "pisanie")
        e.stuknij("Clear")
        assertEquals("tekst", Opcje.wysylanie)
        assertEquals("tekst", prefs.getString("wysylanie", ""))
    }

    /** Zadanie 142: kopia w Skrzynce komputera, zmiana, wczytanie kopii przywraca, „Undo load” cofa. */
    @Test fun kopiaWSkrzynceICofniecie() {
        Opcje.przyspieszenie = "lagodne"; Opcje.zapisz("przyspieszenie", "lagodne")
        val e = ustawienia()
        sekcja(e, "Help", "pomoc")
        e.stuknij("Settings backup")
        e.stuknij("Save"); e.stuknij("Inbox")
        assertTrue(e.az { e.widac("Saved to the computer's inbox.") })
        sekcja(e, "Pad", "pad")
        e.stuknij("Advanced"); e.stuknij("Strong")
        assertEquals("mocne", Opcje.przyspieszenie)
        sekcja(e, "Help", "pomoc")
        e.stuknij("Settings backup")
        e.stuknij("Load"); e.stuknij("Inbox")
        assertTrue(e.az { e.widac("Select what to load") })
        e.stuknij("Apply")
        assertTrue(e.az { e.widac("Settings loaded.") })
        assertEquals("lagodne", Opcje.przyspieszenie)
        e.stuknij("Undo load")
        assertTrue(e.az { Opcje.przyspieszenie == "mocne" })
        assertEquals(1, agent.wpisy.count { it.metoda == "PUT" && it.sciezka == "/api/box/upload" })
    }

    /** Zadanie 144: „Erase app data” (dwa stuknięcia) wylogowuje i czyści ustawienia; komputer nic nie dostaje. */
    @Test fun skasujDaneAppki() {
        val e = ustawienia()
        sekcja(e, "Help", "pomoc")
        e.stuknij("About")
        val przed = agent.wpisy.size
        e.stuknij("Erase app data")
        assertTrue(Pilot.zalogowany)
        e.stuknij("Sure?")
        assertTrue(e.az { !Pilot.zalogowany && Pilot.ekran == "wybor" })
        assertFalse(prefs.contains("wyspaDolna"))
        assertTrue(agent.wpisy.drop(przed).none { it.metoda != "GET" })
    }

    /** Zadanie 145: zgłoszenie z opisem idzie do komputera; za krótkie nie wychodzi; drugie zaraz po nim — 429. */
    @Test fun zglosBlad() {
        val e = ustawienia()
        sekcja(e, "Report a problem", "zglos")
        e.stuknij("What happened?")
        KlawBober.cel!!.tekst("ab")
        e.stuknijRowne("Report")
        assertTrue(e.widac("Write at least a few words"))
        KlawBober.cel!!.tekst("c przycisk nie działa")
        e.stuknijRowne("Report")
        assertTrue(e.az { e.widac("Sent. Thank you!") })
        val z = org.json.JSONObject(wpisy("/api/zgloszenie").single().cialo)
        assertEquals("abc przycisk nie działa", z.getString("tekst"))
        assertEquals("wiecej", z.getString("ekran"))
        e.stuknij("What happened?")
        KlawBober.cel!!.tekst("znowu to samo")
        e.stuknijRowne("Report")
        assertTrue(e.az { e.widac("Za często") })
    }
}
