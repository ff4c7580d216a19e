/*
 * Releases a stick: reports it centred, sending only if the pad changed, then clears the centre
 * and the tilt.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal fun galkaPadaPusc(
    lewa: Boolean,
    srodek: MutableState<Offset?>,
    wychyl: MutableState<Offset>,
) {
    if (GraObraz.pad.galka(lewa, 0f, 0f, 1f)) GraObraz.slij()
    srodek.value = null
    wychyl.value = Offset.Zero
}
