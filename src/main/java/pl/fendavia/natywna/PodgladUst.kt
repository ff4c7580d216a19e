/*
 * Holds a Compose-observable flag for whether the settings preview is open, and switches
 * Sterowanie.ekran and Ust.otwarta alongside it.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Stan otwarcia podglądu ustawień. */
object PodgladUst {
    var otwarty by mutableStateOf(false)
        /**
         * Only otworz, zamknij and porzuc change the flag, so screen switches stay paired with it.
         */
        private set

    /** Zamyka pole ustawień, otwiera podgląd i przechodzi na ekran pilota. */
    fun otworz() {
        UstPole.zamknij()
        otwarty = true
        Sterowanie.ekran = "pilot"
    }

    /** Zamyka podgląd, otwiera sekcję „przyciski” i wraca do „Więcej". */
    fun zamknij() {
        otwarty = false
        Ust.otwarta = "przyciski"
        Sterowanie.ekran = "wiecej"
    }

    /** Zamyka podgląd bez zmiany ekranu. */
    fun porzuc() { otwarty = false }
}
