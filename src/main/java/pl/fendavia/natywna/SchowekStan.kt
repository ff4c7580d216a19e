/*
 * Holds the state of the computer clipboard window as Compose state and fetches its text with a
 * GET to /api/clipboard through Pilot.obok. The wDrodze flag allows one request at a time. The
 * callback clears the flag, then stores the text and the truncated flag, or reports an error only
 * for manual reads.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Wynik

/** Schowek komputera — stan okna i pobieranie tekstu. */
object SchowekStan {
    private var wDrodze = false
    var widac by mutableStateOf(false)
    var tekst by mutableStateOf("")
    var uciety by mutableStateOf(false)
    var info by mutableStateOf("") // „czytam…" / co poszło nie tak

    /** `reczne` = pokaż stan „czytam…" i błąd odczytu. */
    fun pytaj(reczne: Boolean = false) {
        // A call made while a request is pending is dropped, not queued, so a manual read at that
        // moment shows no "Reading…" message.
        if (wDrodze) return
        wDrodze = true
        if (reczne) info = tr("Czytam…", "Reading…")
        Pilot.obok("GET", "/api/clipboard", null) { w ->
            wDrodze = false
            when (w) {
                is Wynik.Ok -> {
                    // A missing or non-string text field becomes empty, which selects the
                    // empty-clipboard message below. Longer text is cut to 20000 characters.
                    tekst = (w.json?.opt("text") as? String ?: "").take(20000)
                    uciety = w.json?.optBoolean("truncated") == true
                    info =
                        if (tekst.isEmpty()) {
                            tr(
                                "Schowek komputera jest pusty (albo nie ma w nim tekstu).",
                                "The computer's clipboard is empty (or has no text).",
                            )
                        } else {
                            ""
                        }
                }
                else -> {
                    if (reczne) {
                        info = tr("Nie mogę odczytać schowka komputera", "Can't read the computer's clipboard")
                    }
                }
            }
        }
    }

    /**
     * uciety is not reset here and keeps its last value until the next successful read.
     */
    fun zamknij() {
        widac = false
        tekst = ""
        info = ""
    }
}
