/*
 * Turns one pointer drag into a 0..100 value for cel. The loop follows only the first pointer's id
 * and ignores movement until the horizontal distance passes touch slop. After that it sends a
 * value on every event until the pointer lifts or disappears.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Suwak widoku Power: liczy sie tylko poziomy ruch. Po przekroczeniu
 * progu dotyku wysyla do [cel] skale 0..100 wzgledem szerokosci pola.
 */
suspend fun AwaitPointerEventScope.suwakPower(cel: String) {
    val pierwszy = awaitFirstDown()
    pierwszy.consume()
    var aktywne = false
    while (true) {
        val przej = awaitPointerEvent().changes.firstOrNull { it.id == pierwszy.id } ?: break
        if (!przej.pressed) break
        if (!aktywne) {
            // Only x is measured, so a vertical drag never activates the slider.
            if (abs(przej.position.x - pierwszy.position.x) > viewConfiguration.touchSlop) {
                aktywne = true
                Sterowanie.wibruj(6)
            }
        }
        if (aktywne) {
            val sz = size.width
            // The position is scaled to the field width: width 400 and x 100 give 25, and x past
            // either edge clamps to 0 or 100.
            val skala = (przej.position.x / sz * 100).roundToInt().coerceIn(0, 100)
            Sterowanie.suwak(cel, skala)
        }
        przej.consume()
    }
}
