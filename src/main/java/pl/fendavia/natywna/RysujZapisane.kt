/*
 * Shows a full-size panel of saved drawings, read from RysujStan.pliki, as a grid of thumbnail
 * tiles, or a hint when there are none. Each tile decodes its file into a bitmap once and shows it
 * with the file name. Tapping a tile, or the "x" button, calls zamknij. Long-pressing a tile
 * stores its path in dodawanie. When lezy is true, the tiles ignore both gestures.
 */
package pl.fendavia.natywna

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

@Composable
internal fun Zapisane(lezy: Boolean, zamknij: () -> Unit) {
    val kontekst = LocalContext.current
    // The list is read once, when this panel first enters composition, and kept across
    // recompositions, so files saved while it stays open do not appear until it is shown again.
    val plikiStan = remember { mutableStateOf(RysujStan.pliki(kontekst)) }
    val pliki by plikiStan
    // Name of the file whose bin was tapped once; a second tap on it deletes the file.
    val doUsuniecia = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize()
            .clip(RoundedCornerShape(10.dp)).background(Kawa.tlo)
            .pointerInput(Unit) {}
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Zapisane rysunki", "Saved drawings"),
                color = Kawa.tekst, fontSize = 18.sp, modifier = Modifier.weight(1f))
            Guzik("x") { zamknij() }
        }
        // An empty list shows only the hint text, with no grid.
        if (pliki.isEmpty()) {
            Text(tr("Nic tu jeszcze nie ma. Narysuj coś i wybierz \u201eZapisz\u201d.",
                    "Nothing here yet. Draw something and choose \u201cSave\u201d."),
                color = Kawa.tekstCichy, fontSize = 15.sp)
        } else {
            // Adaptive fits as many columns of at least 112 dp as the width allows. For example,
            // 340 dp of content with 8 dp spacing gives (340+8)/(112+8) = 2 columns of 166 dp
            // each.
            LazyVerticalGrid(columns = GridCells.Adaptive(112.dp), modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lazy grid keys must be unique, so two entries with the same file name would
                // throw at runtime.
                // Each tile is a thumbnail: a tap opens the drawing, the bin deletes it on the second tap.
                items(pliki.size, key = { pliki[it].name }) { i ->
                    ZapisaneElement(pliki, lezy, zamknij, kontekst, doUsuniecia, plikiStan).invoke(this, i)
                }
            }
        }
    }
}
