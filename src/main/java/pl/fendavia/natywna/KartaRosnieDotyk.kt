/*
 * Watches every pointer event on the island during card growth. While any pointer is down it
 * clears dotykWyspy. On release while rosnieNa is past rosnieStart() it stamps the uptime.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Detektor dotyku NA WYSPIE: pass=Initial dostaje zdarzenia ZANIM dotrą do dzieci; nie consume'ujemy nic sami.
// Wciśnięcie zeruje znacznik, puszczenie w trakcie wzrostu karty zapisuje czas puszczenia
internal val kartaRosnieDotyk = PointerInputEventHandler {
  awaitPointerEventScope { while (true) {
    val zdarz = awaitPointerEvent(PointerEventPass.Initial)
    // A release outside growth changes nothing, so the last stamp or zero stays.
    if (zdarz.changes.any { it.pressed }) dotykWyspy = 0L
    else if (rosnieNa > rosnieStart()) dotykWyspy = SystemClock.uptimeMillis()
  } }
}
