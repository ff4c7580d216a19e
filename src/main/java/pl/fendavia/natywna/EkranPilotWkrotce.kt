/*
 * Provides a composable that hands its modifier straight to DymekSrebrny, a centered placeholder
 * screen for a tab, and a keyframe interpolation helper. The placeholder shows the tab's title
 * from napisZakladki and a "coming soon" note in Polish and English through tr.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn

@Composable
fun Dymek(modifier: Modifier) {
    DymekSrebrny(modifier)
}

// Ekran zastępczy dla zakładek, które jeszcze nie działają.
@Composable
internal fun Wkrotce(id: String) {
    // The Box fills the available space and centers the Column, so the two texts sit in the middle
    // of the screen.
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                napisZakladki(id, 5),
                color = Kawa.tekst,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                tr(
                    "Wkrótce. Ta zakładka przyjdzie w następnym etapie appki.",
                    "Coming soon. This tab arrives in the next stage of the app."
                ),
                color = Kawa.tekstCichy,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(
                    start = 24.dp, end = 24.dp, top = 8.dp
                )
            )
        }
    }
}

// Interpolacja po kluczowych klatkach z łagodnym wygładzaniem (FastOutSlowIn).
internal fun klatki(t: Float, vararg k: Pair<Float, Float>): Float {
    // Keyframe times must ascend. The loop uses the first segment whose end time is at or after t.
    // For keys (0,0) and (2,10) at t=1, u is 0.5, giving 10 times the eased 0.5.
    for (i in 1 until k.size) {
        val (t0, v0) = k[i - 1]
        val (t1, v1) = k[i]
        if (t <= t1) {
            // Clamping u makes any t before the first keyframe return that keyframe's value.
            val u = ((t - t0) / (t1 - t0)).coerceIn(0f, 1f)
            return v0 + (v1 - v0) * FastOutSlowInEasing.transform(u)
        }
    }
    // This is reached when t is past the last keyframe time, so the final value is held.
    return k.last().second
}
