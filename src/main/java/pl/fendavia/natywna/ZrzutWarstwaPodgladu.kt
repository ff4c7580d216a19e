/*
 * Draws the screenshot preview overlay. Every value it shows comes from ZrzutStan: the image, the
 * busy flag, the tunnel flag and the selected part. Every tap goes back to ZrzutStan as a call to
 * close the preview or to act on the capture. Because the composable reads those values directly,
 * it redraws when they change, as long as they are observable state.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Warstwa podglądu zrzutu: karta ułożona na podanym prostokącie (gdy ma ponad 200×300 px,
// inaczej na całym bezpiecznym obszarze ekranu), z obrazem albo napisem o pobieraniu
// oraz dwoma dużymi przyciskami pod spodem.
@Composable
internal fun WarstwaPodgladu(rect: Rect) {
    val density = LocalDensity.current

    // The rectangle is used only when both sides pass the limits. For example, a 180×400 px rect
    // fails on width, so the card falls back to the full safe drawing area with a 10 dp margin.
    val r = rect.takeIf { it.width > 200f && it.height > 300f }
    val ramka = if (r != null)
        // The offset lambda takes raw pixels, but size needs dp, so width and height are
        // converted. For example, 600 px at density 2 gives 300.dp.
        Modifier.offset {
            IntOffset(r.left.roundToInt(), r.top.roundToInt())
        }.size(
            with(density) { r.width.toDp() },
            with(density) { r.height.toDp() }
        )
    else
        Modifier.fillMaxSize().safeDrawingPadding().padding(10.dp)

    // The key is Unit, so the tap handler is installed once and kept across recompositions. That
    // works because it calls ZrzutStan directly and captures no changing local value.
    Box(Modifier.fillMaxSize().pointerInput(Unit) {
        detectTapGestures(onTap = { ZrzutStan.zamknijPodglad() })
    }) {
        Column(ramka.kosteczka(Kawa.karta, Wzor.karta).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {

            // Miniatura zrobionego fragmentu
            Box(Modifier.weight(1f).fillMaxWidth()
                .clip(Wzor.karta).background(Kawa.tlo)) {
                val obraz = ZrzutStan.obraz
                if (obraz == null) {
                    Text(tr("Pobieram zrzut…", "Getting the screenshot…"), Modifier.align(Alignment.Center),
                        color = Kawa.tekstCichy, fontSize = 15.sp)
                } else {
                    ObrazZRamka(obraz)
                }
                // Przycisk ✕ w rogu podglądu
                Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(48.dp).pointerInput(Unit) {
                    detectTapGestures(onTap = { ZrzutStan.zamknijPodglad() })
                }, contentAlignment = Alignment.Center) {
                    Box(Modifier.size(38.dp).kosteczka(
                        Kawa.kartaMocna, Wzor.przycisk(38.dp)), contentAlignment = Alignment.Center) {
                        Ik("x", Kawa.tekst, rozmiar = 18.dp)
                    }
                }
            }

            // A non-null kawalek() means only part of the screen was captured, which picks the
            // title.
            val tytul = if (ZrzutStan.kawalek() != null)
                tr("Kawałek ekranu", "Part of the screen") else tr("Cały ekran", "Whole screen")
            Text(tytul, Modifier.fillMaxWidth(), color = Kawa.tekstCichy,
                fontSize = 12.sp, textAlign = TextAlign.Center)

            // Shot is enabled only once an image exists and no job is running.
            val zrzutDostepny = ZrzutStan.obraz != null && !ZrzutStan.pracuje
            // Text also needs tunnel mode to be off.
            val tekstDostepny = zrzutDostepny && !ZrzutStan.wTunelu
            // In tunnel mode the disabled Text button gets this extra caption. Otherwise it gets
            // none, like the Shot button.
            val podTekstem = if (ZrzutStan.wTunelu) tr("w domu", "home") else null

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DuzyPrzycisk("camera", tr("Zrzut", "Shot"), zrzutDostepny, null,
                    Modifier.weight(1f)) { ZrzutStan.podgladZrzut() }
                DuzyPrzycisk("type", tr("Tekst", "Text"), tekstDostepny, podTekstem,
                    Modifier.weight(1f)) { ZrzutStan.podgladTekst() }
            }
        }
    }
}
