/*
 * Builds the TV mode screen from PoleTv, BokTv and ZakladkiTv, arranged as a row in landscape or a
 * column in portrait depending on the poziom flag from the caller. In both layouts PoleTv is
 * weighted, so it gets whatever space the fixed-size siblings leave. Each piece receives the same
 * Boolean as poziom.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

private val KSZ_WYSPY = RoundedCornerShape(26.dp)

/** Układ trybu TV: w poziomie boki, pole i zakładki obok siebie; w pionie pole nad zakładkami. */
@Composable
fun TrybTvUklad(poziom: Boolean) {
    if (poziom) {
        // krajobraz
        Row(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When Tv.przegladarka is true, the left side panel is dropped and its width goes to
            // PoleTv.
            if (!Tv.przegladarka) {
                BokTv(Modifier.width(88.dp).fillMaxHeight(), false)
            }
            // Fixed widths are measured first: 88+92+72 plus three 8dp gaps is 276dp. Without the
            // left panel it is 92+72 plus two gaps, or 180dp. The weighted field takes the rest.
            PoleTv(Modifier.weight(1f).fillMaxHeight(), true)
            BokTv(Modifier.width(92.dp).fillMaxHeight(), true)
            ZakladkiTv(Modifier.width(72.dp).fillMaxHeight(), true)
        }
    } else {
        // postawa
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The tabs reserve 64dp of height plus 8dp of top padding, 72dp in total, and the
            // field fills the remaining height.
            PoleTv(Modifier.weight(1f).fillMaxWidth(), false)
            ZakladkiTv(Modifier.padding(top = 8.dp).fillMaxWidth().height(64.dp), false)
        }
    }
}

/** Zjada zdarzenia wskaźnika, zanim dotrą do elementów pod spodem. */
private fun Modifier.bezPada(): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        // The Initial pass runs from parent to children, so descendants only ever see consumed
        // changes. The loop ends only when the pointerInput coroutine is cancelled.
        while (true) { awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() } }
    }
}
