/*
 * The loop never exits on its own: it suspends for each pointer event over the pad and consumes
 * every change, so it runs until its pointer input coroutine is cancelled.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Bez gestów nad PAD-em: pochłania wszystkie zdarzenia wskaźnika. */
private object NarzedziaPadaPointerHandler : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitPointerEventScope {
      while (true) {
        val ev = awaitPointerEvent()
        // Every change in the event is consumed, including those of additional fingers.
        for (ch in ev.changes) {
          ch.consume()
        }
      }
    }
  }
}
