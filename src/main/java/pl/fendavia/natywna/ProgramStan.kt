/*
 * Keeps the Compose-observed state of the remote view of the computer's top window and turns the
 * user's gestures into window commands. pytaj polls the computer for the top window, stores the
 * parsed reply in teraz, and returns how long to wait before the next poll. Window actions such as
 * switching, closing, minimizing and maximizing post to /api/otworz/okno, and every reply calls
 * pytaj again so teraz follows the change. Each gesture has a required order: wyborPoczatek comes
 * before wyborRuch and wyborKoniec, and chwyc comes before chwytRuch and chwytKoniec, because each
 * start call sets up the state its follow-up calls read.
 */
package pl.fendavia.natywna

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.roundToInt
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.Karuzela
import pl.fendavia.lacze.KolorProgramu
import pl.fendavia.lacze.NaWierzchu
import pl.fendavia.lacze.OtwOkno
import pl.fendavia.lacze.Otworz
import pl.fendavia.lacze.Przystanek
import pl.fendavia.lacze.Wynik

// Stan programu na wierzchu komputera: pytanie o aktywne okno, lista okien,
// przelaczanie miedzy oknami, zamykanie przez kosz i pozycja paska.
object ProgramStan {
    /**
     * Length of the pause after a hard 4xx reply; until it ends, pytaj sends nothing and returns
     * 2000.
     */
    private const val BRAK_MS = 15000L
    private const val TUNEL_MS = 2000L

    /**
     * Changed only by pytaj's reply handling and by wyczysc; a failing poll can also null it.
     */
    var teraz: NaWierzchu? by mutableStateOf(null); private set
    val karuzela = Karuzela({ SystemClock.uptimeMillis() })
    /**
     * The stop just switched to, shown until pytaj sees that stop on top or podgladDo passes.
     */
    var podglad: Przystanek? by mutableStateOf(null); private set
    var chwyt: NaWierzchu? by mutableStateOf(null); private set
    var chwytGdzie by mutableStateOf(Offset.Zero); private set
    var chwytNaKoszu by mutableStateOf(false); private set
    /**
     * Set by the UI; while it is empty (Rect.Zero), no drop ever counts as being on the trash.
     */
    var kosz = Rect.Zero
    /**
     * While false, a drag that ends off the trash leaves the bar where it was.
     */
    var przenosna = false
    var wybor by mutableStateOf<List<Przystanek>>(emptyList()); private set
    var wyborGdzie by mutableStateOf(0f); private set
    /**
     * wyborStart is the middle index where the slide began; wyborBiezacy is the index of the
     * current window, or -1 if it is not in the list.
     */
    private var wyborStart = 0
    private var wyborBiezacy = -1
    // pozycja palca na poczatku chwytu, z niej liczone przesuniecie paska
    private var chwytStart = Offset.Zero
    // rozmiar obszaru w dp, ogranicza przesuniecie paska
    var padDp = Offset.Zero
    // po 3 chybionych pytaniach z rzedu okno na wierzchu znika, a pytamy rzadziej
    private var bledy = 0
    // po twardym 4xx pytanie wraca dopiero po przerwie
    private var brakDo: Long = 0L
    fun odNowa() { bledy = 0; brakDo = 0 }
    // czysci stan widoku i bezpiecznika
    fun wyczysc() {
        teraz = null; podglad = null; wybor = emptyList(); chwyt = null; chwytNaKoszu = false
        zamknijListe(); odNowa()
    }
    /**
     * Rounds and clamps; an empty list still gives 0. Example: wyborGdzie 2.6 with 5 entries gives
     * 3.
     */
    val wyborNr: Int get() = wyborGdzie.roundToInt().coerceIn(0, maxOf(0, wybor.size - 1))
    val wybrany: Przystanek? get() = wybor.getOrNull(wyborNr)

    // --- wybor okna przesuwaniem po karuzeli, obecne okno w srodku listy
    fun wyborPoczatek(): Boolean {
        // srodek is the current window's index in kol, or negative when it is absent.
        val (kol, srodek) = karuzela.lista(OtworzStan.okna, OtworzStan.ekrany, teraz)
        // With fewer than two windows there is nothing to choose, so it only buzzes.
        if (kol.size < 2) { Sterowanie.wibruj(5); return false }
        if (!wKarcie()) zamknijListe()
        val n = kol.size; val rdzen = n / 2
        // Rotates the list so kol[srodek] lands at rdzen; the double modulo keeps negative shifts
        // in range. Example: n=5, rdzen=2, srodek=4 gives k=-2, so position 2 takes
        // kol[(2+2)%5]=kol[4].
        val obr = (rdzen - maxOf(0, srodek)).let { k -> List(n) { kol[((it - k) % n + n) % n] } }
        // When the current window is missing, ending in the middle still counts as a switch.
        wybor = obr; wyborStart = rdzen; wyborBiezacy = if (srodek >= 0) rdzen else -1
        wyborGdzie = rdzen.toFloat()
        Sterowanie.wibruj(10); return true
    }
    fun wyborRuch(kroki: Float) {
        if (wybor.isEmpty()) return
        val przed = wyborNr
        // kroki is the total offset from the start, not a step since the last call; it is clamped
        // to the list ends.
        wyborGdzie = (wyborStart + kroki).coerceIn(0f, wybor.size - 1f)
        if (wyborNr != przed) Sterowanie.wibruj(5)
    }
    fun wyborKoniec(anuluj: Boolean = false) {
        // Both values are read before wybor is cleared, because wybrany and wyborNr depend on it.
        val komu = wybrany; val ten = wyborNr == wyborBiezacy
        wybor = emptyList()
        // Ending on the current window, or cancelling, sends no request.
        if (!anuluj && !ten && komu != null) naPrzystanek(komu)
    }

    fun przesun(kierunek: Int) {
        val cel = karuzela.przystanek(OtworzStan.okna, OtworzStan.ekrany, teraz, kierunek)
        // No stop in that direction: a short buzz and nothing else.
        if (cel == null) { Sterowanie.wibruj(5); return }
        naPrzystanek(cel)
    }

    // po przelaczeniu pokazujemy podglad, az wierzch sie zmieni albo minie czas
    fun naPrzystanek(p: Przystanek) {
        // p.ekran chooses the "ekran" mode over "wierzch"; a null body means no request can be
        // built.
        val body = Otworz.cialoOkno(p.okno.okno, if (p.ekran) "ekran" else "wierzch")
        if (body == null) { Sterowanie.wibruj(5); return }
        podglad = p
        // Preview deadline: 1500 ms from now, in uptime.
        podgladDo = SystemClock.uptimeMillis() + 1500
        Sterowanie.wibruj(10)
        Pilot.wyslij("/api/otworz/okno", body, true) { wynik ->
            if (wynik !is Wynik.Ok) {
                // On failure the preview is dropped and the window list is asked for again, since
                // the window may be gone.
                podglad = null
                Sterowanie.pokaz(when {
                    wynik is Wynik.Blad && (wynik).kod == 404 -> tr("Tego okna już nie ma", "That window is gone")
                    wynik is Wynik.Blad && (wynik).kod == 429 -> tr("Za szybko, poczekaj chwilę", "Too fast, wait a moment")
                    else -> tr("Nie udało się przełączyć", "Could not switch")
                }, true); OtworzStan.pytajOkna()
            }
            // Runs on success and on failure, so teraz is checked right away; the returned delay
            // is ignored here.
            pytaj()
        }
    }
    private var podgladDo = 0L

    // --- chwyt paska: upuszczenie na koszu zamyka okno, gdzie indziej przestawia pasek
    fun chwyc(gdzie: Offset): Boolean {
        // The start point is recorded even when the drag is then refused.
        chwytStart = gdzie
        val dzis = teraz ?: return false
        // No drag while a switch preview is pending, since teraz may not yet show the new window.
        if (podglad != null) return false
        // A group of windows cannot be closed by one drop; the list (or the card, in card layout)
        // is opened so one can be picked.
        if (dzis.razem.isNotEmpty()) {
            Sterowanie.wibruj(15)
            Sterowanie.pokaz(tr("Kilka okien naraz: zamknij wybrane z listy",
                "Several windows at once: close the selected one from the list"))
            if (wKarcie()) rosnieDoOkna() else if (!lista) { lista = true; odswiezListe() }
            return false
        }
        if (!wKarcie()) zamknijListe()
        chwyt = dzis; chwytGdzie = gdzie; chwytNaKoszu = false
        Sterowanie.wibruj(20)
        return true
    }
    fun chwytRuch(gdzie: Offset, zapas: Float) {
        if (chwyt == null) return
        chwytGdzie = gdzie
        // The trash hit area grows by zapas on each side; an empty trash never matches.
        val nowy = !kosz.isEmpty && kosz.inflate(zapas).contains(gdzie)
        // Buzzes only when entering the trash, not when leaving it.
        if (nowy != chwytNaKoszu) { chwytNaKoszu = nowy; if (nowy) Sterowanie.wibruj(15) }
    }
    fun chwytKoniec(anuluj: Boolean = false) {
        // Captured before chwyt is cleared below; cancelling never closes.
        val j = chwyt; val naKoszu = chwytNaKoszu && !anuluj
        // przeciagniecie paska = przestawienie i zapisanie jego pozycji
        val ruch = chwytGdzie - chwytStart
        chwyt = null; chwytNaKoszu = false
        // A drop on the trash closes the window and never also moves the bar.
        if (naKoszu && j != null) zamknij(j)
        else if (!anuluj && j != null && przenosna) {
            val gestosc = Sterowanie.kontekst().resources.displayMetrics.density
            // Ignores moves under 12 dp. Example: at density 3, a 30 px move is 10 dp and leaves
            // the bar in place.
            if (ruch.getDistance() > 12 * gestosc) {
                // Offsets are kept in dp. Example: padDp.x=400 lets programDx range from -230 to
                // 40; padDp.y=600 lets programDy range from 0 to 460.
                Opcje.programDx = (Opcje.programDx + ruch.x / gestosc)
                    .coerceIn(-(padDp.x - 170f).coerceAtLeast(0f), 40f)
                Opcje.programDy = (Opcje.programDy + ruch.y / gestosc)
                    .coerceIn(0f, (padDp.y - 140f).coerceAtLeast(0f))
                Opcje.zapisz("programDx", Opcje.programDx.toDouble())
                Opcje.zapisz("programDy", Opcje.programDy.toDouble())
                Sterowanie.wibruj(15)
            }
        }
    }

    fun zamknij(t: NaWierzchu) {
        // If no body can be built it returns silently, without a buzz.
        val body = Otworz.cialoOkno(t.okno, "zamknij") ?: return
        Sterowanie.wibruj(20)
        Pilot.wyslij("/api/otworz/okno", body, true) { wynik ->
            Sterowanie.pokaz(
                if (wynik is Wynik.Ok) tr("Zamykam: ", "Closing: ") + t.nazwa.take(40)
                else when {
                    wynik is Wynik.Blad && (wynik).kod == 429 -> tr("Za szybko, poczekaj chwilę", "Too fast, wait a moment")
                    wynik is Wynik.Blad && (wynik).kod == 404 -> tr("Tego okna już nie ma", "That window is gone")
                    else -> tr("Nie udało się zamknąć", "Could not close")
                }, wynik !is Wynik.Ok, 1500)
            // Waits 500 ms before asking again, then refreshes both the top window and the list.
            glowny.postDelayed({ pytaj(); OtworzStan.pytajOkna() }, 500)
        }
    }

    fun zwin() = akcjaOkna("zwin")
    fun powieksz() = akcjaOkna("powieksz")

    // zwin/powieksz okna na wierzchu (409: tego okna nie da sie zwinac/powiekszyc).
    // Po akcji pytamy o swiezy wierzch i odswiezamy liste
    private fun akcjaOkna(akcja: String) {
        // Acts only on the window currently on top.
        val okno = teraz ?: return
        val body = Otworz.cialoOkno(okno.okno, akcja) ?: return
        Sterowanie.wibruj(10)
        Pilot.wyslij("/api/otworz/okno", body, true) { wynik ->
            when {
                wynik is Wynik.Ok -> {}
                wynik is Wynik.Blad && (wynik).kod == 409 ->
                    Sterowanie.pokaz(if (akcja == "zwin") tr("Tego okna nie da się zwinąć", "This window cannot be minimized")
                    else tr("Tego okna nie da się powiększyć", "This window cannot be maximized"), true)
                wynik is Wynik.Blad && (wynik).kod == 404 ->
                    Sterowanie.pokaz(tr("Tego okna już nie ma", "That window is gone"), true)
                wynik is Wynik.Blad && (wynik).kod == 429 ->
                    Sterowanie.pokaz(tr("Za szybko, poczekaj chwilę", "Too fast, wait a moment"), true)
                wynik is Wynik.Blad && (wynik).kod == 400 ->
                    Sterowanie.pokaz(tr("Komputer nie zna tego przycisku: zrestartuj pilota 🔄",
                        "The computer does not know this button: restart the pilot 🔄"),
                        true, 3500)
                else -> Sterowanie.pokaz(tr("Nie udało się", "Failed"), true)
            }
            // Whatever the outcome, the top window and the list are asked for again after 300 ms.
            glowny.postDelayed({ pytaj(); OtworzStan.pytajOkna() }, 300)
        }
    }

    // --- pelny ekran: F11 dla okna na wierzchu
    fun pelnyEkran() {
        // Sends no API request; it only sends the f11 key through Sterowanie.keys.
        teraz ?: return
        Sterowanie.wibruj(20)
        Sterowanie.pokaz(tr("Pełny ekran (F11)", "Full screen (F11)"), false, 1200)
        Sterowanie.keys(listOf("f11"), "pastylka")
    }

    /**
     * Runs the delayed refreshes on the main looper.
     */
    private val glowny = Handler(Looper.getMainLooper())

    // --- karta: uklad "rosnie", o ile nie trwa pisanie
    fun wKarcie(): Boolean = Opcje.uklad == "rosnie" && !Sterowanie.pisanie

    // --- lista okien: stuk otwiera i zamyka, poza karta
    var lista by mutableStateOf(false); private set
    fun otworzListe() { if (!lista) { lista = true; odswiezListe() } }
    /**
     * In card layout a tap calls rosnieOkno instead of opening or closing the list.
     */
    fun stuk() { Sterowanie.wibruj(10)
        if (wKarcie()) rosnieOkno()
        else if (lista) zamknijListe() else { lista = true; odswiezListe() }
    }
    /**
     * Does nothing while the list is closed; for a top window with karty it also fills the tab
     * menu, otherwise it drops the tabs.
     */
    fun odswiezListe() {
        if (!lista) return
        OtworzStan.pytajOkna()
        val dzis = teraz
        if (dzis != null && dzis.karty)
            OtworzStan.kartyDoMenu(OtwOkno(dzis.okno, dzis.nazwa, dzis.id, 1, true))
        else OtworzStan.zapomnijKarty()
    }
    fun zamknijListe() { if (lista) { lista = false; OtworzStan.zapomnijKarty() } }

    // pyta o okno na wierzchu i zwraca, za ile ms zapytac znowu
    fun pytaj(): Long {
        // During the 4xx pause no request goes out, but callers keep polling every 2000 ms.
        if (SystemClock.uptimeMillis() < brakDo) return 2000L
        // pytam stops requests from overlapping; a call made while one is pending just returns the
        // delay.
        if (!pytam) {
            pytam = true
            Pilot.obok("GET", "/api/otworz/wierzch", null, 3000L, true) { wynik ->
                pytam = false
                when (wynik) {
                    is Wynik.Ok -> {
                        // Any successful reply resets the failure count.
                        bledy = 0
                        val okno = KolorProgramu.wierzch((wynik).tresc)
                        // An empty reply clears teraz only on the second one in a row. Example:
                        // with teraz=A, the first null sets pustych=1 and A stays; the second null
                        // clears teraz.
                        if (okno == null) pustych++ else pustych = 0
                        if (okno != teraz && (okno != null || teraz == null || pustych >= 2)) {
                            teraz = okno
                        }
                        // podglad znika, gdy wierzch jest oknem przystanku albo minal czas
                        val pod = podglad
                        // Only successful replies clear the preview: either the top matches one of
                        // the stop's windows or its id, or the deadline has passed.
                        if (pod != null) {
                            if (SystemClock.uptimeMillis() < podgladDo) {
                                if (pod.okna.any { okno != null && it.okno == okno.okno })
                                    podglad = null
                                else if (pod.okno.id != null && okno?.id == pod.okno.id)
                                    podglad = null
                            } else podglad = null
                        }
                    }
                    else -> {
                        // 429 is ignored: it neither counts as a failure nor starts the pause.
                        if (!(wynik is Wynik.Blad && (wynik).kod == 429)) {
                            // Any other 4xx starts the 15 s pause; other failures count up, and
                            // the third in a row clears teraz.
                            if (wynik is Wynik.Blad && (wynik).kod in 400..499) {
                                brakDo = SystemClock.uptimeMillis() + BRAK_MS
                                teraz = null; podglad = null
                            } else { bledy++; if (bledy >= 3) { teraz = null; podglad = null } }
                        }
                    }
                }
            }
        }
        // Reads bledy before the async reply arrives: 4000 ms after three failures, TUNEL_MS over
        // the tunnel, 700 ms otherwise.
        return if (bledy >= 3) 4000L
        else if (Pilot.droga == Droga.TUNEL) TUNEL_MS
        else 700L
    }
    private var pytam = false
    private var pustych = 0   // pytan z rzedu bez aktywnego okna
}
