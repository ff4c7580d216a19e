/*
 * Draws the fold arrow for one TV panel, reading and flipping the open flags shared on Tv.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Arrow that folds the lower or upper TV panel in and out. It is hidden when the panel
// has at most one row; a tap flips the panel's open state and gives a short vibration.
@Composable
private fun StrzalkaTv(dol: Boolean) {
    // The row count is asked with the inverse of Opcje.klodka, so changing that option can show or
    // hide the arrow.
    val ile = Tv.uklad.ileRzedow(dol, !Opcje.klodka)
    if (ile <= 1) return // jeden rząd nie ma co się wysuwać
    val otw = if (dol) Tv.otwDol else Tv.otwGora
    Box(
        Modifier.size(64.dp, 32.dp).clickable {
            if (dol) Tv.otwDol = !Tv.otwDol else Tv.otwGora = !Tv.otwGora
            Sterowanie.wibruj(10)
        },
        contentAlignment = Alignment.Center,
    ) {
        Box(strzalkaWysuwana(Modifier.size(40.dp, 22.dp)), contentAlignment = Alignment.Center) {
            // The arrow points down when the open flag equals dol: an open lower panel (true,
            // true) and a closed upper one (false, false) both show chevron-down.
            val jestWewn = (otw == dol)
            Ik(
                if (jestWewn) "chevron-down" else "chevron-up",
                Mat.teraz(Kawa.padTlo).ikona, null, 16.dp,
            )
        }
    }
}
