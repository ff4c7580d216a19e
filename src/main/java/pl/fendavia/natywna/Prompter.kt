/*
 * Draws a rounded, scrollable card with the speaker notes for the current slide and a row of round
 * buttons in its bottom-right corner. The notes and slide number come from PrezStan, the font size
 * from Opcje, and Prezentacja.dlaSlajdu picks the current slide's part of the notes.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Prezentacja

@Composable
internal fun Prompter(mod: Modifier, edytuj: () -> Unit) {
    // Recomputed on every composition from the full notes and the current slide number.
    val tekst = Prezentacja.dlaSlajdu(PrezStan.notatki, PrezStan.slajd)
    val scroll = rememberScrollState()
    // Scroll back to the top whenever the slide changes.
    LaunchedEffect(PrezStan.slajd) { scroll.scrollTo(0) }
    Box(
        mod.clip(RoundedCornerShape(18.dp)).background(Kawa.karta)) {
        // The 56dp bottom padding keeps the last lines from sitting under the button row, which
        // overlays the card's bottom-right corner.
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll)
                .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Checks run in order: a hint appears when there are no notes at all, and a per-slide
            // message appears when notes exist but none belong to this slide.
            if (PrezStan.notatki.isBlank()) {
                Text("Stuknij ołówek na dole, żeby dodać notatki.",
                    color = Kawa.tekstCichy, fontSize = 18.sp)
            } else if (tekst.isBlank()) {
                Text("Slajd ${PrezStan.slajd}: bez notatek",
                    color = Kawa.tekstCichy, fontSize = 20.sp)
            } else {
                // Line height is 1.3 times the font size, so 30 gives 39.
                Text(tekst, color = Kawa.tekst,
                    fontSize = Opcje.prezLitery.sp, fontWeight = FontWeight.Medium,
                    lineHeight = (Opcje.prezLitery * 1.3f).sp)
            }
        }
        Row(Modifier.align(Alignment.BottomEnd).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // Editing is left to the caller through edytuj.
            Kolko("pencil") { edytuj() }
            // Font size is kept between 16 and 60 and saved right away.
            Kolko("minus") {
                Opcje.prezLitery = (Opcje.prezLitery - 2).coerceIn(16, 60)
                Opcje.zapisz("prezLitery", Opcje.prezLitery.toDouble())
            }
            Kolko("plus") {
                // Each step is 2, so at 60 the sum 62 is clamped back to 60.
                Opcje.prezLitery = (Opcje.prezLitery + 2).coerceIn(16, 60)
                Opcje.zapisz("prezLitery", Opcje.prezLitery.toDouble())
            }
        }
    }
}
