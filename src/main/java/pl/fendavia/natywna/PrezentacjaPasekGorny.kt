/*
 * Draws the presentation's top bar with the slide number, a tappable stopwatch and round buttons
 * on the right. All slide and stopwatch state lives in PrezStan; the bar only reads it and
 * forwards taps to PrezStan's methods. A stoperOd of zero means the stopwatch is stopped, and the
 * local teraz clock is the timestamp passed to stoperMs to get the shown time.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Górny pasek prezentacji — numer slajdu, ręczny stoper oraz przyciski przełączania,
 *  ustawień i zamknięcia. Stan w [PrezStan]. */
@Composable
internal fun PasekGorny(pad: Boolean, przelacz: (() -> Unit)?, ustawienia: () -> Unit, zamknij: () -> Unit) {
    // Bieżący czas do wyświetlania stopera — odświeżany co 250 ms, gdy stoper działa.
    var teraz by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on stoperOd, so each start, stop or reset cancels the loop and launches a new one;
    // while the value is nonzero, teraz refreshes every 250 ms, which recomposes the label about
    // four times a second.
    LaunchedEffect(PrezStan.stoperOd) {   // tyka TYLKO gdy stoper działa
        while (PrezStan.stoperOd != 0L) { teraz = SystemClock.elapsedRealtime(); delay(250) }
        // One last reading after the loop, so a stopped stopwatch shows its final time rather than
        // a tick up to 250 ms old.
        teraz = SystemClock.elapsedRealtime()
    }
    // Truncates to whole seconds, so 125 900 ms gives 125.
    val sek = PrezStan.stoperMs(teraz) / 1000
    val trwa = PrezStan.stoperOd != 0L
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Slajd ${PrezStan.slajd}", color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // STOPER: tap = [PrezStan.stoperStuk] · long-press = [PrezStan.stoperZero].
        // Kolor akcentu, gdy stoper działa.
        Box(
            Modifier.clip(RoundedCornerShape(22.dp))
                .background(if (trwa) Kawa.akcent else Kawa.kartaMocna)
                .combinedClickable(
                    onLongClick = { PrezStan.stoperZero() },
                    onClick = { PrezStan.stoperStuk() },
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Ik("timer", if (trwa) Kawa.naAkcencie else Kawa.tekst, rozmiar = 18.dp)
                // Minutes never wrap into hours: 125 s shows "2:05" and 3725 s shows "62:05".
                Text("%d:%02d".format(sek / 60, sek % 60), color = if (trwa) Kawa.naAkcencie else Kawa.tekst,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Takes all leftover width, pushing the buttons to the right edge.
        Spacer(Modifier.weight(1f))
        // Przyciski: przełączanie (gdy dostępne), ustawienia, zamknięcie.
        if (przelacz != null) Kolko(if (pad) "touchpad" else "notebook-text", pad) { przelacz() }
        Kolko("sliders-horizontal") { ustawienia() }
        Kolko("x") { zamknij() }
    }
}
