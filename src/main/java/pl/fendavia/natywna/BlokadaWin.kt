/*
 * Tracks whether the Windows computer reports itself locked and sends a typed PIN on request.
 * Status results go through przyjmij, which posts the Compose state changes to the main thread.
 * After a 404, pytac holds back status queries for a minute. wpisz sends the digits and sends
 * Enter only after the text succeeds. It uses wysyla to block overlapping sends and reports
 * failures through Sterowanie.pokaz.
 */
package pl.fendavia.natywna

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.Wynik

/**
 * Asystent blokady Windows: stan blokady ze statusu komputera
 * i wpisywanie PIN-u na jawne żądanie.
 */
object BlokadaWin {
    /** Czy pytać o stan blokady: tylko drogą domową i poza ciszą po 404. */
    fun pytac(profil: String, droga: Droga): Boolean =
        droga == Droga.DOM && SystemClock.elapsedRealtime() >= ciszaDo

    /**
     * Przetwarza wynik statusu: po 404 minuta ciszy, po odpowiedzi
     * — stan blokady (zablokowany) i dostępność (dostepny).
     */
    fun przyjmij(w: Wynik) {
        if (w is Wynik.Blad && w.kod == 404) {
            // A 404 at elapsedRealtime 100000 ms makes pytac return false until 160000 ms.
            ciszaDo = SystemClock.elapsedRealtime() + 60_000L
        }
        val dom = (w as? Wynik.Ok)?.json
        val z = dom?.optBoolean("zablokowany", false) ?: false
        val d = dom?.optBoolean("dostepny", false) ?: false
        // Only Ok and Blad change state; for a Blad, dom is null, so both flags become false.
        if (w is Wynik.Ok || w is Wynik.Blad) {
            glowny.post {
                zablokowany = z
                dostepny = d
                // Once the computer is unlocked, the PIN window is closed as well.
                if (!z) okno = false
            }
        }
    }

    /** Czyści stan blokady i zamyka okno PIN-u. */
    fun zapomnij(): Boolean = glowny.post {
        zablokowany = false
        okno = false
    }

    /**
     * Wysyłka PIN-u: same cyfry (najwyżej 16) jako `text`, a po powodzeniu
     * jeden Enter.
     */
    fun wpisz(pin: String) {
        // Non-digits are dropped and the rest is capped at 16, so "12a34" becomes "1234".
        val cyfry = pin.filter { it in '0'..'9' }.take(16)
        // The window closes before any check, so even an empty PIN dismisses it.
        okno = false
        if (cyfry.isEmpty()) return
        // wysyla stays true until the last callback clears it, so a call made during a send
        // returns silently.
        if (wysyla) return
        wysyla = true
        val pakiet = JSONObject().put("t", "text").put("text", cyfry).put("blokada", true)
        Pilot.wyslij("/api/input", pakiet, true) { w ->
            if (w !is Wynik.Ok) {
                wysyla = false
                Sterowanie.pokaz(opis(w), true, 4_000L)
                return@wyslij
            }
            val enter = JSONObject().put("t", "keys")
                .put("keys", JSONArray(listOf("enter")))
                .put("blokada", true)
            // Enter goes out only after the digits were accepted; here a 409 also counts as
            // success.
            Pilot.wyslij("/api/input", enter, true) { w2 ->
                wysyla = false
                if (w2 is Wynik.Ok || (w2 is Wynik.Blad && w2.kod == 409)) {
                    Sterowanie.pokaz(tr("PIN wpisany", "PIN entered"))
                } else {
                    Sterowanie.pokaz(opis(w2), true, 4_000L)
                }
            }
        }
    }

    private fun opis(w: Wynik): String = when {
        w is Wynik.Blad && w.kod == 409 -> tr(
            "Nie wpisano: komputer nie jest zablokowany albo za dużo prób (poczekaj minutę)",
            "Not entered: the computer is not locked or too many tries (wait a minute)"
        )
        w is Wynik.Blad && w.kod == 503 -> tr(
            "Nie wiem, czy PIN doszedł: spójrz na ekran komputera, zanim spróbujesz znowu",
            "Not sure the PIN arrived: look at the computer screen before trying again"
        )
        else -> tr("Nie udało się wpisać PIN-u", "Could not enter the PIN")
    }

    /**
     * przyjmij and zapomnij post their state writes here, so Compose state changes on the main
     * looper.
     */
    private val glowny = Handler(Looper.getMainLooper())

    // Do kiedy (elapsedRealtime) nie pytać: ustawiane po 404.
    @Volatile private var ciszaDo = 0L

    /** Stan blokady ze statusu komputera. */
    var zablokowany by mutableStateOf(false)
    /**
     * dostepny comes from the same status, okno marks the PIN window as open, and wysyla is true
     * while a PIN send is in flight.
     */
    var dostepny by mutableStateOf(false)
    var okno by mutableStateOf(false)
    var wysyla by mutableStateOf(false)
}
