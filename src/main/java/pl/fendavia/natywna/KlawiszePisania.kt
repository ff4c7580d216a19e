/*
 * Builds a two-row on-screen panel of text-editing keys in Compose. Held buttons write their state
 * into flags on Sterowanie.Nawigacja, while tapped buttons pass key names to nawig, PrzyciskKasuj
 * or Sterowanie.keys, or call Pole. Both rows share a 46 dp height and 6 dp spacing, so buttons
 * line up by weight.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun KlawiszePisania() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // rząd: Zaznacz · Słowo · Początek · Koniec
        Row(Modifier.fillMaxWidth().height(46.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Zaznacz i Słowo = trzymane (sterowanie).
            PrzyciskTrzymany("Zaznacz", Modifier.weight(1f)) { Sterowanie.Nawigacja.zaznacz = it }
            // Like Zaznacz, this stores the value the held button passes straight into a shared
            // flag rather than sending a key.
            PrzyciskTrzymany("Słowo", Modifier.weight(1f)) { Sterowanie.Nawigacja.slowo = it }
            // Weight 1.15 out of a row total of 4.15 gives Początek about 28% of the width versus
            // about 24% for each neighbour, before spacing.
            MalyPrzycisk("Początek", Modifier.weight(1.15f)) { nawig("home") }
            MalyPrzycisk("Koniec", Modifier.weight(1f)) { nawig("end") }
        }
        // rząd: ⌫ Kasuj · Delete · Cofnij · Enter
        Row(Modifier.fillMaxWidth().height(46.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            PrzyciskKasuj("⌫", "backspace", Modifier.weight(1f))
            PrzyciskKasuj("Delete", "delete", Modifier.weight(1f))
            // Cofnij = Ctrl+Z (undo).
            MalyPrzycisk("Cofnij", Modifier.weight(1f), tylkoIkona = true) {
                Sterowanie.keys(listOf("ctrl", "z"))
                // Pole.odNowa is called only after the Ctrl+Z keys have been handed to
                // Sterowanie.keys.
                Pole.odNowa()
            }
            MalyPrzycisk("Enter", Modifier.weight(1f), tylkoIkona = true) { Pole.enter() }
        }
    }
}
