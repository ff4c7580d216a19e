/*
 * The class is sealed, so a when over pieces need only handle Lit and Inny. The weight is fixed at
 * construction.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Czesc tresci przycisku: litera (waga 1) albo dowolny element z podana waga. */
private sealed class Kl(val waga: Float) {
    class Lit(val c: Char) : Kl(1f)
    class Inny(waga: Float, val rysuj: @Composable (Modifier, Dp) -> Unit) : Kl(waga)
}
