/*
 * Draws a 60 dp rounded bar for the currently running program, read from ProgramStan.teraz. It
 * shows the program's icon and name, or a monitor placeholder and a localized desktop label when
 * nothing is running. Two pill buttons follow: one sends F11 through Sterowanie, the other closes
 * the program through ProgramStan. Both buttons are enabled only while a program is present.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pasek działającego programu: ikona i nazwa programu oraz przyciski
 * pełnego ekranu i zamykania okna.
 */
@Composable
fun PasekProgramu(modifier: Modifier = Modifier) {
    // teraz is read once per composition. A null value means no program, and the derived aktywny
    // flag then greys the label and disables both buttons.
    val teraz = ProgramStan.teraz
    val aktywny = teraz != null
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(Kawa.karta.copy(alpha = 0.96f))
            .border(1.dp, Kawa.linia, RoundedCornerShape(30.dp))
            .padding(start = 14.dp, end = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {

        if (teraz != null) {
            IkonaPozycji(teraz.nazwa, obrazProgramu(teraz.id), 30.dp)
        } else {
            // The placeholder box has the same 30 dp size as the program icon, so the weighted
            // label starts at the same x either way.
            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                Ik("monitor", Kawa.tekstCichy)
            }
        }
        Text(
            teraz?.nazwa ?: tr("Pulpit (żaden program)", "Desktop (no program)"),
            modifier = Modifier.weight(1f),
            color = if (aktywny) Kawa.tekst else Kawa.tekstCichy,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        // The full-screen action only sends an F11 key press with the source tag "pasek". It does
        // not change ProgramStan.
        PrzyciskPaska(
            ik = "maximize",
            opis = tr("Pełny ekran", "Full screen"),
            tlo = Kawa.kartaMocna,
            kolor = Kawa.tekst,
            wl = aktywny
        ) { Sterowanie.keys(listOf("f11"), "pasek") }
        // The close handler reads ProgramStan.teraz again at tap time, not the captured teraz. If
        // it is null by then, nothing happens.
        PrzyciskPaska(
            ik = "x",
            opis = tr("Zamknij okno", "Close window"),
            tlo = Kawa.blad,
            kolor = Color.White,
            wl = aktywny
        ) { ProgramStan.teraz?.let { ProgramStan.zamknij(it) } }
    }
}

/**
 * Fixed 52×46 dp pill. When wl is false, it is drawn at 40% opacity and clickable is disabled, so
 * klik never runs.
 */
@Composable
private fun PrzyciskPaska(
    ik: String,
    opis: String,
    tlo: Color,
    kolor: Color,
    wl: Boolean,
    klik: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(52.dp)
            .height(46.dp)
            .alpha(if (wl) 1f else 0.4f)
            .clip(RoundedCornerShape(23.dp))
            .background(tlo)
            .clickable(enabled = wl, onClickLabel = opis) {
                // Sterowanie.wibruj runs before klik, so feedback occurs even if the action itself
                // does nothing.
                Sterowanie.wibruj(10)
                klik()
            },
        contentAlignment = Alignment.Center
    ) {
        Ik(ik, kolor)
    }
}

/**
 * Ikona programu o tym id z listy ekranu Otwórz; null (kafel z literą), gdy programu nie ma na
 * liście albo jego ikona jeszcze się nie wczytała.
 */
internal fun obrazProgramu(id: String?): ImageBitmap? {
    val p = OtworzStan.pozycje.firstOrNull { it.id == id } ?: return null
    return OtworzStan.ikona(p)
}
