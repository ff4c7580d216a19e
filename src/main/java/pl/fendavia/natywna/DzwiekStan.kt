/*
 * Keeps the state of the sound dialog in Compose mutable state, so DzwiekOkno recomposes whenever
 * a network callback changes it. The order is otworz to reset and open, then the dialog's pobierz
 * to fetch, then wybierz to send a choice. Results arrive through callbacks passed to Pilot, which
 * only write these fields.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Dzwiek
import pl.fendavia.lacze.Urzadzenie
import pl.fendavia.lacze.Wynik

/** Stan okna „Dźwięk": lista wyjść audio i ich wybór. */
object DzwiekStan {
    var okno by mutableStateOf(false)
    var lista by mutableStateOf<List<Urzadzenie>>(emptyList())
    var komunikat by mutableStateOf("")
    var zly by mutableStateOf(false)
    /**
     * Plain field, not observed state: it only blocks overlapping switch requests and never
     * redraws anything.
     */
    private var zajete = false

    fun otworz() {
        // Clearing the list makes the dialog show the loading text until pobierz answers.
        lista = emptyList(); komunikat = tr("Pobieram listę…", "Loading the list…"); zly = false; okno = true
    }

    fun pobierz() {
        Pilot.obok("GET", "/api/dzwiek", null) { w ->
            val l = (w as? Wynik.Ok)?.let { Dzwiek.lista(it.tresc) }
            if (l != null) {
                lista = l
                komunikat = if (l.isEmpty()) tr("Komputer nie widzi żadnego urządzenia dźwięku",
                    "The computer sees no audio device") else ""
                // An empty list counts as a problem, so its message is coloured as an error.
                zly = l.isEmpty()
            } else {
                lista = emptyList()
                komunikat = if ((w as? Wynik.Blad)?.kod == 503)
                    tr("Komputer nie podał listy urządzeń", "The computer did not provide a device list")
                else tr("Brak połączenia z komputerem", "No connection to the computer")
                zly = true
            }
        }
    }

    /** Kliknięcie aktywnego wyjścia zamyka okno bez wysyłania; kolejny wybór jest pomijany,
     *  dopóki poprzedni nie wróci. */
    fun wybierz(u: Urzadzenie) {
        // While zajete is set, a tap is ignored rather than queued.
        if (zajete) return
        if (u.aktywne) { okno = false; return }
        // When no body can be built, nothing is sent and zajete stays false.
        val cialo = Dzwiek.cialo(u.id, lista) ?: return
        zajete = true
        Pilot.wyslij("/api/dzwiek", cialo) { w ->
            zajete = false
            if (w is Wynik.Ok) {
                val wyjscia = Dzwiek.zmiana(w.tresc)
                okno = false
                Sterowanie.pokaz(
                    wyjscia?.let { Dzwiek.dymek(it) } ?: tr("Dźwięk przełączony", "Sound switched"),
                    ms = 3000)
            } else {
                // Failures that are not Wynik.Blad map to code 0.
                val kod = (w as? Wynik.Blad)?.kod ?: 0
                komunikat = Dzwiek.opisBledu(kod)
                zly = true
                // If the refetch returns a non-empty list, pobierz sets komunikat to empty, so
                // this error text disappears.
                if (kod == 404) pobierz()  // 404: pobierz listę od nowa
            }
        }
    }
}
