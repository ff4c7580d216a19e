/*
 * Holds a Compose-observed flag for whether field editing is open, reset from `Opcje.edycjaPin` by
 * `start`.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Stan otwarcia edycji pola; przy starcie brany z opcji `edycjaPin`. */
object EdycjaPola {
    var otwarte by mutableStateOf(false)

    fun start() {
        otwarte = Opcje.edycjaPin
    }
}
