/*
 * Holds Compose-observable player state and sends every reply through przyjmij, whether it comes
 * from polling, the ?graja=1 probe or a control POST. Polling is throttled by wisi and ostatnio.
 * steruj sends a command, flips the pause flag at once and schedules two forced refreshes. The
 * oczekiwane/oczekiwaneDo pair keeps that early pause state against replies that arrive within
 * CZEKAJ_MS but still report the old state.
 */
package pl.fendavia.natywna

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.TerazGra
import pl.fendavia.lacze.TerazGraLogika
import pl.fendavia.lacze.Wynik

/**
 * Jedna wspolna wiedza o tym, co gra na komputerze: stan odtwarzacza
 * pobierany z /api/teraz-gra i sterowanie nim.
 */
object Odtwarzacz {

    /** Ostatni stan odtwarzacza; null, gdy go nie ma. */
    var dane by mutableStateOf<TerazGra?>(null)
    /**
     * Set by any failed or unreadable reply except 429. Only a parsed Ok reply clears it, together
     * with komunikat and tik.
     */
    var blad by mutableStateOf(false)
    /** Komunikat bledu; pusty, gdy wszystko w porzadku. */
    var komunikat by mutableStateOf("")

    /** Licznik zerowany przy kazdej udanej odpowiedzi. */
    var tik by mutableIntStateOf(0)

    /**
     * True while a /api/teraz-gra poll is pending. While it is set, odswiez sends nothing, even
     * when forced.
     */
    private var wisi = false
    /**
     * Holds the uptimeMillis of the last poll sent and feeds the 1500 ms throttle.
     */
    private var ostatnio = 0L

    // Oczekiwany stan pauzy po kliknieciu, trzymany do oczekiwaneDo mimo starszych odpowiedzi komputera.
    private var oczekiwane: Boolean? = null
    /**
     * Holds the uptimeMillis deadline after which a reply that contradicts oczekiwane is shown as
     * sent.
     */
    private var oczekiwaneDo = 0L
    private const val CZEKAJ_MS = 2500L

    /** Pyta komputer o stan, nie czesciej niz co 1,5 s, chyba ze wymus. */
    fun odswiez(wymus: Boolean = false) {
        val teraz = SystemClock.uptimeMillis()
        if (wisi) return
        // Example: with the last poll at 10000 and a call at 11200, the gap of 1200 is under 1500,
        // so nothing is sent unless wymus is true.
        if (!wymus && teraz - ostatnio < 1500) return
        wisi = true
        ostatnio = teraz
        Pilot.obok("GET", "/api/teraz-gra", null, cicho = true) { wynik ->
            wisi = false
            przyjmij(wynik)
        }
    }

    /**
     * This in-flight flag is separate from wisi, so the ?graja=1 probe and ordinary polling do not
     * block each other.
     */
    private var wejscieWisi = false

    /**
     * Pyta komputer, kto teraz gra (?graja=1). Zwraca liste identyfikatorow;
     * `null`, gdy sie nie udalo albo pytanie juz trwa.
     */
    fun sprawdzGrajace(gotowe: (List<String>?) -> Unit) {
        // A second call while one is pending gets null at once and is not queued.
        if (wejscieWisi) { gotowe(null); return }
        wejscieWisi = true
        Pilot.obok("GET", "/api/teraz-gra?graja=1", null, cicho = true) { wynik ->
            wejscieWisi = false
            przyjmij(wynik)
            // The reply also updates the shared state through przyjmij. A non-Ok or unparseable
            // reply passes null to gotowe.
            gotowe((wynik as? Wynik.Ok)?.let { TerazGraLogika.czytaj(it.tresc) }?.graja)
        }
    }

    /** Przyjmuje odpowiedz komputera: ustawia dane albo blad i komunikat. */
    private fun przyjmij(wynik: Wynik) {
        when (wynik) {
            is Wynik.Ok -> TerazGraLogika.czytaj(wynik.tresc)?.let { swiezy ->
                val prosilem = oczekiwane
                // The requested value is kept only while the deadline runs, swiezy.jest is true
                // and gra differs from the request. Otherwise oczekiwane is dropped. Example:
                // pause clicked at t=1000 sets oczekiwaneDo=3500, so a stale reply at t=1800 with
                // gra=true is shown with gra=false, while one at t=3600 is shown unchanged.
                val trzymac = prosilem != null && swiezy.jest &&
                    swiezy.gra != prosilem && SystemClock.uptimeMillis() < oczekiwaneDo
                if (!trzymac) oczekiwane = null
                dane = if (trzymac && prosilem != null) swiezy.copy(gra = prosilem) else swiezy
                tik = 0; blad = false; komunikat = ""
            } ?: run { blad = true; komunikat = tr("Dziwna odpowiedź komputera", "Strange reply from the computer") }
            is Wynik.Blad -> when {
                // Za duzo zapytan: to nie awaria, poprzedni stan zostaje.
                wynik.kod == 429 -> return
                // Komputer nie zna tej komendy - dane znikaja.
                wynik.kod == 404 -> { blad = true; dane = null
                    komunikat = tr("Komputer nie zna tej funkcji: zrestartuj pilota", "The computer does not know this function: restart BoberRemote") }
                wynik.kod == 503 -> { blad = true; dane = null
                    // Uses the server's description cut to 80 characters, or a fixed message when
                    // that description is blank.
                    komunikat = wynik.opis.take(80).ifBlank { tr("Okienko multimediów Windows nie odpowiada", "The Windows media panel is not responding") } }
                else -> { blad = true; komunikat = tr("Błąd komputera (${wynik.kod})", "Computer error (${wynik.kod})") }
            }
            else -> { blad = true; komunikat = tr("Brak połączenia z komputerem", "No connection to the computer") }
        }
    }

    /**
     * A button with a co value that TerazGraLogika.cialo turns into a body is POSTed. Otherwise
     * its klawisze go out as key presses. A button with neither only vibrates.
     */
    fun steruj(p: TerazGraLogika.Przycisk) {
        Sterowanie.wibruj(10)
        val cialo = p.co?.let { TerazGraLogika.cialo(it) }
        if (cialo != null) {
            // Only pause is shown early, and only when the state is already known. The CZEKAJ_MS
            // window in przyjmij protects this value.
            if (p.co == "pauza") dane?.let {  // od razu pokazujemy odwrotny stan pauzy
                dane = it.copy(gra = !it.gra)
                oczekiwane = !it.gra; oczekiwaneDo = SystemClock.uptimeMillis() + CZEKAJ_MS
            }
            Pilot.obok("POST", "/api/teraz-gra", cialo, cicho = true) { wynik ->
                przyjmij(wynik)
                if (wynik !is Wynik.Ok)
                    Sterowanie.pokaz(tr("Odtwarzacz nie odpowiada", "The player is not responding"), true)
            }
            // Both refreshes are forced past the 1500 ms throttle but are still skipped if a poll
            // is pending. Example: the refresh at 2700 lands after the 2500 ms window, so its
            // reply is shown as is.
            Handler(Looper.getMainLooper()).apply {  // dwa kolejne odswiezenia po komendzie
                postDelayed({ odswiez(true) }, 1200)
                postDelayed({ odswiez(true) }, 2700)
            }
        } else if (p.klawisze.isNotEmpty()) {
            Sterowanie.keys(p.klawisze)
        }
    }
}
