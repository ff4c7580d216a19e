/*
 * Sends Power view controls to /api/midi through Pilot.obok, with at most one request in flight
 * per CC number and one per note number. cc and nuta record busy numbers in sets. Their callbacks
 * free the number, report errors through wynik, then send whatever was queued in the meantime.
 * wart holds the last value per CC number as observable state.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONObject
import pl.fendavia.lacze.Wynik

/**
 * Kontrolki widoku Power wysylane jako MIDI przez /api/midi:
 * wartosci CC 0..127 na wybrany numer oraz nuty.
 */
object PowerMidi {
    const val KANAL = 1

    val wart = mutableStateMapOf<Int, Int>()
    private val wDrodze = HashSet<Int>()
    private val czeka = HashMap<Int, Int>()
    private val nutaWDrodze = HashSet<Int>()
    private val nutaPusc = HashSet<Int>()
    private var bladOd = 0L

    /** Komunikat o bledzie pokazywany najwyzej co 4 s. */
    private fun wynik(w: Wynik) {
        if (w !is Wynik.Blad) return
        val teraz = SystemClock.uptimeMillis()
        // Errors within 4000 ms of the last shown one are dropped: shown at 1000, skipped at 3000,
        // shown again at 5100. Successes never touch bladOd.
        if (teraz - bladOd < 4000) return
        bladOd = teraz
        val tekst = when (w.kod) {
            503 -> tr(
                "MIDI: potrzebny loopMIDI z portem „Pilot” (Instrukcja)",
                "MIDI: needs loopMIDI with a “Pilot” port (see the guide)",
            )
            429 -> tr("MIDI: za szybko, chwila przerwy", "MIDI: too fast, wait a moment")
            else -> tr("MIDI: komputer nie przyjął", "MIDI: the computer didn't accept it")
        }
        Sterowanie.pokaz(tekst, true)
    }

    private fun cialo(t: String, n: Int, v: Int): JSONObject =
        JSONObject()
            .put("t", t)
            .put("kanal", KANAL)
            .put("numer", n)
            .put("wartosc", v)

    /** Jedno zapytanie naraz na numer, ostatnia wartosc dociera zawsze. */
    fun cc(n: Int, v: Int) {
        val verniecie = v.coerceIn(0, 127)
        wart[n] = verniecie
        // While a request for n is out, only the newest value is kept: cc(7,10), cc(7,20),
        // cc(7,30) send 10 and then 30, and 20 is never sent.
        if (n in wDrodze) {
            czeka[n] = verniecie
            return
        }
        wDrodze += n
        Pilot.obok("POST", "/api/midi", cialo("cc", n, verniecie)) { w ->
            wDrodze -= n
            wynik(w)
            // Re-sending through cc repeats the in-flight check, so a value set during this
            // request starts the next request.
            czeka.remove(n)?.let { cc(n, it) }
        }
    }

    /**
     * Wlaczenie lub wylaczenie nuty [n]. Wlaczenie idzie najwyzej jedno
     * naraz na numer; wylaczenie w trakcie wlaczania czeka na jego koniec.
     */
    fun nuta(n: Int, wl: Boolean) {
        // A note-off that comes before its note-on's response is held in nutaPusc and sent from
        // the note-on callback, so the off never overtakes the on.
        if (!wl) {
            // Wylaczenie od razu; jesli wlaczenie jeszcze trwa,
            // zakolejkuj, zeby nie zginelo.
            if (n in nutaWDrodze) {
                nutaPusc += n
                return
            }
            Pilot.obok("POST", "/api/midi", cialo("nuta", n, 0).put("wl", false)) { wynik(it) }
            return
        }
        // Wlaczenie: blokada na numer.
        if (n in nutaWDrodze) return
        // Marks n busy until the response arrives; a second note-on for n in that time returns
        // early and is dropped, not queued.
        nutaWDrodze += n
        Pilot.obok("POST", "/api/midi", cialo("nuta", n, 127).put("wl", true)) { w ->
            nutaWDrodze -= n
            wynik(w)
            if (n in nutaPusc) {
                nutaPusc -= n
                nuta(n, false)
            }
        }
    }
}
