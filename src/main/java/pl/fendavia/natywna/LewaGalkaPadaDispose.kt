/*
 * On leaving composition, if a touch still holds the left stick, passes the sprint helper and all
 * three states to lewaGalkaPadaPusc to release it.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import pl.fendavia.lacze.SprintGalki

@Composable
private fun LewaGalkaPadaDispose(
    srodek: MutableState<Offset?>,
    bieg: SprintGalki,
    wykyl: MutableState<Offset>,
    sprint: MutableState<Boolean>,
) {
    DisposableEffect(Unit) {
        onDispose { if (srodek.value != null) lewaGalkaPadaPusc(bieg, srodek, wykyl, sprint) }
    }
}
