/*
 * Keeps the clipboard history as Compose state, so both views recompose when it changes. odswiez
 * reads the list with a GET through Pilot.obok and replaces wpisy. polecenie sends an action with
 * a POST and then reloads through odswiez, and zamknij clears everything. info and zly hold the
 * latest message and whether it reports an error.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.HistoriaSchowka
import pl.fendavia.lacze.Wynik

/**
 * Stan historii schowka — wspólny dla listy w Ustawieniach i okna.
 * Odczyt przez GET, a usuwania i „wklej/skopiuj na komputerze”
 * przez POST /api/clipboard/historia. `sekcja`/`okno` mówią, czy historia
 * jest gdzieś widoczna.
 */
object HistoriaStan {
    val wpisy = mutableStateListOf<HistoriaSchowka.Wpis>()
    var wczytane by mutableStateOf(false)
    var sekcja by mutableStateOf(false)
    var okno by mutableStateOf(false)
    var wybrany: String? by mutableStateOf(null)
    var info: String by mutableStateOf("")
    var zly: Boolean by mutableStateOf(false)
    /**
     * Set before the GET and cleared in its callback, so calls to odswiez made while one is
     * pending are dropped, not queued.
     */
    private var wDrodze = false

    val widac: Boolean get() = sekcja || okno

    private fun opisz(t: String, blad: Boolean = false) {
        info = t; zly = blad
    }

    fun odswiez() {
        if (wDrodze) return
        wDrodze = true
        Pilot.obok("GET", "/api/clipboard/historia", null) { w ->
            wDrodze = false
            when (w) {
                is Wynik.Ok -> {
                    val l = HistoriaSchowka.odczytaj(w.json)
                    wpisy.clear(); wpisy.addAll(l)
                    // Zaznaczenie znika, gdy wybranego wpisu nie ma już na liście.
                    if (wybrany != null && l.none { it.id == wybrany }) wybrany = null
                    // Only a successful read sets this flag; on an error the previous list and
                    // flag stay as they were.
                    wczytane = true
                }
                is Wynik.Blad -> opisz(HistoriaSchowka.opisBledu(w.kod), blad = true)
                is Wynik.BrakSieci ->
                    opisz(tr("Brak połączenia z komputerem", "No connection to the computer"), blad = true)
                // PIN, lockout and the rest are handled by Pilot.obok itself.
                else -> {}
            }
        }
    }

    /** Usuń/wklej/skopiuj. Po sukcesie pokazuje [ok] i odświeża listę;
     *  404 = wpis zniknął po stronie komputera — odśwież. */
    fun polecenie(akcja: String, id: String?, ok: String) {
        // When cialo gives null, nothing is sent and no message changes.
        val cialo = HistoriaSchowka.cialo(akcja, id) ?: return
        Pilot.obok("POST", "/api/clipboard/historia", cialo) { w ->
            when (w) {
                is Wynik.Ok -> {
                    opisz(ok)
                    // After "komputer" the selection is kept; any other action clears it before
                    // the reload.
                    if (akcja != "komputer") wybrany = null
                    odswiez()
                }
                is Wynik.Blad -> {
                    opisz(HistoriaSchowka.opisBledu(w.kod), blad = true)
                    // Reloading after a 404 drops the vanished entry, while the error text stays
                    // shown.
                    if (w.kod == 404) odswiez()
                }
                is Wynik.BrakSieci ->
                    opisz(tr("Brak połączenia z komputerem", "No connection to the computer"), blad = true)
                // PIN, lockout and the rest are handled by Pilot.obok itself.
                else -> {}
            }
        }
    }

    fun zamknij() {
        sekcja = false; okno = false
        wybrany = null
        wpisy.clear()
        wczytane = false
        info = ""
    }
}
