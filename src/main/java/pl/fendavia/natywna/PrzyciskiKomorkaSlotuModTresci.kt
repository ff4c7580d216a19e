/*
 * Handles press, drag and release on one slot tile. A fresh press maps the ripple origin to root
 * coordinates, sets wcisniety and starts the ripple, and also raises kreska when pisze is set. The
 * handler then follows the first pointer until it is released, and marks the gesture as moved once
 * the pointer strays further than prog from the start. A release without movement calls
 * Sterowanie.wibruj(10), then either shakes the tile through drgnij when nieUmie is set or writes
 * i into znak. Animations are launched in animZakres, so pointer handling never waits for them.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.fendavia.lacze.Slot

private class PrzyciskiKomorkaSlotuModTresci(
    private val gestosc: Float,
    private val slot: Slot,
    private val animZakres: CoroutineScope,
    private val i: Int,
    private val zs: Zestaw,
    private val pisze: Boolean,
    private val nieUmie: Boolean,
    private val zrodlo: String,
    private val wcisniety: MutableState<Boolean>,
    private val falaPkt: MutableState<Offset>,
    private val fala: Animatable<Float, AnimationVector1D>,
    private val wsp: Array<LayoutCoordinates?>,
    private val znak: MutableState<Int>,
    private val drgnij: Animatable<Float, AnimationVector1D>,
    private val kreska: Animatable<Float, AnimationVector1D>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // przesunięcie punktu fali i próg ruchu palca, liczone w pikselach z gęstości
        val przesuniecie = Offset(0f, gestosc * 10f)
        // For example, at gestosc 3 the click threshold is 36 px and the ripple point sits 30 px
        // above the touch.
        val prog = gestosc * 12f
        // No change is consumed anywhere in this loop.
        awaitPointerEventScope {
            while (true) {
                // Only the first change is read; an event with no changes is skipped.
                val wcisk = przyciskiKomorkaSlotuZdarzenie().changes.firstOrNull() ?: continue
                // Only a down transition starts a gesture; moves and releases arriving between
                // gestures are ignored.
                if (!wcisk.pressed || wcisk.previousPressed) continue
                val start = wcisk.position
                falaPkt.value = wOknie(wsp, start - przesuniecie)
                wcisniety.value = true
                animZakres.launch { przyciskiKomorkaSlotuFala(fala) }
                if (pisze) {
                    animZakres.launch { kreska.animateTo(1f, tween(180)) }
                }
                // czekamy na puszczenie; ruch dalej niż próg znosi klik
                var przesuniety = false
                while (true) {
                    // An event with no changes ends the wait as if the pointer had been released.
                    val ruch = przyciskiKomorkaSlotuZdarzenie().changes.firstOrNull() ?: break
                    // przesuniety never resets, so a finger that drifts 40 px at gestosc 3 and
                    // then returns still cancels the click.
                    if ((ruch.position - start).getDistance() > prog) przesuniety = true
                    if (!ruch.pressed) break
                }
                // Cleared on every release, including cancelled clicks, to match the set on press.
                wcisniety.value = false
                if (pisze) {
                    animZakres.launch { kreska.animateTo(0f, tween(150)) }
                }
                if (!przesuniety) {
                    Sterowanie.wibruj(10)
                    if (nieUmie) {
                        animZakres.launch {
                            // The shake alternates between ±7 and ±4 and settles at the target 0
                            // at 75 ms.
                            drgnij.animateTo(0f, keyframes {
                                durationMillis = 75
                                7f at 0
                                (-7f) at 18
                                6f at 38
                                (-5f) at 56
                                4f at 72
                            })
                        }
                    } else {
                        znak.value = i
                    }
                }
            }
        }
    }

    companion object {
        /** punkt w lokalnym kaflu → współrzędne korzenia; bez podpiętego układu punkt zostaje bez zmian */
        private fun wOknie(wsp: Array<LayoutCoordinates?>, p: Offset): Offset {
            // Only the first entry of wsp is consulted.
            val x = wsp[0]
            val c = if (x != null && x.isAttached) x else null
            return if (c != null) c.localToRoot(p) else p
        }
    }
}
