/*
 * Renders one saved-drawing tile with a thumbnail, the file's modification time and a delete
 * button. The drawing lives in a state holder that miniaturaEfekt fills, and miniaturaRysunek
 * reads it. Sizing and painting both handle null until the drawing appears. The caller owns the
 * delete flow: pyta restyles the label and button, and every tap calls usun.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.fendavia.lacze.Rysunek

@Composable
// Kafelek zapisanego rysunku: miniatura, data, przycisk usun z potwierdzeniem.
fun Miniatura(file: File, pyta: Boolean, otworz: () -> Unit, usun: () -> Unit) {
    // The holder is recreated as null only when the file name changes, so a new file never shows
    // the previous drawing.
    val stan = remember(file.name) { mutableStateOf<Rysunek?>(null) }
    // The effect restarts with the same key and gets the DisposableEffectScope, so miniaturaEfekt
    // supplies the dispose result.
    DisposableEffect(file.name) { miniaturaEfekt(file, stan, this) }
    val rys = miniaturaRysunek(stan)
    // proporcje spoza zakresu 0.3..3.4 zastepuje domyslna
    val proporcja = rys?.ksztalt?.takeIf { it in 0.3f..3.4f } ?: 0.56f
    // The date is formatted once per file name, giving for example "3.07 14:05".
    val data = remember(file.name) {
        SimpleDateFormat("d.MM HH:mm", Locale.getDefault()).format(Date(file.lastModified()))
    }
    Column(
        Modifier.clip(RoundedCornerShape(10.dp)).background(Kawa.kartaMocna)
            .clickable { otworz() }.padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
            // For portrait ratios the canvas matches height first, so 0.56 fills the square's
            // height at 0.56 of its width. onDraw reads the state itself, so the canvas repaints
            // once the drawing arrives.
            Canvas(
                Modifier.aspectRatio(proporcja, matchHeightConstraintsFirst = proporcja < 1f).clip(RoundedCornerShape(4.dp)).background(Color.White),
                onDraw = { miniaturaRysunek(stan)?.let { rysujKreski(it.kreski, null) } },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (pyta) tr("Usunąć?", "Delete?") else data,
                Modifier.weight(1f), color = if (pyta) Kawa.akcent else Kawa.tekstCichy, fontSize = 12.sp,
                maxLines = 1,
            )
            // The button is a round 32dp target.
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(if (pyta) Kawa.akcent else Color.Transparent).clickable { usun() },
                contentAlignment = Alignment.Center,
            ) { Ik("trash-2", if (pyta) Kawa.naAkcencie else Kawa.tekstCichy, rozmiar = 18.dp) }
        }
    }
}
