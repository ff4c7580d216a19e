/*
 * Renders the TV mode side island as a rounded column that provides composition locals to its
 * content, shows a header only when dol is false, and lets its buttons scroll within the remaining
 * height.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared top-level corner shape, so every recomposition passes the same instance to wysuwane.
 */
private val KSZ_WYSPY = RoundedCornerShape(26.dp)

/**
 * Boczna wysepka trybu TV: nagłówek (pomijany, gdy [dol]) i przewijana kolumna przycisków nad padem.
 */
@Composable
private fun BokTv(
    modifier: Modifier,
    dol: Boolean,
) {
    // Keyed on dol, so a new Zestaw is built only when dol changes and children reading
    // LocalZestaw otherwise see the same object.
    val zestaw = remember(dol) {
        Zestaw(true, dol)
    }
    // NaglowekTv, PrzyciskiNadPadem and everything else below can read both values through
    // LocalZestaw and LocalNeutralne.
    CompositionLocalProvider(LocalZestaw provides zestaw, LocalNeutralne provides true) {
        Column(
            modifier = modifier
                .wysuwane(KSZ_WYSPY)
                .bezPada()
                .padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!dol) {
                NaglowekTv(Modifier.padding(bottom = 4.dp), false)
            }
            // Przyciski zajmują resztę wysokości i przewijają się, gdy się nie mieszczą.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                PrzyciskiNadPadem(Modifier.fillMaxWidth(), false, 1)
            }
        }
    }
}
