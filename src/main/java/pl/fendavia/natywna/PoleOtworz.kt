/*
 * Draws a one-line query field as a rounded box. The field does not edit text itself: it only
 * reports taps through a callback, so the caller owns both the query string and the klaw flag. The
 * border colour and a blinking bar both follow klaw, and the bar's opacity comes from an endless
 * animation.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Pole zapytania: stuknięcie woła [stuk]; przy [klaw] za tekstem miga kursor. */
@Composable
internal fun PoleOtworz(q: String, klaw: Boolean, modifier: Modifier, stuk: () -> Unit) {
    // Opacity runs from 1 to 0 over 530 ms and then back, so one full blink takes 1060 ms. The
    // transition keeps running even when klaw is false; only the bar is skipped.
    val kursorA by rememberInfiniteTransition("kursor").animateFloat(
        1f,
        0f,
        infiniteRepeatable(tween(530), RepeatMode.Reverse),
        "kursorA",
    )
    // Clipping comes before the border so the stroke follows the rounded shape. Padding comes
    // last, so the tap area covers the full 52 dp height and the padding as well.
    Row(
        modifier
            .height(52.dp)
            .clip(Wyglad.R_DUZY)
            .border(1.dp, if (klaw) Kawa.akcent else Kawa.liniaMocna, Wyglad.R_DUZY)
            .pointerInput(Unit) { detectTapGestures { stuk() } }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both branches give the text weight 1, so it fills the free width. This puts the cursor
        // bar at the row's right end rather than just after the last character.
        if (q.isEmpty()) {
            Text(
                tr("Program albo strona", "Program or site"),
                Modifier.weight(1f),
                color = Kawa.tekstCichy,
                fontSize = 16.sp,
                maxLines = 1,
            )
        } else {
            // A long query is cut with an ellipsis and kept to one line.
            Text(
                q,
                Modifier.weight(1f),
                color = Kawa.tekst,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        if (klaw) {
            // A 2 by 20 dp bar in the accent colour, with its alpha read from kursorA on every
            // frame.
            Box(
                Modifier
                    .padding(start = 1.dp)
                    .width(2.dp)
                    .height(20.dp)
                    .background(Kawa.akcent.copy(alpha = kursorA))
            )
        }
    }
}
