/*
 * Compose screen for editing presentation notes as one text. Edits stay in local state until the
 * "Gotowe" button or system back saves them through PrezStan.ustawNotatki and then calls gotowe.
 * The header shows the live slide count from Prezentacja.ileSlajdow.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Prezentacja

@Composable
internal fun EdycjaNotatek(gotowe: () -> Unit) {
    val context = LocalContext.current
    // The remembered text is seeded from PrezStan.notatki only on first composition, so later
    // changes there do not overwrite edits in progress.
    var tekst by remember { mutableStateOf(PrezStan.notatki) }
    // Saving comes before gotowe, so the caller already sees the new notes when it closes the
    // editor.
    val zapisz = { PrezStan.ustawNotatki(context, tekst); gotowe() }
    // Intercepting back makes leaving by gesture save too, instead of dropping the edits.
    BackHandler { zapisz() }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()) {
            // The count is recomputed from the unsaved text on every recomposition.
            Text("Notatki (${Prezentacja.ileSlajdow(tekst)} sl.)",
                color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            Box(Modifier.clip(RoundedCornerShape(22.dp)).background(Kawa.akcent)
                .combinedClickableProsty(zapisz).padding(horizontal = 18.dp, vertical = 10.dp)) {
                Text("Gotowe", color = Kawa.naAkcencie, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text("Trzy kreski --- w osobnej linii = następny slajd.", color = Kawa.tekstCichy, fontSize = 14.sp)
        BasicTextField(
            value = tekst,
            onValueChange = { tekst = it.take(200_000) },
            modifier = Modifier.weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(Kawa.karta).padding(14.dp),
            textStyle = TextStyle(color = Kawa.tekst, fontSize = 18.sp),
            cursorBrush = SolidColor(Kawa.akcent)
        )
    }
}
