/*
 * Drives the remote's Settings tab under Robolectric against a local AgentKomputera, tapping
 * through one section per test. Each test checks up to three things: fields of the app's shared
 * objects, the values written to SharedPreferences, and the calls the agent recorded in wpisy.
 * Every test starts with ustawienia(), which seeds the bottom-tab option, sets the navigation
 * fields, logs in and opens Settings; sekcja() then opens one section by its title. Many actions
 * need a second "Sure?" tap, and several tests assert that nothing reaches the agent before it. A
 * second class drives the TV power action from a lock-screen notification.
 */
package pl.fendavia.natywna

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.lacze.Uklad
import pl.fendavia.stubs.AgentKomputera

/** Ustawienia otwarte z pilota (zakładka „Settings” na dole). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class UstawieniaTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own agent on a free port
     * (0) and its own empty wpisy; stop() shuts that server down after the test.
     */
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /**
     * The "opcje" file in private mode (0); assertions read it to prove that a choice was
     * persisted, not only held in memory.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0)

    /** Pilot z paskiem zakładek na dole, zakładka „Settings”. */
    private fun ustawienia(): Ekran {
        // commit() writes synchronously, so the flag is stored before zalogowanaGlowna builds the
        // screen; skasujDaneAppki later relies on this key being present before the erase.
        prefs.edit().putBoolean("wyspaDolna", true).commit()
        // Sets the shared fields the later assertions depend on, so no test starts from another
        // test's navigation or open section.
        Opcje.wyspaDolna = true; Sterowanie.ekran = "pilot"; Ust.otwarta = ""; Startowy.otwarty = false
        val e = zalogowanaGlowna(agent)
        e.stuknijOstatni("Settings")
        // Reaching Settings from the bottom tab is proved by Sterowanie.ekran becoming "wiecej".
        assertTrue(e.az { Sterowanie.ekran == "wiecej" })
        return e
    }

    /** Otwiera sekcję stuknięciem w jej tytuł (gdy nie jest jeszcze otwarta). */
    private fun sekcja(e: Ekran, tytul: String, id: String) {
        // Taps only when another section (or none) is open, so calling sekcja twice for the same
        // id never taps an already open title; the assertion then requires Ust.otwarta to equal
        // id.
        if (Ust.otwarta != id) e.stuknij(tytul)
        assertTrue(e.az(2000) { Ust.otwarta == id })
    }

    /**
     * Exact match on sciezka, which holds request.path including any query string, so a call made
     * with parameters does not match a bare path here.
     */
    private fun wpisy(sciezka: String) = agent.wpisy.filter { it.sciezka == sciezka }

    /** „Change” w połączeniu otwiera ekran wyboru; „Computer” wraca do zalogowanego pilota. */
    @Test fun zmienUrzadzenie() {
        val e = ustawienia()
        sekcja(e, "Connection", "polaczenie")
        e.stuknij("Change")
        assertTrue(e.az { e.widac("What do you want to control?") })
        // Kafel komputera mówi, że telefon jest z nim połączony.
        assertTrue(e.widac("Connected"))
        // Choosing the computer again must keep the session: Pilot.zalogowany stays true and the
        // start screen closes.
        e.stuknij("Computer")
        assertTrue(e.az { !Startowy.otwarty && e.widac("Routes to the computer") })
        assertTrue(Pilot.zalogowany)
    }

    /** „Disconnect” obok „Change” rozłącza telefon z komputerem. */
    @Test fun rozlaczWylogowuje() {
        val e = ustawienia()
        sekcja(e, "Connection", "polaczenie")
        e.stuknij("Disconnect")
        assertTrue(e.az { !Pilot.zalogowany })
    }

    /** 7 stuknięć w wersję w „About” otwiera grę z zapisanym rekordem; cofnięcie wraca. */
    @Test fun graBobraZRekordem() {
        // Seeds a record of 12 in the "gra" prefs before the screen is built; the "best 12" check
        // below reads it back.
        RuntimeEnvironment.getApplication().getSharedPreferences("gra", 0).edit().putInt("rekord", 12).commit()
        val e = ustawienia()
        sekcja(e, "Help", "pomoc")
        e.stuknij("About")
        // Six taps: the game must still be closed and the bubble must count down to "1 more tap";
        // the seventh tap opens it.
        repeat(6) { e.stuknij("computer program") }
        assertFalse(Startowy.bobr)
        assertTrue(Sterowanie.dymek.contains("1 more tap"))
        e.stuknij("computer program")
        assertTrue(e.az { Startowy.bobr && e.widac("best 12") && e.widac("Beaver jumps over logs") })
        val w = e.akt.window.decorView
        // A touch at the centre of the decor view must dismiss the intro text before the back
        // press is tested.
        e.palcem(w.width / 2f, w.height / 2f)
        assertTrue(e.az(2000) { !e.widac("Beaver jumps over logs") })
        e.akt.onBackPressedDispatcher.onBackPressed()
        assertTrue(e.az { !Startowy.bobr && e.widac("About") })
    }

    /** Uśpij i Wyłącz po dwóch stuknięciach; wyłączanie liczy 30 s i daje się anulować. */
    @Test fun komputerUspijWylaczAnuluj() {
        val e = ustawienia()
        sekcja(e, "Computer", "komputer")
        e.stuknij("Sleep")
        // The wait gives a single Sleep tap time to send something; the empty /api/komputer list
        // proves the first tap only arms the button.
        e.czekaj(500)
        assertTrue(wpisy("/api/komputer").isEmpty())
        e.stuknij("Sure?")
        e.stuknij("Shut down"); e.stuknij("Sure?")
        // Either label is accepted, allowing for the countdown having ticked once before the
        // check.
        assertTrue(e.az { e.widac("Cancel shutdown · 3") || e.widac("Cancel shutdown · 29") })
        e.stuknij("Cancel shutdown"); e.stuknij("Sure to cancel?")
        assertTrue(e.az { Ust.wylaczDo == 0L && !e.widac("Cancel shutdown") })
        // The exact list proves that each action went out once, in order, and only after its
        // confirming tap.
        assertEquals(listOf("uspij", "wylacz", "anuluj"),
            wpisy("/api/komputer").map { org.json.JSONObject(it.cialo).getString("akcja") })
    }

    /** RESET po dwóch stuknięciach; drugi, zanim program wróci, komputer odrzuca (429). */
    @Test fun resetIZaSzybko() {
        val e = ustawienia()
        sekcja(e, "Computer", "komputer")
        e.stuknij("RESET"); e.stuknij("Sure? Tap again")
        assertTrue(e.az { Sterowanie.dymek.contains("Back in about 10 s") })
        e.stuknij("RESET"); e.stuknij("Sure? Tap again")
        assertTrue(e.az { Sterowanie.dymek.contains("Too fast") })
        // Both resets reach the agent, so the "Too fast" bubble comes from the computer's reply,
        // not from the app holding back the second call.
        assertEquals(2, wpisy("/api/restart").size)
    }

    /** Przyspieszenie kursora w „Advanced” sekcji Pad. */
    @Test fun padPrzyspieszenie() {
        // Starting from "lagodne" makes the tap on "Strong" a real change to "mocne".
        Opcje.przyspieszenie = "lagodne"
        val e = ustawienia()
        sekcja(e, "Pad", "pad")
        e.stuknij("Advanced")
        e.stuknij("Strong")
        assertEquals("mocne", Opcje.przyspieszenie)
        assertEquals("mocne", prefs.getString("przyspieszenie", ""))
    }

    /** Enter z klawiatury telefonu czyści pole zamiast wysyłać. */
    @Test fun pisanieEnterCzysci() {
        // Starting from "enter" makes the tap on "Clear" a real change to "tekst".
        Opcje.wysylanie = "enter"
        val e = ustawienia()
        sekcja(e, "Typing", "pisanie")
        e.stuknij("Clear")
        assertEquals("tekst", Opcje.wysylanie)
        assertEquals("tekst", prefs.getString("wysylanie", ""))
    }

    /** Kopia w Skrzynce komputera, zmiana, wczytanie kopii przywraca, „Undo load” cofa. */
    @Test fun kopiaWSkrzynceICofniecie() {
        // Sets both the field and the stored value, so the backup saved below holds "lagodne".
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
        // Only the Save step uploads; Load, Apply and Undo load must not upload again, so exactly
        // one PUT is expected.
        assertEquals(1, agent.wpisy.count { it.metoda == "PUT" && it.sciezka == "/api/box/upload" })
    }

    /** „Erase app data” (dwa stuknięcia) wylogowuje i czyści ustawienia; komputer nic nie dostaje. */
    @Test fun skasujDaneAppki() {
        val e = ustawienia()
        sekcja(e, "Help", "pomoc")
        e.stuknij("About")
        // Counts the calls so far; only calls made after this point are checked at the end.
        val przed = agent.wpisy.size
        e.stuknij("Erase app data")
        // The first tap only arms the erase; the session is still alive until "Sure?".
        assertTrue(Pilot.zalogowany)
        e.stuknij("Sure?")
        assertTrue(e.az { !Pilot.zalogowany && Pilot.ekran == "wybor" })
        // wyspaDolna was written in ustawienia(), so its absence shows the stored options were
        // cleared.
        assertFalse(prefs.contains("wyspaDolna"))
        // Every call after the erase must be a GET; no data-changing request reaches the computer.
        assertTrue(agent.wpisy.drop(przed).none { it.metoda != "GET" })
    }

    /** Zgłoszenie z opisem idzie do komputera; za krótkie nie wychodzi; drugie zaraz po nim — 429. */
    @Test fun zglosBlad() {
        val e = ustawienia()
        sekcja(e, "Report a problem", "zglos")
        e.stuknij("What happened?")
        // "ab" is too short; the error shows and nothing is sent, which single() at the report
        // check confirms.
        KlawBober.cel!!.tekst("ab")
        e.stuknijRowne("Report")
        assertTrue(e.widac("Write at least a few words"))
        // The text is added to the existing "ab", giving "abc przycisk nie działa" as asserted
        // below.
        KlawBober.cel!!.tekst("c przycisk nie działa")
        e.stuknijRowne("Report")
        assertTrue(e.az { e.widac("Sent. Thank you!") })
        val z = org.json.JSONObject(wpisy("/api/zgloszenie").single().cialo)
        assertEquals("abc przycisk nie działa", z.getString("tekst"))
        // The report also carries the screen it came from: "wiecej", the Settings screen.
        assertEquals("wiecej", z.getString("ekran"))
        e.stuknij("What happened?")
        KlawBober.cel!!.tekst("znowu to samo")
        e.stuknijRowne("Report")
        assertTrue(e.az { e.widac("Za często") })
    }

    /** Stuka pierwszy klikalny węzeł po etykiecie [etykieta] w kolejności drzewa: z napisem [napis] albo przełącznik. */
    private fun Ekran.stuknijPo(etykieta: String, napis: String? = null) {
        val wezly = wezlyOkien()
        // Returns all Text values of a node, or an empty list when the node has none.
        fun tekst(w: SemanticsNode) = w.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()
        // Index of the first node in tree order whose text contains the label; -1 fails the
        // assertion, which lists the visible texts.
        val od = wezly.indexOfFirst { w -> tekst(w).any { it.contains(etykieta) } }
        assertTrue("Nie ma „$etykieta”; jest: ${teksty()}", od >= 0)
        // Searches only nodes after the label. With napis null it takes the first clickable
        // toggle; otherwise the first clickable node whose only text equals napis, e.g. "6" after
        // "Menu slots". first() throws if none follows.
        val n = wezly.drop(od + 1).first { w -> w.config.contains(SemanticsActions.OnClick) &&
            (if (napis == null) w.config.contains(SemanticsProperties.ToggleableState) else tekst(w) == listOf(napis)) }
        // Invokes the click action directly rather than touching the screen, then czekaj() lets
        // the UI settle.
        n.config[SemanticsActions.OnClick].action!!.invoke()
        czekaj()
    }

    /** Motyw „Like the app” — kolor programu na wierzchu komputera (Notatnik, #3b7dd8) barwi appkę. */
    @Test fun kolorProgramu() {
        val e = ustawienia()
        sekcja(e, "Look", "wyglad")
        // Palec przesuwa karuzelę telefonów do „Like the app” (akcja przewinięcia listy), potem w nią stuka.
        val karuzela = e.wezlyOkien().first { it.config.contains(SemanticsActions.ScrollToIndex) }
        // Scrolls the first scrollable list to the index of Motywy.PROGRAM in DO_WYBORU (matched
        // on each pair's first), so "Like the app" is on screen before the tap.
        karuzela.config[SemanticsActions.ScrollToIndex].action!!.invoke(Motywy.DO_WYBORU.indexOfFirst { it.first == Motywy.PROGRAM })
        e.czekaj()
        e.stuknij("Like the app")
        assertTrue(Opcje.kolorProgramu && prefs.getBoolean("kolorProgramu", false))
        // Waits with a limit of 8000 for the program colour to reach ProgramStan and for
        // Kawa.padZnakSila to equal 1f.
        assertTrue(e.az(8000) { ProgramStan.teraz?.kolor == 0x3b7dd8 && Kawa.padZnakSila == 1f })
    }

    /** Materiał — kwadratowe wyspy i logo „Satin” na padzie. */
    @Test fun materialWyspyILogo() {
        val e = ustawienia()
        sekcja(e, "Material", "proby")
        e.stuknij("Square")
        e.stuknij("Satin")
        assertEquals("kwadrat", Opcje.wyspaKsztalt)
        assertEquals("kwadrat", prefs.getString("wyspaKsztalt", ""))
        assertEquals("satin", Mat.logoStyl)
        assertEquals("satin", prefs.getString("matLogoStyl", ""))
    }

    /** Podgląd na żywo (6 w rzędzie od razu), „Default buttons” (dwa stuknięcia), konfigurator od nowa. */
    @Test fun przyciskiPodgladDomyslneKonfigurator() {
        // Seeds a layout with 4 per row, so choosing 6 is a change; the "@ekran" and "media"
        // entries differ from Uklad.DOMYSLNE_MYSZ, so the reset check below is meaningful.
        RuntimeEnvironment.getApplication().getSharedPreferences("uklad", 0).edit()
            .putString("uklad", """{"mysz":[["@ekran","media"]],"pisz":[],"wRzedzie":4}""").commit()
        val e = ustawienia()
        sekcja(e, "Buttons", "przyciski")
        e.stuknij("Live preview")
        assertTrue(e.az { Sterowanie.ekran == "pilot" && e.widac("You see the change right behind the card.") })
        e.stuknijRowne("6")
        assertEquals(6, Sterowanie.uklad.wRzedzie)
        e.stuknij("Done")
        assertTrue(e.az { Sterowanie.ekran == "wiecej" && Ust.otwarta == "przyciski" })
        e.stuknij("Default buttons"); e.stuknij("Sure?")
        assertEquals(Uklad.DOMYSLNE_MYSZ, Sterowanie.uklad.mysz.toList())
        // Default buttons restores the mouse list but keeps the row count chosen earlier.
        assertEquals(6, Sterowanie.uklad.wRzedzie)
        e.stuknij("Run the setup again")
        assertTrue(e.az { Sterowanie.ekran == "pilot" && e.widac("Step 1 of") })
        // Resets the flag set by "Run the setup again" before the test ends.
        PierwszaKonfig.ponownie = false
    }

    /** „Pill and tabs” — koło szybkich akcji włączone, 6 pól menu; na pilocie widać koło. */
    @Test fun koloIPolaMenu() {
        val e = ustawienia()
        sekcja(e, "Buttons", "przyciski")
        e.stuknij("Pill and tabs")
        // No napis: taps the first clickable toggle after the wheel label.
        e.stuknijPo("Quick-action wheel")
        assertTrue(Opcje.kolo && prefs.getBoolean("kolo", false))
        e.stuknijPo("Menu slots", "6")
        assertEquals(6, Opcje.menuPola)
        e.stuknijOstatni("Pilot")
        assertTrue(e.az { Sterowanie.ekran == "pilot" && KoloStan.widac() })
    }

    /** Media — zakładki wachlarzem, przyciski serwisu pod padem; miasto pogody w „Buttons”. */
    @Test fun mediaZakladkiPrzyciskiIMiasto() {
        val e = ustawienia()
        sekcja(e, "Media", "media")
        e.stuknij("Fan")
        e.stuknij("Below")
        val media = RuntimeEnvironment.getApplication().getSharedPreferences("media", 0)
        assertEquals("wachlarz", MediaStan.zakl)
        assertEquals("wachlarz", media.getString("zakl", ""))
        assertTrue(MediaStan.padGora && media.getBoolean("padGora", false))
        sekcja(e, "Buttons", "przyciski")
        e.stuknij("Warszawa")
        // Eight backspaces, one per letter of "Warszawa", empty the field before typing.
        repeat(8) { KlawBober.cel!!.klawisze(listOf("backspace")) }
        KlawBober.cel!!.tekst("Kraków")
        assertEquals("Kraków", Opcje.miastoPogody)
        assertEquals("Kraków", prefs.getString("miastoPogody", ""))
    }

    /** TV — tryb obrazu „Movie” idzie do komputera; pad telewizora na strzałki. */
    @Test fun telewizorObrazIPad() {
        val e = ustawienia()
        sekcja(e, "TV", "tv")
        // The failure message shows Tv.obraz and the paths called so far.
        assertTrue("obraz=${Tv.obraz} wpisy=${agent.wpisy.map { it.sciezka }}", e.az { e.widac("Picture mode") })
        e.stuknij("Movie")
        // The label "Movie" must reach the computer as tryb "kino" in a /api/tv/ustaw body.
        assertTrue(e.az { wpisy("/api/tv/ustaw").any { org.json.JSONObject(it.cialo).optString("tryb") == "kino" } })
        assertTrue(e.az { Tv.obrazTryb == "kino" })
        e.stuknij("Arrows")
        assertEquals("strzalki", Tv.padTryb)
    }

    /** „Poza domem” z ustawień — komputer podaje adres, „Matches” daje telefonowi klucz. */
    @Test fun pozaDomemZPotwierdzeniemAdresu() {
        val e = ustawienia()
        sekcja(e, "Connection", "polaczenie")
        // The agent starts with pozaDomem true, yet the phone has no key, so the row offers to
        // turn it on.
        assertTrue(e.az { e.widac("tap to turn on") })
        e.stuknij("Away from home")
        assertTrue(e.az { e.widac("The computer gave this address:") })
        // The address comes from the agent's /api/tunel/paruj reply, its tunel value.
        assertTrue(e.widac("zastepczy.tunnel.example"))
        // Confirming sends back the code from the paruj reply; the agent then returns a new key,
        // which Pilot.maKlucz reflects.
        e.stuknij("Matches")
        assertTrue(e.az { e.widac("Done. This phone now also works away from home.") })
        assertTrue(Pilot.maKlucz)
        // Lista telefonów spoza domu: „Forget” uzbraja, „Sure?” usuwa u komputera, lista znika.
        assertTrue(e.az { e.widac("Phones away from home (1 of 8)") })
        e.stuknij("Phones away from home")
        e.stuknij("Forget")
        // "Forget" only arms; nothing is sent until "Sure?".
        assertTrue(wpisy("/api/tunel/zapomnij").isEmpty())
        e.stuknij("Sure?")
        assertTrue(e.az { !e.widac("Phones away from home") })
        assertEquals(1, wpisy("/api/tunel/zapomnij").size)
    }

    /** „Speed” → „Measure” mierzy drogi; „To computer” kładzie raport w schowku komputera. */
    @Test fun szybkoscDrogDoSchowka() {
        val e = ustawienia()
        sekcja(e, "Connection", "polaczenie")
        e.stuknij("Speed")
        e.stuknij("Measure")
        // Measuring can take long, so the wait limit is 10000.
        assertTrue(e.az(10000) { e.widac("usually ") })
        e.stuknij("To computer")
        assertTrue(e.az { Sterowanie.dymek.contains("Result in clipboard") })
        val t = org.json.JSONObject(wpisy("/api/clipboard").single().cialo).getString("text")
        // The report text is the failure message, so a mismatch shows what was sent.
        assertTrue(t, t.startsWith("SZYBKOŚĆ DRÓG") && t.contains("ms"))
    }

    /** Telefon — pilot na ekranie blokady (powiadomienie) i blokada obracania. */
    @Test fun telefonBlokadaEkranuIObrotu() {
        val app = RuntimeEnvironment.getApplication()
        // Grants the notification permission through Robolectric's shadow, so the app can post the
        // lock-screen notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val e = ustawienia()
        sekcja(e, "Phone", "telefon")
        e.stuknijPo("Remote on the lock screen", "On")
        assertTrue(Opcje.ekranBlokady && prefs.getBoolean("ekranBlokady", false))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(e.az { nm.allNotifications.isNotEmpty() })
        e.stuknijPo("Lock rotation", "On")
        assertTrue(Opcje.blokadaObrotu && prefs.getBoolean("blokadaObrotu", false))
    }

    /** „Phone volume buttons control the computer” na Off — Vol− zostaje w telefonie. */
    @Test fun telefonKlawiszeGlosnosciWylaczone() {
        val e = ustawienia()
        sekcja(e, "Phone", "telefon")
        e.stuknijPo("Phone volume buttons control the computer", "Off")
        // getBoolean defaults to true, so a missing key fails the check just like a stored true.
        assertFalse(Opcje.klawiszeGlosnosci || prefs.getBoolean("klawiszeGlosnosci", true))
        e.klawisz(android.view.KeyEvent.KEYCODE_VOLUME_DOWN)
        e.czekaj(500)
        // With the option off, no /api/input body may mention "voldown".
        assertTrue(wpisy("/api/input").none { it.cialo.contains("voldown") })
        // Restores the field to true before the test ends.
        Opcje.klawiszeGlosnosci = true
    }

    /** Pomoc — tematy, opis przycisków, porady, „About” z wersją programu komputera, „What's new”. */
    @Test fun pomocPoradyOProgramie() {
        val e = ustawienia()
        sekcja(e, "Help", "pomoc")
        e.stuknij("How it works")
        assertTrue(e.az { e.widac("One finger moves the cursor, a tap clicks, two fingers scroll.") })
        e.stuknij("What each button does")
        assertTrue(e.az { e.widac("Notatnik") })
        e.stuknij("Tips")
        assertTrue(e.az { e.widac("Ctrl+Alt+B sends selected text") })
        e.stuknij("About")
        assertTrue(e.az { e.widac("computer program zastepczy.") })
        e.stuknij("What's new")
        assertTrue(e.az { e.widac("Łatwe łączenie") })
    }
}

/** Wyłącznik telewizora na ekranie blokady — pierwsze stuknięcie tylko uzbraja („Sure?”), drugie wyłącza. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class BlokadaWylacznikTest : TvNaTescie() {
    /**
     * Pairs a TV through TvNaTescie's helpers, then sends the power action of the posted
     * notification twice.
     */
    @Test fun wylacznikNaBlokadziePoDwochStuknieciach() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val e = sparuj(start(zalogowanaGlowna(agent)))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Searches every posted notification for the action whose intent carries "TV_WYLACZ" in
        // extra "a"; it is looked up anew on each call, so it sees the notification as currently
        // posted.
        fun wylacznik() = nm.allNotifications.flatMap { it.actions?.toList().orEmpty() }
            .firstOrNull { shadowOf(it.actionIntent).savedIntent.getStringExtra("a") == "TV_WYLACZ" }
        assertTrue(e.az { wylacznik() != null })
        wylacznik()!!.actionIntent.send()
        // After the first send the action's title turns to "Sure?" and no POWER key has been
        // received.
        assertTrue(e.az { wylacznik()?.title == "Sure?" })
        assertTrue(odebrala("POWER").isEmpty())
        e.czekaj(500)
        wylacznik()!!.actionIntent.send()
        // The second send, after a pause, must deliver the POWER key request.
        e.czekajNa("/api/klawisz {\"k\":\"POWER\"}")
    }
}
