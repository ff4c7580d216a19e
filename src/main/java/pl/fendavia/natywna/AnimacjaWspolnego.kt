/*
 * Draws a row with a fixed icon at each end and a middle strip whose icon either slides back and
 * forth or stays still, depending on Opcje.mniejRuchu. When that flag is false, an infinite
 * transition produces a fraction t, which sets the middle icon's horizontal offset across the
 * strip's measured width.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Animowany wskaźnik wspólnego schowka między komputerem a telefonem. */
@Composable
fun AnimacjaWspolnego() {
    val mniej = Opcje.mniejRuchu
    // t rises from 0 to 1 over 1300 ms after a 300 ms delay, then RepeatMode.Reverse runs it back
    // down, repeating forever.
    val t = if (!mniej) {
        rememberInfiniteTransition("wspolny").animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1300, delayMillis = 300), RepeatMode.Reverse),
            label = "wspolnyP",
        ).value
    } else {
        0.5f
    }
    // Monitor po lewej, telefon po prawej; ikona schowka przesuwa się między nimi tam i z powrotem.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik("monitor", Kawa.tekst, rozmiar = 52.dp)
        // weight(1f) gives this strip whatever width is left after the 52 dp and 40 dp end icons
        // and the 24 dp side padding.
        Box(Modifier.weight(1f).height(52.dp), contentAlignment = Alignment.CenterStart) {
            if (!mniej) {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // Subtracting the 30 dp icon size keeps the icon inside the strip at t = 1.
                    // For example, if maxWidth is 200 dp, droga is 170 dp, and t = 0.5 places the
                    // icon at 85 dp.
                    val droga = maxWidth - 30.dp
                    Box(Modifier.offset(x = droga * t).align(Alignment.CenterStart), contentAlignment = Alignment.TopStart) {
                        Ik("clipboard", Kawa.akcent, rozmiar = 30.dp)
                    }
                }
            } else {
                // When the flag is set, a single icon is centred in the strip instead of being
                // offset.
                Ik("arrow-left-right", Kawa.akcent, Modifier.align(Alignment.Center), rozmiar = 30.dp)
            }
        }
        Ik("smartphone", Kawa.tekst, rozmiar = 40.dp)
    }
}
