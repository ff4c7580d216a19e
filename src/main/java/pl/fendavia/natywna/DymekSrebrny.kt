/*
 * The silver bubble that shows every Sterowanie.pokaz message until the message expires. An error
 * message gets the error colour and a warning sign. The last text stays in place while the bubble
 * fades out, so it does not go blank mid-fade.
 */
package pl.fendavia.natywna

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Srebrny dymek z bieżącą wiadomością [Sterowanie.dymek]. */
@Composable
fun DymekSrebrny(modifier: Modifier = Modifier) {
    val tekst = Sterowanie.dymek
    val zly = Sterowanie.dymekZly
    // Ostatni niepusty napis, pokazywany też podczas wygaszania.
    val ostatni = remember { arrayOf("") }
    if (tekst.isNotEmpty()) ostatni[0] = tekst
    val ruch = !Opcje.mniejRuchu
    AnimatedVisibility(
        visible = tekst.isNotEmpty(),
        modifier = modifier,
        enter = if (ruch) fadeIn() + scaleIn(initialScale = 0.9f) else EnterTransition.None,
        exit = if (ruch) fadeOut() else ExitTransition.None,
    ) {
        val ksztalt = Wzor.kapsula
        Row(
            Modifier.widthIn(max = 340.dp).shadow(8.dp, ksztalt, false).clip(ksztalt)
                .background(Brush.verticalGradient(listOf(Srebro.gora, Srebro.srodek, Srebro.dol)))
                .border(1.dp, Srebro.blysk.copy(alpha = 0.8f), ksztalt)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val kolor = if (zly) Color(0xFFB00012) else Srebro.tekst
            if (zly) Ik("triangle-alert", kolor, Modifier, 18.dp)
            Text(ostatni[0], color = kolor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, maxLines = 3)
        }
    }
}
