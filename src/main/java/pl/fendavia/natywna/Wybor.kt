/*
 * Holds the slot picker's state as Compose state, so readers recompose on every change. Both
 * openers set every destination field before setting otwarte.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Slot

/** Stan okna wyboru slotu: [indeks] i [zestaw] mówią, dokąd trafia wybór, albo [dla] –
 *  funkcja dla wybranego slotu. */
object Wybor {
    var otwarte by mutableStateOf(false)
    var indeks by mutableStateOf<Int?>(null)
    var zestaw by mutableStateOf<Zestaw?>(null)
    var dla by mutableStateOf<((Slot) -> Boolean)?>(null)

    /**
     * dla is cleared so only indeks and zestaw describe where the choice goes.
     */
    fun otworz(i: Int?, z: Zestaw? = null) {
        indeks = i; zestaw = z; dla = null; otwarte = true
    }

    /** Otwiera wybór, w którym wybrany [Slot] trafia do [f]. */
    fun otworzDla(f: (Slot) -> Boolean) {
        // indeks and zestaw are cleared, leaving the function as the only destination.
        indeks = null; zestaw = null; dla = f; otwarte = true
    }
}
