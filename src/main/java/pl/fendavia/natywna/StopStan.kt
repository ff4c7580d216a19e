/*
 * Sends the hard stop through Pilot and reports the outcome with Sterowanie.pokaz. trzyma is
 * cleared first, even when no body can be built.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Stop
import pl.fendavia.lacze.Wynik

/** Twardy stop: zamyka wszystko przez /api/stop. */
object StopStan {
    val wylaczony: Boolean
        get() = !Stop.dostepny(Pilot.droga)

    var trzyma by mutableStateOf(false)

    fun twardy(zrodlo: String) {
        trzyma = false
        val cialo = Stop.cialoTwardego(zrodlo, Pilot.droga) ?: return
        Pilot.wyslij("/api/stop", cialo) { w ->
            val k = (w as? Wynik.Blad)?.kod
            if (w is Wynik.Ok) Sterowanie.pokaz(tr(Stop.komunikat("twardy"), "Everything closed"))
            else Sterowanie.pokaz(tr(Stop.komunikatBledu(k), if (k == 429) "Too fast" else "Didn't work"), true)
        }
    }

    val uzbrojony: Boolean
        get() = false
}
