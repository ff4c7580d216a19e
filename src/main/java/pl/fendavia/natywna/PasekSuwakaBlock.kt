/*
 * Builds a pointer loop that sends the finger's horizontal position to Sterowanie.suwak for cel on
 * every event while the finger stays down.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

/**
 * Dopóki palec jest wciśnięty, jego pozycja w poziomie jest przeliczana na procent
 * szerokości paska (0–100) i wysyłana do celu. Wibracja tylko przy pierwszym dotknięciu.
 */
internal fun pasekSuwakaBlock(
    cel: String,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        val ev = awaitPointerEvent()
        ev.changes.forEach { ch ->
            if (ch.pressed) {
                if (!ch.previousPressed) Sterowanie.wibruj(10)
                // For example, x = 75 on a bar 300 wide gives 25. A finger dragged past either
                // edge is clamped to 0 or 100.
                val procent = ((ch.position.x / size.width) * 100)
                    .roundToInt()
                    .coerceIn(0, 100)
                // This call runs on every pressed event, so a drag sends a stream of updates
                // rather than one value.
                Sterowanie.suwak(cel, procent)
            }
            ch.consume()
        }
    }
}
