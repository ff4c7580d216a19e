/*
 * Draws a floating panel layer whose bounds come from a given rectangle, or fill the screen when
 * that rectangle is too small. A header row with icon, title and round close control sits above a
 * scrolling body, and the string key picks both the header labels and the panel content.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** Zrzut: warstwa panelu. [padRect] = prostokąt, w którym panel ma się pojawić;
 *  gdy jest za mały, panel zajmuje pełny ekran (z marginesem bezpiecznym).
 *  [co] wybiera panel: "historia", "zgraj" albo pliki. */
@Composable
internal fun WarstwaPanelu(padRect: Rect, co: String) {
    val density = LocalDensity.current
    // Prostokąt tylko przy sensownym rozmiarze; inaczej pełny ekran.
    val r = padRect.takeIf { it.width > 200f && it.height > 300f }
    // The rectangle is in pixels: left and top go straight into the offset, while width and height
    // go through the density to become dp. Example: a rect at (40, 100) sized 360×600 passes the
    // checks, so the panel sits at pixel offset (40, 100) and spans 360×600 px; a 150 px wide rect
    // yields null and the full-screen padded fallback.
    val modKształt = r?.let {
        with(density) {
            Modifier.offset { IntOffset(it.left.roundToInt(), it.top.roundToInt()) }
                .size((it.width).toDp(), (it.height).toDp())
        }
    } ?: Modifier.fillMaxSize().safeDrawingPadding().padding(10.dp)

    // Any key other than the two literals, including an empty string, falls to the files variant;
    // the branch at the body must map keys the same way, or header and content disagree.
    val (ikona, tytuł) = when (co) {
        "historia" -> "clipboard" to tr("Historia schowka", "Clipboard history")
        "zgraj" -> "upload" to tr("Zgraj z telefonu", "Send from phone")
        else -> "folder-open" to tr("Pliki", "Files")
    }
    // The empty tap detector consumes taps on the panel, so they do not reach whatever lies
    // beneath this layer.
    Column(
        modifier = modKształt.kosteczka(Kawa.karta, Wzor.karta)
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            Ik(ikona, Kawa.tekst, rozmiar = 20.dp)
            Text("  $tytuł", modifier = Modifier.weight(1f), color = Kawa.tekst,
                fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Guzik „x”: cel dotyku 44dp, sam guzik 38dp.
            Box(
                Modifier.size(44.dp).pointerInput(Unit) { detectTapGestures { ZrzutStan.zamknij() } },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.size(38.dp).kosteczka(Kawa.kartaMocna, Wzor.przycisk(38.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Ik("x", Kawa.tekst, rozmiar = 18.dp)
                }
            }
        }
        // The weight gives the body all height left under the 44dp header, so long panel content
        // scrolls inside the panel instead of pushing past its bounds.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            when (co) {
                "historia" -> PanelHistorii()
                "zgraj" -> PanelZgraj()
                else -> PanelPlikow()
            }
        }
    }
}
