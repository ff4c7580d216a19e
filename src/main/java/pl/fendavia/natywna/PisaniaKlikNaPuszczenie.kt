/*
 * Turns a finger lift into a click with a 10 ms vibration, then consumes every change so that
 * handlers run after it see the events as handled.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Wywołuje klik po puszczeniu palca, jeśli zdarzenie nie zostało już pochłonięte. */
private suspend fun AwaitPointerEventScope.pisaniaKlikNaPuszczenie(klik: () -> Unit) {
  while (true) {
    val ev = awaitPointerEvent()
    ev.changes.forEach { ch ->
      if (!ch.pressed && ch.previousPressed && !ch.isConsumed) {
        Sterowanie.wibruj(10)
        klik()
      }
      ch.consume()
    }
  }
}
