/*
 * Lays out the pad screen so that it fills the space above two optional bottom strips, each of
 * which slides and fades in and out vertically. The first strip shows the current question from
 * OkienkoStan, and the second shows PasekProgramu. PilnujOkienek is called before the layout on
 * every composition.
 */
package pl.fendavia.natywna

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

@Composable
internal fun EkranPadaZPaskiem(poziom: Boolean, padGdzie: (Rect) -> Unit) {
    PilnujOkienek()
    Column(Modifier.fillMaxSize()) {
        // The weight gives the pad all height left over by the strips, so the pad shrinks whenever
        // a strip appears.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            EkranPada(poziom, padGdzie)
        }

        val teraz = OkienkoStan.teraz
        // holds the last question so the strip keeps its content while it animates away
        var pokazane by remember { mutableStateOf(teraz) }
        if (teraz != null) pokazane = teraz

        // Both a pending question and okienka equal to "tel" are required, so any other setting
        // hides the strip even while a question is waiting.
        AnimatedVisibility(
            visible = teraz != null && Opcje.okienka == "tel",
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            pokazane?.let { PasekOkienka(it, Modifier.padding(top = 8.dp)) }
        }

        // Also hidden while Sterowanie.pisanie is true, even when pasekProgramu is enabled.
        AnimatedVisibility(
            visible = Opcje.pasekProgramu && !Sterowanie.pisanie,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            PasekProgramu()
        }
    }
}
