/*
 * Builds a labelled slider row that shows a fraction as a whole percentage above a SuwakUst,
 * passing live changes to one callback and the drop event to another.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

// ─── REUSABLE COMPOSABLES ─────────────────────────────────────────

@Composable
internal fun SuwakMat(nazwa: String, wartosc: Float, zakres: ClosedFloatingPointRange<Float>, ustaw: (Float) -> Unit, onKoniec: () -> Unit) {
    Column(Modifier.padding(vertical = 5.dp).fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        // The value is read as a fraction: 0.456 times 100 is 45.6, which rounds to 46 and shows
        // as "46%".
        Text("$nazwa: ${(wartosc * 100).roundToInt()}%", fontSize = 14.sp, color = Kawa.tekstCichy)
        // ustaw follows every move; onKoniec runs once when the slider is let go.
        SuwakUst(wartosc = wartosc, ustaw = ustaw, zakres = zakres, koniec = onKoniec)
    }
}
