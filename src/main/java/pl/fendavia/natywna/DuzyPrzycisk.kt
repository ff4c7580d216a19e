/*
 * Draws a large single-step button as a 56dp-tall row with an icon, a bold one-line label and an
 * optional smaller note. The wl flag drives both look and behaviour: it sets the alpha and decides
 * whether a tap runs klik.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Duzy przycisk jednego kroku. Zaokraglony prostokat, ikona 20dp,
 * pogrubiony opis w jeden rzad.
 * Przygaszony i nieklikalny gdy dzialanie niedostepne. Drga przy dotknieciu.
 */
@Composable
internal fun DuzyPrzycisk(
    ikona: String,
    napis: String,
    wl: Boolean,
    dopisek: String?,
    modifier: Modifier,
    klik: () -> Unit
) {
    // Dotyk wylapywany przez detectTapGestures; przy wylaczonym przycisku tap jest ignorowany.
    val onTap = remember(wl, klik) {
        // Keyed on wl and klik, so pointerInput restarts gesture detection only when one of them
        // changes.
        PointerInputEventHandler {
            // wl is checked inside the callback, so a disabled button still receives taps but does
            // nothing.
            detectTapGestures(onTap = {
                if (wl) { Sterowanie.wibruj(10L); klik() }
            })
        }
    }
    // Padding comes last, so the 14dp inset narrows only the content, not the 56dp shape; alpha
    // 0.45 dims both.
    val profil = modifier.height(56.dp)
        .kosteczka(Kawa.kartaMocna, Wzor.przycisk(56.dp))
        .alpha(if (wl) 1f else 0.45f)
        .pointerInput(wl, onTap)
        .padding(horizontal = 14.dp)
    Row(profil, Arrangement.Center, Alignment.CenterVertically) {
        Ik(ikona, Kawa.tekst, rozmiar = 20.dp)
        // maxLines = 1 keeps a long label from wrapping past the fixed height.
        Text(
            "  $napis", color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1
        )
        // Only a null note is skipped; an empty string still shows the separator dot.
        if (dopisek != null) {
            Text("  · $dopisek", color = Kawa.tekst, fontSize = 12.sp, maxLines = 1)
        }
    }
}
