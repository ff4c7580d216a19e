/*
 * Draws a 50 dp round clickable button whose background and icon colour follow a flag, using a
 * private modifier helper that wraps combinedClickable with only a click handler.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Okrągły przycisk z ikoną; gdy wl, tło ma kolor akcentu. */
@Composable
internal fun Kolko(ikona: String, wl: Boolean = false, klik: () -> Unit) {
    // Clipping before background and click handling keeps both the fill and the press feedback
    // inside the circle.
    Box(
        Modifier.size(50.dp).clip(CircleShape)
            .background(if (wl) Kawa.akcent else Kawa.kartaMocna)
            .combinedClickableProsty(klik),
        contentAlignment = Alignment.Center
    ) { Ik(ikona, if (wl) Kawa.naAkcencie else Kawa.tekst, rozmiar = 26.dp) }
}

/**
 * The opt-in sits here, so callers such as Kolko need no annotation; no long or double click
 * handlers are passed.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun Modifier.combinedClickableProsty(klik: () -> Unit) =
    this.combinedClickable(onClick = klik)
