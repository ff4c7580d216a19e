/*
 * Composables for a TV control screen: a round arrow key placed inside a cross-shaped pad, and a
 * vertical slider that turns finger drags into whole steps. The slider keeps a remembered count of
 * net steps. Its pointerInput loop turns vertical movement into 22.dp steps, calls
 * ZewTv.glosniej() per downward step or ZewTv.ciszej() per upward step, and moves the handle by
 * that count. Colours come from Kawa and shapes from Wyglad.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Okrągły klawisz ze strzałką, ułożony w polu krzyżaka.
@Composable
private fun krzyzakOkraglyStrzalka(scope: BoxScope, rozmiar: Dp, nazwa: String, ik: String, alignment: Alignment) {
    // Modifier.align is a BoxScope extension, so it has to be built inside with(scope) before size
    // is chained on.
    KlawiszTv(
        nazwa, with(scope) { Modifier.align(alignment) }.size(rozmiar),
        CircleShape, false, true
    ) { col -> Ik(ik, col, Modifier, 32.dp) }
}

/** Suwak z ikoną + u góry i − u dołu. Przeciąganie palcem przesuwa
 *  uchwyt krokami: pomiar z pointerInput (bez mierzenia w kompozycji). */
@Composable
private fun SuwakTv(modifier: Modifier) {
    // Counts net steps, with downward drags positive. It is remembered, so it survives
    // recomposition, and the handle offset reads it as pixels.
    var przes by remember { mutableStateOf(0f) }
    // The step is converted once per composition using the current density, so at density 2.0 it
    // is 44 px.
    val krokPx = with(LocalDensity.current) { 22.dp.toPx() }
    // Wypełnienie kreski 0.1 alfa tekstu; uchwyt w kolorze akcentu. Przy
    // jasnym tle przyciemnienie 0.1 + gradient 0.18, przy ciemnym 0.36 + 0.6.
    val jasny = Kawa.padTlo.luminance() > 0.3f
    val wypelnij = Kawa.tekst.copy(alpha = 0.1f)
    val suwakKolor = Kawa.akcent
    Box(
        modifier
            .clip(Wyglad.R_PELNY)
            // Przyciemnienie całego tła i gradient u góry.
            .drawBehind {
                drawRect(Color.Black.copy(alpha = if (jasny) 0.10f else 0.36f))
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = if (jasny) 0.18f else 0.60f),
                        0.12f to Color.Transparent
                    )
                )
            }
            .border(1.dp, Kawa.linia, Wyglad.R_PELNY)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Holds the sub-step movement left over from earlier events, so slow drags
                    // still add up to steps.
                    var nierowna = 0f
                    while (true) {
                        val zdarzenie = awaitPointerEvent()
                        val wskaznik = zdarzenie.changes.firstOrNull { it.pressed }
                        // With no finger down, the remainder is cleared so a new touch starts from
                        // zero.
                        if (wskaznik == null) { nierowna = 0f; continue }
                        val dy = (wskaznik.position.y - wskaznik.previousPosition.y) + nierowna
                        // toInt truncates toward zero. With krokPx 44, dy 100 gives 2 steps and a
                        // remainder of 12, while dy -50 gives -1 step and a remainder of -6.
                        val kroki = (dy / krokPx).toInt() // nadmiar przechodzi na następny ruch bez utraty kroków
                        if (kroki != 0) {
                            przes += kroki
                            nierowna = dy - kroki * krokPx
                            repeat(abs(kroki)) { if (kroki > 0) ZewTv.glosniej() else ZewTv.ciszej() }
                        } else nierowna = dy
                        // Consuming the change keeps enclosing gesture handlers from also acting
                        // on this drag.
                        wskaznik.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.fillMaxHeight().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With Arrangement.Top and the weighted line between the icons, plus ends up at the
            // top and minus at the bottom.
            Ik("plus", Kawa.tekst, Modifier, 18.dp)
            // Kreska między plusem a minusem.
            Box(
                Modifier.weight(1f).padding(vertical = 10.dp)
                    .width(3.dp)
                    .clip(Wyglad.R_PELNY)
                    .drawBehind { drawRect(wypelnij) }
            )
            Ik("minus", Kawa.tekst, Modifier, 18.dp)
        }
        // contentAlignment centres the handle, so the offset moves it away from the middle of the
        // track.
        Box(
            Modifier.offset { IntOffset(0, przes.toInt()) }
                .size(6.dp, 34.dp)
                // Cień uchwytu w kolorze akcentu.
                .shadow(6.dp, Wyglad.R_PELNY,
                    ambientColor = suwakKolor, spotColor = suwakKolor)
                .clip(Wyglad.R_PELNY)
                .drawBehind { drawRect(suwakKolor) }
        )
    }
}
