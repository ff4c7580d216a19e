/*
 * Shows a one-line hint popup while a caller-owned boolean state is true. Its label offers the
 * opposite of the current Opcje.autoPisanie value. A second caller-owned state picks accent or
 * card colouring.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

// Hint shown above the writing switch, offering to turn automatic switching on or off.
@Composable
internal fun PrzelacznikPisaniaPopup(
    density: Density,
    showSwitchPopup: MutableState<Boolean>,
    colorOfSwitchPopup: MutableState<Boolean>,
) {
    // Reading showSwitchPopup.value here means flipping that state recomposes and adds or removes
    // the popup.
    if (showSwitchPopup.value) {
        // True when automatic writing is currently off, so the label offers to turn it on.
        val wlacz = !Opcje.autoPisanie
        Popup(
            alignment = Alignment.TopCenter,
            offset = IntOffset(0, -with(density) { 58.dp.roundToPx() }),
        ) {
            // The same flag colours background, icon and text, keeping content readable on either
            // background.
            Row(
                modifier =
                    Modifier
                        .background(
                            if (colorOfSwitchPopup.value) Kawa.akcent else Kawa.karta,
                            Wyglad.R_PELNY,
                        ).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Ik(
                    "text-cursor",
                    if (colorOfSwitchPopup.value) Kawa.naAkcencie else Kawa.tekst,
                )
                // tr receives the Polish and English variants of the label.
                Text(
                    tr(
                        if (wlacz) "włącz automatyczną zmianę" else "wyłącz automatyczną zmianę",
                        if (wlacz) "turn on automatic switching" else "turn off automatic switching",
                    ),
                    color = if (colorOfSwitchPopup.value) Kawa.naAkcencie else Kawa.tekst,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
