/*
 * Builds two Compose controls for the typing screen: a round 44 dp icon button and a floating
 * toolbar holding two capsule buttons. Every button acts on pointer Press rather than release and
 * consumes the event, so nothing beneath also handles it. The toolbar's first button calls
 * AutoKor.koniecSlowa and then switches Sterowanie to "mysz". The second flips
 * Opcje.padNaGorzePisz and saves it under the same key. Colours and shapes come from Kawa and
 * Wzor.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// Okrągły przycisk pomocniczy z ikoną; wciśnięcie wywołuje aktualny klik.
@Composable
private fun OkraglyPrzycisk(ik: String, akcent: Boolean, klik: () -> Unit) {
    // The pointer coroutine is keyed only on ik, so it is not restarted when a new klik arrives;
    // reading through this state makes it call the latest lambda.
    val klikTeraz by rememberUpdatedState(klik)
    Box(
        modifier = Modifier.size(44.dp)
            .background(if (akcent) Kawa.akcent else Kawa.karta.copy(alpha = 0.9f), if (Wzor.miekkie) CircleShape else Wzor.przycisk(44.dp))
            .pointerInput(ik) {
                awaitPointerEventScope {
                    while (true) {
                        val zdarzenie = awaitPointerEvent()
                        // Only Press fires the action, so it runs the moment a finger lands; Move
                        // and Release events are read, ignored, and the loop waits again.
                        if (zdarzenie.type == PointerEventType.Press) {
                            zdarzenie.changes.forEach { it.consume() }
                            klikTeraz()
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) { Ik(ik, if (akcent) Kawa.naAkcencie else Kawa.tekst) }
}

// Pasek narzędzi pisania: tryb myszy i przełącznik położenia pada przy pisaniu (padNaGorzePisz)
@Composable
private fun NarzedziaPisania() {
    Row(
        modifier = Modifier
            .background(Kawa.karta.copy(alpha = 0.9f), Wzor.wyspa)
            .krawedzMetalu(Wzor.wyspa)
            .padding(4.dp)
            .pointerInput(Unit) {
                // pochłania dotyk, żeby nie przechodził pod pasek
                awaitPointerEventScope {
                    // Consumes every event of any type, including touches that fall between or
                    // beside the buttons.
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each Triple is destructured into icon name, active flag and action.
        for ((ikona, aktywny, klik) in listOf(
            Triple("mouse-pointer", false) { AutoKor.koniecSlowa(); Sterowanie.ustawTryb("mysz"); Unit },
            Triple("arrow-up-down", false) { Opcje.padNaGorzePisz = !Opcje.padNaGorzePisz; Opcje.zapisz("padNaGorzePisz", Opcje.padNaGorzePisz); Unit },
        )) {
            Box(
                modifier = Modifier.size(46.dp, 40.dp)
                    .background(if (aktywny) Kawa.akcent else Color.Transparent, Wzor.kapsula)
                    .pointerInput(ikona, aktywny) {
                        awaitPointerEventScope {
                            while (true) {
                                val zdarzenie = awaitPointerEvent()
                                if (zdarzenie.type == PointerEventType.Press) {
                                    zdarzenie.changes.forEach { it.consume() }
                                    // Both actions read Opcje and call their targets at click
                                    // time, so each press toggles the current value rather than
                                    // one captured earlier.
                                    klik()
                                }
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Ik(ikona, if (aktywny) Kawa.naAkcencie else Kawa.tekst) }
        }
    }
}
