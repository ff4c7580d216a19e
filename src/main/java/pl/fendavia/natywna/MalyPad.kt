/*
 * Feeds raw touches from the pad to Sterowanie.gesty in dp and draws a small round pad toggle
 * whose look follows ZaznPola.pad. palceDoPada loops over pointer events and keeps the set of
 * finger ids it saw go down. It reports presses and lifts at once, and sends all moves of one
 * event together with their latest time. MychaPisania records its own root position and hands each
 * gesture to obsluzGest; leaving composition clears ZaznPola.pad.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.Pomiar

// Przekazuje palce z pada do Sterowanie.gesty (pozycje w dp); przy przerwaniu
// z wciśniętymi palcami gest jest anulowany.
suspend fun PointerInputScope.palceDoPada(pass: PointerEventPass) {
    // Dividing pixels by density gives dp; at density 2.75 a touch at 275 px becomes 100 dp.
    val g = density.toDouble()
    awaitPointerEventScope {
        // Only fingers whose press arrived in this scope are tracked, so moves of a finger already
        // down earlier are not forwarded.
        val aktywne = HashSet<Long>()
        try {
            while (true) {
                val ev = awaitPointerEvent(pass)
                val ruchy = HashMap<Long, Pair<Double, Double>>()
                // Ends as the latest uptime among moved fingers; it stays 0 only when ruchy is
                // empty, and then nothing is sent.
                var czas = 0L
                for (c in ev.changes) {
                    val id = c.id.value
                    val x = c.position.x / g
                    val y = c.position.y / g
                    when {
                        c.pressed && !c.previousPressed -> {
                            aktywne.add(id)
                            Sterowanie.gesty.dotyk(id, x, y, c.uptimeMillis)
                        }
                        !c.pressed && c.previousPressed -> {
                            if (aktywne.remove(id)) Sterowanie.gesty.puszczony(id, c.uptimeMillis)
                        }
                        c.pressed && id in aktywne -> {
                            ruchy[id] = x to y
                            czas = maxOf(czas, c.uptimeMillis)
                        }
                    }
                    // Every change is consumed, so handlers that check consumption skip these
                    // touches.
                    c.consume()
                }
                // Recomputed after every event, so it turns false once the last tracked finger
                // lifts.
                Sterowanie.padDotyk = aktywne.isNotEmpty()
                if (ruchy.isNotEmpty()) {
                    Pomiar.dotyk(czas)
                    Sterowanie.gesty.ruch(ruchy, czas)
                }
            }
        } finally {
            // This runs when the loop is cancelled, and the gesture is cancelled only if fingers
            // were still down.
            if (aktywne.isNotEmpty()) {
                Sterowanie.gesty.anuluj()
                Sterowanie.padDotyk = false
            }
        }
    }
}

@Composable
fun MychaPisania(modifier: Modifier) {
    val pad = ZaznPola.pad
    // The state object, not its value, is passed on, so the long-lived gesture loop reads the
    // latest position.
    val wKorzeniuStan = remember { mutableStateOf(Offset.Zero) }
    DisposableEffect(Unit) {
        onDispose { ZaznPola.pad = false }
    }
    Box(
        modifier = modifier
            .size(96.dp, 190.dp)
            .onGloballyPositioned { wKorzeniuStan.value = it.positionInRoot() }
            .pointerInput(Unit) {
                // Converted to pixels once, because pointerInput(Unit) does not restart on
                // recomposition.
                val promien = 10.dp.toPx()
                val zasieg = 64.dp.toPx()
                awaitEachGesture {
                    obsluzGest(promien, zasieg, wKorzeniuStan)
                }
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .size(44.dp)
                .background(if (pad) Kawa.akcent else Color.Transparent, CircleShape)
                .border(1.dp, if (pad) Kawa.akcent else Kawa.linia, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Ik(
                "mouse-pointer",
                if (pad) Kawa.naAkcencie else Kawa.tekstCichy.copy(alpha = 0.6f),
            )
        }
    }
}

/**
 * Jeden gest na myszce pisania. Dotyk w górnym pasie [zasieg] to przełącznik: puszczenie bez
 * ruchu dalej niż [promien] przełącza pad pola (ustaw). Niżej myszka jest małym padem: palce idą
 * do Sterowanie.gesty jak w palceDoPada, w dp liczonych od korzenia okna ([wKorzeniu]).
 */
internal suspend fun AwaitPointerEventScope.obsluzGest(promien: Float, zasieg: Float, wKorzeniu: State<Offset>) {
    val pierwszy = awaitFirstDown(requireUnconsumed = false)
    pierwszy.consume()
    if (pierwszy.position.y < zasieg) {
        // A finger that strays past promien no longer counts as a tap, even if it comes back.
        var stuk = true
        while (true) {
            val ev = awaitPointerEvent()
            ev.changes.forEach { it.consume() }
            val c = ev.changes.firstOrNull { it.id == pierwszy.id } ?: return
            if ((c.position - pierwszy.position).getDistance() > promien) stuk = false
            if (!c.pressed) {
                if (stuk) ustaw(!ZaznPola.pad)
                return
            }
        }
    }
    // Root offset plus local position, in dp: with the box at x 300 px and density 3, a touch at
    // 30 px gives 110 dp.
    val g = density.toDouble()
    fun x(p: Offset) = (wKorzeniu.value.x + p.x) / g
    fun y(p: Offset) = (wKorzeniu.value.y + p.y) / g
    val aktywne = HashSet<Long>()
    aktywne.add(pierwszy.id.value)
    Sterowanie.gesty.dotyk(pierwszy.id.value, x(pierwszy.position), y(pierwszy.position), pierwszy.uptimeMillis)
    Sterowanie.padDotyk = true
    try {
        // The gesture ends when the last tracked finger lifts.
        while (aktywne.isNotEmpty()) {
            val ev = awaitPointerEvent()
            val ruchy = HashMap<Long, Pair<Double, Double>>()
            var czas = 0L
            for (c in ev.changes) {
                val id = c.id.value
                when {
                    c.pressed && !c.previousPressed -> {
                        aktywne.add(id)
                        Sterowanie.gesty.dotyk(id, x(c.position), y(c.position), c.uptimeMillis)
                    }
                    !c.pressed && c.previousPressed -> {
                        if (aktywne.remove(id)) Sterowanie.gesty.puszczony(id, c.uptimeMillis)
                    }
                    c.pressed && id in aktywne -> {
                        ruchy[id] = x(c.position) to y(c.position)
                        czas = maxOf(czas, c.uptimeMillis)
                    }
                }
                c.consume()
            }
            if (ruchy.isNotEmpty()) {
                Pomiar.dotyk(czas)
                Sterowanie.gesty.ruch(ruchy, czas)
            }
        }
    } finally {
        // A cancelled gesture with fingers still down is cancelled in the gestures too.
        if (aktywne.isNotEmpty()) Sterowanie.gesty.anuluj()
        Sterowanie.padDotyk = false
    }
}

private fun ustaw(z: Boolean) {
    // Returning on an unchanged value means the phone vibrates only on a real switch.
    if (z == ZaznPola.pad) return
    Sterowanie.wibruj(12)
    ZaznPola.pad = z
    // Switching the pad on also hides the selection marker and its menu.
    if (z) {
        ZaznPola.widac = false
        MenuZazn.hide()
    }
}
