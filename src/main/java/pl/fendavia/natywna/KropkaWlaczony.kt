/*
 * Draws a small 9dp dot, nudged up and to the right of where the caller's modifier places it.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun KropkaWlaczony(modifier: Modifier) {
    // The 1.5dp Kawa.karta ring is drawn inside the 9dp bounds, over the Kawa.ok fill, so the
    // dot's size stays 9dp.
    Box(modifier.offset(5.dp, (-5).dp).size(9.dp).background(Kawa.ok, CircleShape).border(1.5.dp, Kawa.karta, CircleShape))
}
