/*
 * Jumps the list to its first item at once, without animation.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun przyciskiOknoWyboruPrzewin(lista: LazyListState) {
    lista.scrollToItem(0)
}
