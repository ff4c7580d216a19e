/*
 * The on/off switch of the app's rows, in the theme's colours. wlaczony = false disables it;
 * zgase only dims it (the setting still works, but something else decides for now).
 */
package pl.fendavia.natywna

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

/** Przełącznik włącz/wyłącz; każda zmiana idzie do [ustaw] z nową wartością. */
@Composable
fun PrzelacznikWl(wl: Boolean, modifier: Modifier = Modifier, wlaczony: Boolean = true, zgase: Boolean = false, ustaw: (Boolean) -> Unit) {
    Switch(
        checked = wl,
        onCheckedChange = { Sterowanie.wibruj(8); ustaw(it) },
        modifier = modifier.alpha(if (zgase) 0.5f else 1f),
        enabled = wlaczony,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Kawa.naAkcencie,
            checkedTrackColor = Kawa.akcent,
            uncheckedThumbColor = Kawa.tekstCichy,
            uncheckedTrackColor = Kawa.kartaMocna,
            uncheckedBorderColor = Kawa.liniaMocna,
        ),
    )
}
