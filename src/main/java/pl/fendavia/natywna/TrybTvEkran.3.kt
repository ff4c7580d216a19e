/*
 * Draws a beaver mark and an island of buttons for TV mode. ZnakTv picks the gold or regular icon
 * and lettering drawables from Opcje.motyw and computes one shared colour and alpha for both
 * layers. WyspaPrzyciskowTv creates a Zestaw keyed on dol and provides it, with localNeutralne set
 * to true, to an animated column holding an optional NaglowekTv and PrzyciskiNadPadem.
 */
package pl.fendavia.natywna

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

private val KSZ_WYSPY = RoundedCornerShape(26.dp)

/** Znak bobra (ikona i napis) w kolorze zależnym od motywu. */
@Composable
private fun ZnakTv(modifier: Modifier, mocniej: Boolean = true, wPadzie: Boolean = false) {
    val zloto = Opcje.motyw == "zloty"
    val bazowy =
        lerp(Mat.padowy().ikona.copy(alpha = 1f), Kawa.padZnak, Kawa.padZnakSila)
    // For example, logoAlfa 0.5, padZnakSila 0.2 and mocniej false give 0.5 × 1.2 × 0.8 = 0.48.
    val alfa = Mat.logoAlfa * (1f + Kawa.padZnakSila) * if (mocniej) 1f else 0.8f
    val ikonaZasob =
        if (zloto) R.drawable.pad_bobr_zloty_samob else R.drawable.pad_bobr_samob
    val napisZasob =
        if (zloto) R.drawable.pad_bobr_zloty_napis else R.drawable.pad_bobr_napis

    if (wPadzie) {
        // W padzie obie warstwy dostają modyfikator wywołującego bezpośrednio.
        ZnakMat(ikonaZasob, modifier, bazowy, alfa, false)
        ZnakMat(napisZasob, modifier, bazowy, alfa, false)
        return
    }
    // Poza padem ikona i napis nakładają się w jednym Boxie.
    Box(modifier, Alignment.TopStart) {
        // With matchParentSize both layers take the Box's size and overlap rather than set it.
        ZnakMat(ikonaZasob, Modifier.matchParentSize(), bazowy, alfa, false)
        ZnakMat(napisZasob, Modifier.matchParentSize(), bazowy, alfa, false)
    }
}

/** Wyspa przycisków, opcjonalnie z nagłówkiem nad nimi. */
@Composable
private fun WyspaPrzyciskowTv(
    modifier: Modifier,
    dol: Boolean,
    naglowek: Boolean,
) {
    // Keyed on dol only, so the Zestaw is rebuilt only when the island's attachment changes, not
    // when naglowek toggles.
    val zestaw = remember(dol) { Zestaw(tv = true, przytwierdzoneDol = dol) }
    val podpowiedz = if (dol) Tv.otwDol else Tv.otwGora
    CompositionLocalProvider(
        localZestaw provides zestaw,
        localNeutralne provides true,
    ) {
        Column(
            modifier = modifier
                .animateContentSize(tween(260)) // animowana zmiana wysokości wyspy
                .wysuwane(KSZ_WYSPY)
                .bezPada()
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (naglowek)
                NaglowekTv(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                )
            // When the flag for this edge is set, the row limit becomes 99; otherwise the buttons
            // stay in one row.
            PrzyciskiNadPadem(Modifier.fillMaxWidth(), wierszy = if (podpowiedz) 99 else 1)
        }
    }
}
