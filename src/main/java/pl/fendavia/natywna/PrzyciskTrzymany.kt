/*
 * Renders a hold-to-press button whose colours change while any pointer is down, and reports each
 * press and release to its caller exactly once.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Przycisk przytrzymywany: sam `pointerInput` śledzi wciśnięcie i puszczenie i zgłasza je przez `ustaw`.
 */
@Composable
internal fun PrzyciskTrzymany(napis: String, modifier: Modifier, ustaw: (Boolean) -> Unit) {
    // wl holds the last state passed to ustaw, so the callback fires only when the press state
    // actually changes.
    var wl by remember { mutableStateOf(false) }
    Box(
        modifier
            .fillMaxHeight()
            .kosteczka(kolor = if (wl) Kawa.akcent else Kawa.kartaMocna, ksztalt = Wzor.przycisk(44.dp), obrys = !wl)
            .pointerInput(napis) {
                // The loop runs until the pointerInput coroutine is cancelled, which happens when
                // napis changes or the box leaves composition.
                awaitPointerEventScope {
                    while (true) {
                        val zdarzenie = awaitPointerEvent()
                        // With several fingers, the button stays pressed while at least one is
                        // down, so lifting one of two fingers reports nothing.
                        val wcisniety = zdarzenie.changes.any { it.pressed }
                        if (wcisniety != wl) {
                            // Updating state first makes the next recomposition swap colours in
                            // step with the report.
                            wl = wcisniety
                            ustaw(wcisniety)
                        }
                    }
                }
            }, contentAlignment = Alignment.Center,
    ) { Text(etykieta(napis), color = if (wl) Kawa.naAkcencie else Kawa.tekst, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}
