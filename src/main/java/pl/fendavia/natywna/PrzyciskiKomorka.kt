/*
 * Builds the building blocks of a button: a cell with a shaped background and optional border, and
 * a label inside it. Both read LocalMalaKostka, so one provided value shrinks the corner radius
 * and the single-line label size together.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Komórka przycisku: tło rysuje kosteczka, a gdy kolor ramki jest różny od
// przezroczystego — rysowana jest ramka 2 dp wokół niego. Treść wyśrodkowana.
@Composable
internal fun Komorka(
    tlo: Color,
    ramka: Color,
    modifier: Modifier,
    spoczynek: Boolean = false,
    tresc: @Composable BoxScope.() -> Unit
) {
    // w trybie małej kostki mniejszy promień narożnika
    val ksztalt = Wzor.przycisk(if (LocalMalaKostka.current) 48.dp else 56.dp)
    // Only exactly Color.Transparent skips the border, so Color(0x00FFFFFF) still gets an
    // invisible 2 dp border; kosteczka runs before the border on the same shape.
    val baza = modifier
        .kosteczka(tlo, ksztalt, spoczynek, true)
        .then(if (ramka == Color.Transparent) Modifier else Modifier.border(2.dp, ramka, ksztalt))
    Box(baza, contentAlignment = Alignment.Center, content = tresc)
}

/**
 * Applies the same transparent-colour rule as the Komorka chain, appended to the receiver.
 */
internal fun Modifier.ramka(kolor: Color, ksztalt: Shape): Modifier =
    if (kolor == Color.Transparent) this else this.border(2.dp, kolor, ksztalt)

// Etykieta komórki: pojedyncza wyśrodkowana linia idzie do NapisBezCiecia,
// w pozostałych przypadkach zwykły Text przycinany wielokropkiem.
@Composable
internal fun Napis(
    napis: String,
    kolor: Color,
    linie: Int,
    rozmiar: Float = 12.5f,
    modifier: Modifier = Modifier,
    srodek: Boolean = true
) {
    // kompakt → rozmiar najwyżej 11 (używany tylko dla pojedynczej wyśrodkowanej linii)
    val rmAdj = if (LocalMalaKostka.current) minOf(rozmiar, 11f) else rozmiar
    // The return keeps the Text below from also rendering the same label.
    if (linie == 1 && srodek) {
        NapisBezCiecia(napis, kolor, rmAdj, modifier = modifier)
        return
    }
    val align = if (srodek) TextAlign.Center else TextAlign.Start
    // The line height stays 1.5 sp above the font size, e.g. 12.5 gives 14 sp per line, and
    // anything beyond linie lines ends in an ellipsis.
    Text(
        text = napis,
        color = kolor,
        fontSize = rozmiar.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = (rozmiar + 1.5f).sp,
        maxLines = linie,
        overflow = TextOverflow.Ellipsis,
        textAlign = align,
        modifier = modifier
    )
}
