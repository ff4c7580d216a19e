/*
 * Sets palec[1] on every drag start; ZwolnienieCollector and obslugaGestow clear it.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.lazy.LazyListState

/** Zaznacza w palec[1], że użytkownik zaczął przeciągać listę. */
suspend fun obserwujPrzeciaganie(stan: LazyListState, palec: BooleanArray) {
    // Suspends for as long as the caller's coroutine lives, and never resets the flag itself.
    stan.interactionSource.interactions.collect { interakcja ->
        if (interakcja is DragInteraction.Start) palec[1] = true
    }
}
