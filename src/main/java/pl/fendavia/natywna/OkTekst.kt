/*
 * Shows a bold 22 sp "OK" label in whatever colour the caller passes.
 */
package pl.fendavia.natywna

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun OkTekst(kolor: Color) {
    Text("OK", color = kolor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}
