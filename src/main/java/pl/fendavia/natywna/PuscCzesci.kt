/*
 * Compose building blocks for a service task: an icon tile, a round press button and a segmented
 * progress bar. The bar takes its segment count and colours from the shared Pusc state and from
 * PuscLogika.odcinki. The button dims its background while held and runs its action only when
 * released.
 */
package pl.fendavia.natywna

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.PuscLogika

/**
 * Every service gets the same accent colour, whatever the argument.
 */
fun barwaSerwisu(@Suppress("UNUSED_PARAMETER") s: String): Color = Kawa.akcent

/** Ikona serwisu na kosteczce o kształcie przycisku. */
@Composable
fun ZnakPusc(serwis: String, rozmiar: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(rozmiar)
            .kosteczka(Kawa.kartaMocna, Wzor.przycisk(rozmiar)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 60% of the tile, so a 40.dp tile gets a 24.dp icon.
        Ik(ikonaSerwisu(serwis), Kawa.akcent, rozmiar = rozmiar * 0.6f)
    }
}

/** Okrągły przycisk w kolorze tła, przygaszany przy wciśnięciu; akcja po puszczeniu. */
@Composable
private fun KolkoPusc(rozmiar: Dp, tlo: Color, akcja: () -> Unit, tresc: @Composable () -> Unit) {
    var wcisniety by remember { mutableStateOf(false) }
    // pointerInput(Unit) starts its coroutine only once, so it must read the latest akcja through
    // this state rather than the lambda captured at first composition.
    val biezaca by rememberUpdatedState(akcja)
    Box(
        modifier = Modifier
            .size(rozmiar)
            .clip(CircleShape)
            .background(if (wcisniety) tlo.copy(alpha = 0.7f) else tlo)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Consuming the down event stops parent handlers from also treating it as
                    // their gesture.
                    awaitFirstDown().consume()
                    wcisniety = true
                    // This returns null when the pointer leaves the bounds or the gesture is
                    // cancelled, so the dimming is cleared but the action is skipped.
                    val up = waitForUpOrCancellation()
                    wcisniety = false
                    up?.also { it.consume(); biezaca() }
                }
            },
        contentAlignment = Alignment.Center,
    ) { tresc() }
}

/**
 * Odcinki zadania: zapalone w kolorze [kolor] (w kolorze błędu po nieudanym końcu),
 * pozostałe w kolorze [tloKreski].
 */
@Composable
fun KreskaPusc(modifier: Modifier, kolor: Color, tloKreski: Color) {
    // The bar has one segment for each entry that PuscLogika returns for the current task's
    // service.
    val n = PuscLogika.odcinki(Pusc.serwisZadania).size
    Row(
        modifier = modifier.height(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(n) { i ->
            val c by animateColorAsState(
                when {
                    // This case is checked first, so the error colour goes only to lit segments.
                    // For example, with n = 5 and zapalone = 2, segments 0 and 1 are lit and
                    // segments 2 to 4 show tloKreski.
                    i >= Pusc.zapalone -> tloKreski
                    Pusc.koniec && !Pusc.dobrze -> Kawa.blad
                    else -> kolor
                },
                label = "odcinek",
            )
            Box(
                Modifier.weight(1f).height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(c),
            )
        }
    }
}
