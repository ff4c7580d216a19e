/*
 * A generic segmented selector: an optional label above a capsule-shaped track with one
 * equal-width cell per option and a highlight that slides under the selected cell. The selected
 * index feeds a float animation, which opcjaGraphicsLayer reads together with the cell width and
 * gap to place the highlight. Taps report the option's value through ustaw, and the caller must
 * pass it back as wartosc for the selection to move.
 */
package pl.fendavia.natywna

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Uniwersalny wybór z listy.
@Composable
fun <T> Opcja(nazwa: String, poz: List<Pair<T, String>>, wartosc: T, ustaw: (T) -> Unit) {
    // When Opcje.mniejRuchu is set, both the highlight and the label colours switch to snap()
    // instead of spring and tween.
    val mru   = Opcje.mniejRuchu
    val ruch  = !mru
    // Pozycja podświetlenia animowana jako indeks wybranej pozycji.
    val idx   = poz.indexOfFirst { it.first == wartosc }
    // A missing value gives idx -1, which is clamped to 0 so the animation target stays valid; the
    // highlight is not drawn in that case anyway.
    val jada  = animateFloatAsState(
        idx.coerceAtLeast(0).toFloat(),
        if (ruch) spring(0.72f, 380f) else snap(), label = "jadacyWybor"
    )
    val ksztalt = Wzor.przycisk(46.dp)
    Column(
        Modifier.padding(vertical = 5.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty name drops the label, and the track's top padding becomes 0.
        if (nazwa.isNotEmpty())
            Text(nazwa, color = Kawa.tekstCichy, fontSize = 14.sp)
        // Tor wyboru w kształcie przycisku, z metalową krawędzią.
        BoxWithConstraints(
            krawedzMetalu(
                Modifier.padding(top = if (nazwa.isEmpty()) 0.dp else 4.dp)
                    .fillMaxWidth().height(46.dp).clip(ksztalt).background(Kawa.kartaMocna, ksztalt),
                ksztalt
            ).padding(3.dp)
        ) {
            // Clamping to 1 avoids dividing by zero for an empty list, in which case no cells are
            // drawn.
            val n = poz.size.coerceAtLeast(1)
            val prze = 3.dp
            // maxWidth is measured inside the 3dp padding. For example, 300dp with three options
            // gives 300 - 3*2 = 294dp, and 294 / 3 = 98dp per cell.
            val szerCalk = maxWidth - prze * (n - 1)
            val szerSeg = szerCalk / n                       // szerokość jednego segmentu
            // brak wybranej pozycji (idx < 0) → podświetlenie nie jest rysowane
            if (idx >= 0) {
                // Położenie podświetlenia liczone w warstwie graficznej z animowanej pozycji.
                val idxState = jada
                // The State object itself, not its value, goes into the layer block, so each
                // animation frame only updates the layer instead of recomposing. The lambda is
                // rebuilt only when the cell width changes.
                val gfx = remember(idxState, szerSeg) { { g: GraphicsLayerScope -> opcjaGraphicsLayer(szerSeg, prze, idxState, g) } }
                // The highlight is emitted before the Row so it sits behind the labels.
                Box(
                    Modifier.width(szerSeg).fillMaxHeight().graphicsLayer(gfx)
                        .background(Kawa.akcent, Wzor.kapsula)
                )
            }
            // spacedBy with the same gap plus weight(1f) makes every cell match szerSeg, which
            // keeps the highlight aligned with the cells.
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(prze),
                verticalAlignment = Alignment.Top
            ) {
                poz.forEachIndexed { i, p ->
                    val aktywna = i == idx
                    val col = if (aktywna) Kawa.naAkcencie else Kawa.tekst
                    // Plynna zmiana jasnosci napisu zamiast natychmiastowego skoku.
                    val col2 by animateColorAsState(col, if (ruch) tween(250) else snap(), label = "napisWyboru")
                    // The clickable has no indication, so there is no ripple; the sliding
                    // highlight is the only visual feedback.
                    Box(
                        Modifier.weight(1f).fillMaxHeight().clip(Wzor.kapsula)
                            .clickable(remember { MutableInteractionSource() }, null) {
                                // The vibration runs first, then ustaw is called, even when the
                                // tapped option is already selected.
                                Sterowanie.wibruj(10); ustaw(p.first)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        NapisBezCiecia(
                            p.second,
                            col2, 14f,
                            weight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 6.dp)
                        )
                    }
                }
            }
        }
    }
}

/** Przesuwa podświetlenie wyboru na animowaną pozycję: komórka [szer] plus odstęp [odstep] na krok. */
private fun opcjaGraphicsLayer(szer: Dp, odstep: Dp, pozycja: State<Float>, g: GraphicsLayerScope) {
    with(g) { translationX = pozycja.value * (szer + odstep).toPx() }
}
