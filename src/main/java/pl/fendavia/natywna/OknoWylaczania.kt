/*
 * Shows a modal countdown while Ust.wylaczDo holds a nonzero uptime deadline in milliseconds; a
 * coroutine recomputes the seconds left, and reaching zero or pressing OK resets wylaczDo to 0,
 * which removes the dialog.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

@Composable
fun OknoWylaczania() {
    PodgladUkladu()
    val wylaczDo = Ust.wylaczDo
    // Zero means no shutdown is scheduled.
    if (wylaczDo == 0L) return
    // Keyed on the deadline, so a new deadline restarts the state; 30 shows only until the first
    // tick.
    var zostalo by remember(wylaczDo) { mutableStateOf(30) }
    // Counts down the seconds left until the scheduled shutdown
    LaunchedEffect(wylaczDo) {
        while (true) {
            // Adding 999 rounds up: 1500 ms left gives 2 s, so 0 appears only once the deadline
            // passes.
            zostalo = ((wylaczDo - SystemClock.uptimeMillis() + 999) / 1000).toInt()
            if (zostalo <= 0) {
                Ust.wylaczDo = 0L
                break
            }
            delay(250)
        }
    }
    // The empty handler stops back presses and outside taps from closing the dialog.
    Dialog(onDismissRequest = {}) {
        Column(
            Modifier
                .clip(Wzor.karta)
                .background(Kawa.karta)
                .krawedzMetalu(Wzor.karta)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                tr(
                    "Komputer wyłączy się za $zostalo s",
                    "The computer will shut down in $zostalo s"
                ),
                color = Kawa.tekst,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp
            )
            RzadPrzyciskow {
                // Clearing the deadline hits the early return and cancels the keyed effect.
                Button(onClick = { Ust.wylaczDo = 0L }) {
                    Text("OK")
                }
            }
        }
    }
}
