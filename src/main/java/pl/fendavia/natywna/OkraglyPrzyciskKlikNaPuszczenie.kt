/*
 * Runs whatever click the state holds at the moment a finger lifts, and does so even if that
 * change was already consumed.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Wywołuje aktualny klik po puszczeniu palca. */
private suspend fun AwaitPointerEventScope.okraglyPrzyciskKlikNaPuszczenie(
  klikTeraz: State<() -> Unit>,
) {
  while (true) {
    val ev = awaitPointerEvent()
    ev.changes.forEach { ch ->
      if (!ch.pressed && ch.previousPressed) {
        Sterowanie.wibruj(10)
        // The lambda is read from the State on each release, so it calls the latest click rather
        // than the one held when the loop started.
        klikTeraz.value()
      }
      ch.consume()
    }
  }
}
