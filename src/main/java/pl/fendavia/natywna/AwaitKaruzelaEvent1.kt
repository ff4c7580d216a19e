package pl.fendavia.natywna

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

// Czeka na nastepne zdarzenie wskaznika w karuzeli.
suspend fun AwaitPointerEventScope.awaitKaruzelaEvent1(): PointerEvent = awaitPointerEvent()
