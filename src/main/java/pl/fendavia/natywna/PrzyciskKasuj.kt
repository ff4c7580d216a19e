/*
 * Renders a hold-to-repeat key button. A pointer loop keeps the shared trzyma flag true while any
 * finger is down, and a LaunchedEffect keyed on that flag sends one key press at once, then
 * repeats it after a 400 ms pause. Each press goes through strzal, which calls Pole.kasujLokalnie
 * and then suspends until the Sterowanie.keys callback reports success, so a failed send ends the
 * repeat.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Przycisk klawisza z przytrzymaniem: trzymanie powtarza naciśnięcia seriami
// (najpierw wolno, potem szybko).
@Composable
fun PrzyciskKasuj(napis: String, klawisz: String, modifier: Modifier) {
    var trzyma by remember { mutableStateOf(false) }
    // efekt uruchamiany zmianą flagi: jeden efekt na wciśnięcie;
    // każdy false (odpuszczenie, błąd) kończy pętlę
    LaunchedEffect(trzyma) {
        if (!trzyma) return@LaunchedEffect
        // The repeat speed is measured from this moment, the initial press, not from the end of
        // the 400 ms pause.
        val start = SystemClock.uptimeMillis()
        if (!strzal(klawisz)) { trzyma = false; return@LaunchedEffect } // niepowodzenie: puszczamy przycisk
        delay(400) // pauza przed biegiem
        if (!trzyma) return@LaunchedEffect // krótkie stuknięcie = jeden znak
        while (strzal(klawisz)) {
            // For example, after 1000 ms held the next gap is 55 ms, and past 1400 ms it drops to
            // 20 ms; each gap comes on top of the time spent waiting for the send callback.
            delay(if (SystemClock.uptimeMillis() - start > 1400) 20 else 55) // szybki bieg po ~1,4 s
            if (!trzyma) return@LaunchedEffect
        }
    }
    val ramka = Wzor.przycisk(44.dp)
    Box(
        modifier
            .fillMaxHeight()
            .kosteczka(if (trzyma) Kawa.akcent else Kawa.kartaMocna, ramka, !trzyma)
            .pointerInput(klawisz) {
                awaitPointerEventScope {
                    // flaga śledzi, czy palec nadal jest na przycisku
                    while (true) {
                        val zdarzenie = awaitPointerEvent()
                        // On release this becomes false, which cancels the running effect and
                        // starts a new one that returns immediately.
                        if (zdarzenie.changes.none { it.pressed }) trzyma = false
                        else if (zdarzenie.changes.any { it.changedToDown() }) trzyma = true
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val naAkcencie = if (trzyma) Kawa.naAkcencie else Kawa.tekst
        if (Wyglad.samaIkona(napis)) Ik(Wyglad.ikonaNapisu(napis)!!, naAkcencie)
        else Text(napis, color = naAkcencie, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Wykonanie JEDNEGO naciśnięcia klawisza (bieg = powtórzone wywołania):
// najpierw lokalne kasowanie, potem wysłanie klawisza; wynik to powodzenie wysłania.
private suspend fun strzal(klawisz: String): Boolean = suspendCancellableCoroutine { cont ->
    Pole.kasujLokalnie(klawisz)
    // Checking isActive means a callback that arrives after cancellation, or after the first
    // resume, is ignored rather than resuming again.
    Sterowanie.keys(listOf(klawisz)) { ok -> if (cont.isActive) cont.resume(ok) }
}
