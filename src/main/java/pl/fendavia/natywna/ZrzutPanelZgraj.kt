/*
 * Draws a Compose panel for sending an item: a hint, three full-width choice buttons and a status
 * line, all driven by shared state in Pliki. Each button calls a nullable handler in Pliki, so a
 * handler left null makes that tap do nothing.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Panel that offers the photo, gallery and file choices, and the status line below them.
@Composable
internal fun PanelZgraj() {
    Text(
        tr("Wybrane trafi na komputer do folderu skrzynka.",
           "The chosen item goes to the \u201eskrzynka\u201d folder on the computer."),
        color = Kawa.tekstCichy, fontSize = 12.sp,
    )
    // Computed once and passed to all three buttons, so a single busy flag governs every choice.
    val wolne = !Pliki.zajete
    DuzyPrzycisk("camera", tr("Zrób zdjęcie", "Take a photo"), wolne, null,
        Modifier.fillMaxWidth()) { Pliki.zdjecie?.invoke() }
    DuzyPrzycisk("image-plus",
        tr("Zdjęcie lub zrzut z galerii", "Photo or screenshot from gallery"),
        wolne, null, Modifier.fillMaxWidth()) { Pliki.galeria?.invoke() }
    DuzyPrzycisk("file", tr("Plik", "File"), wolne, null,
        Modifier.fillMaxWidth()) { Pliki.wybierz?.invoke() }
    // An empty stan hides the line entirely; zly picks the error colour over the success one.
    if (Pliki.stan.isNotEmpty()) Text(Pliki.stan,
        color = if (Pliki.zly) Kawa.blad else Kawa.ok, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}
