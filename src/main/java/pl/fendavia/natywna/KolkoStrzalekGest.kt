/*
 * Handles one press on the arrow wheel: it picks a direction, sends it, repeats it while held, and
 * cleans up on release.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

// Koło strzałek: naciśnięcie wysyła klawisz kierunku wg położenia palca względem środka (z krótką
// wibracją), przytrzymanie → auto-powtarzanie aż do puszczenia.
private suspend fun AwaitPointerEventScope.kolkoStrzalekGest(
    zakres: CoroutineScope,
    wcisniety: MutableState<String?>
) {
    val dole = awaitFirstDown()
    dole.consume()
    val sx = size.width / 2f; val sy = size.height / 2f
    val dx = dole.position.x - sx; val dy = dole.position.y - sy
    // The axis with the larger offset wins, and a tie goes vertical: dx=30, dy=-30 gives "up".
    val k = if (abs(dx) > abs(dy)) (if (dx > 0) "right" else "left") else (if (dy > 0) "down" else "up")
    wcisniety.value = k
    Sterowanie.wibruj(8)
    Sterowanie.keys(listOf(k))
    // The job runs in zakres and not in this scope, so finally must cancel it. First repeat after
    // 400 ms, then every 90 ms.
    val powt = zakres.launch {
        delay(400); while (true) { Sterowanie.keys(listOf(k)); delay(90) }
    }
    try {
        var ev = awaitPointerEvent()
        // Consumes changes until no pointer is still pressed.
        while (ev.changes.any { it.pressed }) { ev.changes.forEach { it.consume() }; ev = awaitPointerEvent() }
        ev.changes.forEach { it.consume() }
    } finally {
        // Also runs if the gesture is cancelled, so repeating always stops.
        powt.cancel(); wcisniety.value = null
    }
}
