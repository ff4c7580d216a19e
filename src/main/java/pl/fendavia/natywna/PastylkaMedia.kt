/*
 * Builds the media panel's controls: a two-segment pill that switches between pointer and
 * search-or-keyboard mode, and a round toggle button. There is also a helper that hides a bottom
 * sheet and then clears MediaStan.otw. Each control's pointerInput is keyed only on the icon name,
 * so it reads the current tap callback through rememberUpdatedState instead of restarting when the
 * callback changes.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.fendavia.lacze.Serwis

private fun arkuszWiecejSchowaj(scope: CoroutineScope, state: SheetState) {
    // The flag is cleared in invokeOnCompletion, so it changes only after hide() finishes or the
    // job is cancelled, not before the sheet animates away.
    scope.launch { state.hide() }.invokeOnCompletion { MediaStan.otw = false }
}

/**
 * Pastylka z dwoma segmentami: kursor oraz klawiatura (albo szukaj, gdy serwis ją ma).
 * Zapalony segment dostaje tło w kolorze akcentu.
 */
@Composable
internal fun PastylkaMedia(serwis: Serwis, szuka: Boolean, onSzukaj: () -> Unit) {
    // When the service has a search action, the second segment shows a search icon, otherwise a
    // keyboard icon.
    val szukajWlaczony = serwis.szukaj != null
    // The row's empty tap detector catches taps on the padding around the segments.
    Row(
        Modifier.kosteczka(Kawa.karta, Wzor.wyspa)
            .padding(4.dp).pointerInput(Unit) { detectTapGestures { } },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry holds an icon, a lit flag and an action. The flags are !szuka and szuka, so
        // exactly one segment is lit. Tapping the lit pointer segment does nothing.
        val cele: List<Triple<String, Boolean, () -> Unit>> = listOf(
            // Kursor wyłącza szukanie tylko wtedy, gdy jest włączone.
            Triple("mouse-pointer", !szuka, remember(szuka, onSzukaj) { { if (szuka) onSzukaj() } }),
            Triple(if (szukajWlaczony) "search" else "keyboard", szuka, remember(onSzukaj) { { onSzukaj() } }),
        )
        cele.forEach { (ik, zapalona, klik) ->
            val klikTeraz by rememberUpdatedState(klik)
            Box(
                Modifier
                    .size(46.dp, 40.dp)
                    .background(if (zapalona) Kawa.akcent else Color.Transparent, Wzor.kapsula)
                    .pointerInput(ik) { awaitEachGesture { klikMedii { klikTeraz() } } },
                contentAlignment = Alignment.Center,
            ) {
                Ik(ik, if (zapalona) Kawa.naAkcencie else Kawa.tekst)
            }
        }
    }
}

/** Okrągły przycisk z ikoną. Włączony dostaje pełne wypełnienie w kolorze akcentu. */
@Composable
internal fun KoleczkoMedia(ik: String, wl: Boolean, onTap: () -> Unit) {
    val klikTeraz by rememberUpdatedState(onTap)
    Box(
        Modifier.size(48.dp).kosteczka(
            if (wl) Kawa.akcent else Kawa.karta, Wzor.przycisk(48.dp), !wl,
        ).pointerInput(ik) { awaitEachGesture { klikMedii { klikTeraz() } } },
        contentAlignment = Alignment.Center,
    ) { Ik(ik, if (wl) Kawa.naAkcencie else Kawa.tekst) }
}
