/*
 * Renders a 0–100 percentage as an animated number with a percent sign, and as a bar filling a
 * tile, plus small muted note text. With a null value the bar dims to 40% opacity and installs no
 * touch handling.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val SUWAK_KAFLA_MARGINES = 12.dp

/**
 * Displays wysw, which defaults to v, through LicznikAnim, so a caller can show a value other than
 * v.
 */
@Composable internal fun Liczba(v: Int?, wysw: Int? = v) {
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
        LicznikAnim(wysw) { liczba -> Text(liczba.toString()) }
        // Znak % stoi przy dole liczby.
        Text("%", color = Kawa.tekstCichy, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 2.dp, bottom = 9.dp))
    }
}

@Composable private fun Uwaga(t: String) {
    Text(t, color = Kawa.tekstCichy, fontSize = 12.sp)
}

/**
 * Suwak 0–100: pasek wypełnia kafelek na szerokość proporcjonalną do wartości.
 * Bez wartości suwak jest przygaszony i nie reaguje na dotyk.
 */
@Composable fun PasekSuwaka(cel: String, wartosc: Int?, modifier: Modifier) {
    val czynny = wartosc != null
    val tor = Wzor.przycisk(48.dp)
    // The tile and the inner fill both receive tor, so the fill's shape follows the track's.
    Box(
        modifier.kosteczka(Kawa.kartaMocna.copy(alpha = if (czynny) 1f else .4f), tor)
            .pointerInput(cel, czynny) {
                if (!czynny) return@pointerInput
                // Every pointer change is consumed, so touches on an active bar do not
                // reach enclosing gesture handlers.
                awaitPointerEventScope(pasekSuwakaBlock(cel))
            },
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            Modifier.fillMaxHeight()
                .fillMaxWidth(((wartosc ?: 0) / 100f).coerceIn(0f, 1f))
                .background(Kawa.akcent, tor)
        )
    }
}
