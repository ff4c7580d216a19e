/*
 * Shows slot lists as titled groups of tappable chips. Grupa writes the title, then wraps one Chip
 * per slot across rows, marking a chip selected when its slot id is in zaznaczone. Tapping only
 * reports the slot through wybierz, so a chip changes look only after the caller passes an updated
 * list.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Slot

/** Tytuł i rząd chipów; zaznaczone są sloty, których id jest na liście. */
@Composable
internal fun Grupa(tytul: String, sloty: List<Slot>, zaznaczone: List<String>, wybierz: (Slot) -> Unit) {
    Text(
        tytul,
        modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
        color = Kawa.tekstCichy,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        for (s in sloty) {
            // Membership is a plain list search, so with zaznaczone ["a"] and slots a and b only a
            // is highlighted.
            Chip(s.nazwa, s.id in zaznaczone) { wybierz(s) }
        }
    }
}

/** Przycisk-chip do wielokrotnego wyboru. */
@Composable
fun Chip(napis: String, wl: Boolean, klik: () -> Unit) {
    // Selected chips get the accent fill alone; unselected ones get the card fill, the
    // krawedzMetalu edge and, when Wzor.miekkie is true, a 1 dp line border, all in the same 44 dp
    // button shape.
    val aktualnyKlik = rememberUpdatedState(klik)
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .background(
                if (wl) Kawa.akcent else Kawa.karta,
                Wzor.przycisk(44.dp)
            )
            .then(
                if (!wl) Modifier.krawedzMetalu(Wzor.przycisk(44.dp))
                else Modifier
            )
            .then(
                if (!wl && Wzor.miekkie) Modifier.border(1.dp, Kawa.linia, Wzor.przycisk(44.dp))
                else Modifier
            )
            .pointerInput(napis, wl) {
                awaitPointerEventScope {
                    // Klik dopiero po puszczeniu palca, bez anulowania gestu
                    while (true) {
                        awaitFirstDown()
                        // A null result means the press was cancelled or consumed, so klik is
                        // skipped and the loop waits for the next press.
                        if (waitForUpOrCancellation() != null) aktualnyKlik.value()
                    }
                }
            }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The text colour also follows wl, so the label stays readable on the accent fill.
        Text(napis, color = if (wl) Kawa.naAkcencie else Kawa.tekst, fontSize = 14.sp)
    }
}
