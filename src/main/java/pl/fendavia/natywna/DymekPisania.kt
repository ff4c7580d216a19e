/*
 * Builds the remote's typing panel as a card-styled column: a row of edit buttons above the typing
 * keys. The buttons and the navigation helper act on two shared objects: Pole holds the local
 * field and Sterowanie sends key combinations to the computer.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Panel pisania: rzad edycji (Wklej / Na komp. / Wyczysc) nad klawiszami pisania,
 *  w jasnym dymku karty. */
@Composable
fun DymekPisania(modifier: Modifier) {
    // Padding comes after kosteczka in the chain, so the 8 dp inset sits inside the card's
    // styling.
    Column(
        modifier = modifier.kosteczka(Kawa.karta, Wzor.karta).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rzad edycji: "Wklej" bierze schowek z telefonu; "Na komp." wysyla Ctrl+V
        // na komputerze i zaczyna pole od nowa; "Wyczysc" czysci pole.
        Row(
            modifier = Modifier.fillMaxWidth().height(46.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MalyPrzycisk("Wklej", Modifier.weight(1.1f)) { Pole.wklejZTelefonu() }
            MalyPrzycisk("Na komp.", Modifier.weight(1.3f)) {
                // Ctrl+V is sent before the field is reset.
                Sterowanie.keys(listOf("ctrl", "v"))
                Pole.odNowa()
            }
            // Only this button shows its icon alone.
            MalyPrzycisk("Wyczyść", Modifier.weight(1.1f), tylkoIkona = true) { Pole.wyczysc() }
        }
        KlawiszePisania()
    }
}


/** Nawigacja: jeden klawisz z warstwami modyfikatorow
 *  (shift = zaznaczanie, ctrl = po slowie). */
internal fun nawig(k: String) {
    // Every navigation press resets the field before its keystroke is sent.
    Pole.odNowa()
    // listOfNotNull drops disabled modifiers and keeps shift before ctrl before the key. For
    // example, with zaznacz true and slowo false, nawig("left") sends ["shift", "left"].
    Sterowanie.keys(
        listOfNotNull(
            "shift".takeIf { Sterowanie.Nawigacja.zaznacz },
            "ctrl".takeIf { Sterowanie.Nawigacja.slowo },
            k,
        )
    )
}
