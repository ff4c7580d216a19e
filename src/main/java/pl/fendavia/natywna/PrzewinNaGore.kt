/*
 * Jumps the scroll to the top only while rosnieNa is below 2.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.ScrollState

private suspend fun przewinNaGore(przew: ScrollState) {
    if (rosnieNa < 2) przew.scrollTo(0)
}
