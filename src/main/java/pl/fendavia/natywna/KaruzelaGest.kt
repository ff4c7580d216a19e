/*
 * Handles one pointer gesture on the carousel, from first touch to release. A short tap selects a
 * card or opens the already selected one, and a horizontal drag scrolls the fractional position p
 * and selects the nearest card. Holding still for 380 ms turns on przestawia, after which finger
 * movement or resting near a screen edge moves the current card. The finally block always clears
 * ciagnie and przestawia and passes the selected card's index to osiadzTeraz.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.roundToInt
import pl.fendavia.lacze.MediaDane

/**
 * Gest karuzeli: przewijanie palcem, stuknięcie, długie przytrzymanie i przestawianie kart.
 */
internal suspend fun AwaitPointerEventScope.karuzelaGest(
    osiadanie: Array<Job?>,
    skokPx: Float,
    palecPx: Float,
    ruszyl: Float,
    p: MutableState<Float>,
    ciagnie: MutableState<Boolean>,
    przestawia: MutableState<Boolean>,
    idsTeraz: State<List<String>>,
    osiadzTeraz: State<(Float) -> Unit>,
) {
    val vt = VelocityTracker()
    awaitFirstDown(requireUnconsumed = false).also { it.consume() }.also { down ->
        osiadanie[0]?.cancel()
        val startP = p.value; var startX = down.position.x
        val edge = 44.dp.toPx(); val hyst = 56.dp.toPx()
        var drag = false; var edgeDir = 0
        ciagnie.value = true
        try {
            while (true) {
                // A timeout returns null. Before a drag and outside reordering, null after 380 ms
                // means a long press. While reordering at an edge, null every 140 ms repeats the
                // move. Otherwise it waits without a limit.
                val event = when {
                    !drag && !przestawia.value ->
                        withTimeoutOrNull(380) { awaitPointerEvent() }
                    przestawia.value && edgeDir != 0 ->
                        withTimeoutOrNull(140) { awaitPointerEvent() }
                    else -> awaitPointerEvent()
                }
                val ids = idsTeraz.value
                if (event == null && przestawia.value) {
                    val next = edgeDir
                    // Powtórka przesunięcia, gdy palec stoi przy krawędzi
                    if (MediaStan.przesun(MediaStan.karta, next)) {
                        Sterowanie.wibruj(10L)
                        p.value = (p.value + next).coerceIn(0f, (ids.size - 1).toFloat())
                    }
                    continue
                }
                if (event == null) {
                    // Długie przytrzymanie: wybiera kartę pod palcem i włącza przestawianie
                    val f = (p.value + (down.position.x - size.width / 2f) / skokPx).roundToInt()
                    if (f in ids.indices) {
                        if (ids[f] != MediaStan.karta) MediaStan.wybierz(ids[f])
                        p.value = f.toFloat()
                    }
                    przestawia.value = true
                    Sterowanie.wibruj(30L)
                    continue
                }
                // The gesture ends if the first finger's change is absent from the event.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                change.consume()
                vt.addPosition(change.uptimeMillis, change.position)
                if (!change.pressed) {
                    if (drag && !przestawia.value) {
                        val v = 0.22f
                        // Projects a fling from the release velocity. For example, p=1.4, velocity
                        // −2000 px/s and palecPx 400 give 1.4+2000·0.22/400=2.5, which rounds to
                        // card 3 and is clamped to a valid index.
                        val f = (p.value - vt.calculateVelocity().x * v / palecPx).roundToInt().coerceIn(0, ids.size - 1)
                        if (ids[f] != MediaStan.karta) { MediaStan.wybierz(ids[f]); Sterowanie.wibruj(10L) }
                    }
                    if (!drag && !przestawia.value) {
                        val f = (p.value + (down.position.x - size.width / 2f) / skokPx).roundToInt()
                        if (f in ids.indices) {
                            Sterowanie.wibruj(10L)
                            val m = MediaDane.serwis(ids[f])
                            if (ids[f] == MediaStan.karta) m?.let { MediaStan.otworz(it) }
                            else MediaStan.wybierz(ids[f])
                        }
                    }
                    break
                }
                if (przestawia.value) {
                    // W trybie przestawiania każde przesunięcie palca o `edge`
                    // przesuwa bieżącą kartę o jedno miejsce.
                    var acc = change.position.x - startX
                    while (abs(acc) > edge) {
                        val step = if (acc > 0) 1 else -1
                        if (MediaStan.przesun(MediaStan.karta, step)) {
                            Sterowanie.wibruj(10L)
                            p.value = (p.value + step).coerceIn(0f, (ids.size - 1).toFloat())
                        }
                        // startX advances by whole edge units so the remainder carries over. With
                        // edge 100 px and a 250 px move, there are two steps and 50 px stays in
                        // acc.
                        startX += step * edge
                        acc = change.position.x - startX
                    }
                    // A finger within hyst of either screen edge sets edgeDir, which makes the 140
                    // ms timeout repeat the move.
                    edgeDir = when {
                        change.position.x < hyst -> -1
                        change.position.x > size.width - hyst -> 1
                        else -> 0
                    }
                    continue
                }
                val dx = change.position.x - down.position.x
                // Movement below ruszyl keeps the gesture a tap.
                if (!drag && abs(dx) > ruszyl) drag = true
                if (drag) {
                    // The range lets p overscroll 0.3 of a card past either end.
                    p.value = (startP - dx / palecPx).coerceIn(-0.3f, ids.size - 0.7f)
                    val near = p.value.roundToInt()
                    if (near in ids.indices && ids[near] != MediaStan.karta) {
                        MediaStan.wybierz(ids[near]); Sterowanie.wibruj(10L)
                    }
                }
            }
        } finally {
            ciagnie.value = false
            przestawia.value = false
            // If the selected card is not in the list, indexOf returns −1, which is raised to 0.
            osiadzTeraz.value(idsTeraz.value.indexOf(MediaStan.karta).coerceAtLeast(0).toFloat())
        }
    }
}
