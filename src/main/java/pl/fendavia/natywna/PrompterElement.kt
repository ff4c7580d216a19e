/*
 * Renders one prompter row inside a lazy list, reading the current line and word positions from
 * ekran on each composition. The current row is split into words and built as an annotated string
 * with a color per word; every other row is plain text.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Jeden wiersz promptera: w bieżącym wierszu słowa już zaśpiewane mają kolor
// gracza, bieżące słowo kolor akcentu, reszta kolor tekstu; pozostałe wiersze
// są mniejsze, a te już minione przygaszone.
internal class PrompterElement(
    private val items: List<String>,
    private val ekran: SpiewEkran,
    private val kolorGracza: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val linia = items[i]
        // Comparing the index with ekran.linNr picks the highlighted branch; rows before it count
        // as past and rows after it as upcoming.
        if (i == ekran.linNr) {
            // Podział wiersza na słowa po białych znakach, bez pustych.
            val wyrazy = linia.split(Regex("\\s+")).filter { it.isNotEmpty() }
            val napis = buildAnnotatedString {
                // Example: with slowoNr 2 and four words, words 0 and 1 take kolorGracza, word 2
                // Kawa.akcent and word 3 Kawa.tekst.
                wyrazy.forEachIndexed { n, wyraz ->
                    val kolor =
                        if (n < ekran.slowoNr) kolorGracza
                        else if (n == ekran.slowoNr) Kawa.akcent
                        else Kawa.tekst
                    withStyle(SpanStyle(color = kolor)) { append(wyraz) }
                    // Words are rejoined with single spaces and no trailing space, so runs of
                    // whitespace in the source collapse.
                    if (n < wyrazy.size - 1) append(" ")
                }
            }
            Text(
                napis, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, lineHeight = 38.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
            )
        } else {
            Text(
                linia, fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
                color = Kawa.tekstCichy.copy(alpha = if (i < ekran.linNr) 0.45f else 1f),
                textAlign = TextAlign.Center, lineHeight = 28.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 7.dp),
            )
        }
    }
}
