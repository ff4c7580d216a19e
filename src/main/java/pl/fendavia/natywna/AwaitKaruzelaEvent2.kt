/*
 * Suspends in a pointer-input scope until the next pointer event arrives, then returns it.
 */
package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

suspend fun AwaitPointerEventScope.awaitKaruzelaEvent2(): PointerEvent = awaitPointerEvent()
