/*
 * Draws the screenshot overlay from the shared ZrzutStan state. An empty mode shows a timed "Close
 * folder" button. A non-empty mode picks the arc, preview or panel layer. The save animation is
 * drawn in every case. The button treats ZrzutStan.folderDo as an uptime deadline in milliseconds,
 * and both its timer and a tap reset the field to 0 to hide it.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

internal val KOLKA = listOf(
    KolkoLuku("ekran", "camera", "Ekran", "Screen"),
    KolkoLuku("historia", "clipboard", "Historia", "History"),
    KolkoLuku("zgraj", "upload", "Zgraj", "Upload"),
    KolkoLuku("pliki", "folder-open", "Pliki", "Files")
)

private val POMARANCZ = Color(0xFFFFB020)

@Composable
fun ZrzutWachlarzWarstwa(padRect: Rect) {
    val tryb = ZrzutStan.tryb
    if (tryb.isEmpty()) {
        PrzyciskZamknijFolder()
    } else {
        BackHandler(enabled = true) { ZrzutStan.zamknij() }
        // Any non-empty mode other than "luk" or "podglad" is passed on to WarstwaPanelu as the
        // panel name.
        when (tryb) {
            "luk" -> WarstwaLuku()
            "podglad" -> WarstwaPodgladu(padRect)
            else -> WarstwaPanelu(padRect, tryb)
        }
    }
    // This sits outside the if, so the save animation is composed in every mode and after the
    // chosen layer.
    AnimacjaZapisu(padRect)
}

/** Przycisk „Zamknij folder”, widoczny do chwili zapisanej w ZrzutStan.folderDo. */
@Composable
private fun PrzyciskZamknijFolder() {
    val folderDo = ZrzutStan.folderDo
    // Zero means no deadline, so nothing is drawn and no timer starts.
    if (folderDo == 0L) return
    // The effect is keyed on the deadline, so setting a new one cancels the old wait and starts a
    // fresh one.
    LaunchedEffect(folderDo) {
        // If the deadline has already passed, the negative remainder clamps to 0 and the button
        // hides at once.
        delay((folderDo - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        // The field is cleared only if it still holds the deadline this wait was started for.
        if (ZrzutStan.folderDo == folderDo) ZrzutStan.folderDo = 0
    }
    val kotwica = ZrzutStan.kotwica
    Box(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .then(
                    // przy znanej kotwicy przycisk stoi pod nią, inaczej u góry ekranu
                    if (kotwica != Offset.Zero) Modifier.offset {
                        // At density 2 with an anchor at (300, 500) px, the button sits at x = 300
                        // − 180 = 120 and y = 516. The floor of 8 px keeps it on screen when the
                        // anchor is near the left edge.
                        IntOffset(
                            (kotwica.x - 90.dp.toPx()).roundToInt().coerceAtLeast(8),
                            (kotwica.y + 8.dp.toPx()).roundToInt()
                        )
                    }
                    else Modifier.align(Alignment.TopCenter).padding(top = 80.dp)
                )
                .height(44.dp)
                .shadow(6.dp, Wzor.przycisk(44.dp))
                .kosteczka(Kawa.kartaMocna, Wzor.przycisk(44.dp))
                // A tap closes the folder on the computer; that also clears the deadline, which
                // hides the button before its time runs out.
                .pointerInput(Unit) { ZrzutPrzyciskZamknijFolder(this) }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Ik("x", Kawa.tekst, rozmiar = 18.dp)
            Text(
                "  " + tr("Zamknij folder", "Close folder"),
                color = Kawa.tekst,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
