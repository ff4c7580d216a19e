/*
 * Lays out the pad screen so that it fills the space above two optional bottom strips, each of
 * which slides and fades in and out vertically. The first strip shows the current question from
 * OkienkoStan, and the second shows PasekProgramu. PilnujOkienek is called before the layout on
 * every composition.
 */
package pl.fendavia.natywna

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.OkienkoPytanie
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

@Composable
internal fun EkranPadaZPaskiem(poziom: Boolean, padGdzie: (Rect) -> Unit) {
    PilnujOkienek()
    Column(Modifier.fillMaxSize()) {
        // The weight gives the pad all height left over by the strips, so the pad shrinks whenever
        // a strip appears.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            EkranPada(poziom, padGdzie)
        }

        val teraz = OkienkoStan.teraz
        // holds the last question so the strip keeps its content while it animates away
        var pokazane by remember { mutableStateOf(teraz) }
        if (teraz != null) pokazane = teraz

        // Both a pending question and okienka equal to "tel" are required, so any other setting
        // hides the strip even while a question is waiting.
        AnimatedVisibility(
            visible = teraz != null && Opcje.okienka == "tel",
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            pokazane?.let { PasekOkienka(it, Modifier.padding(top = 8.dp)) }
        }

        // Also hidden while Sterowanie.pisanie is true, even when pasekProgramu is enabled.
        AnimatedVisibility(
            visible = Opcje.pasekProgramu && !Sterowanie.pisanie,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            PasekProgramu()
        }
    }
}

/** Odpytuje komputer o okienko z pytaniem, dopóki ekran pada jest pokazany i okienka idą na telefon. */
@Composable
fun PilnujOkienek() {
    val naTelefon = Opcje.okienka == "tel"
    LaunchedEffect(naTelefon) {
        if (!naTelefon) {
            OkienkoStan.wyczysc()
            return@LaunchedEffect
        }
        OkienkoStan.odNowa()
        // pytaj sam mówi, za ile ms zapytać znowu
        while (true) delay(OkienkoStan.pytaj())
    }
}

/** Pasek okienka pod padem: program, który pyta, i jego przyciski; domyślny jest wyróżniony. */
@Composable
fun PasekOkienka(pytanie: OkienkoPytanie, modifier: Modifier) {
    Column(
        modifier.fillMaxWidth().background(Kawa.karta, Wzor.karta).krawedzMetalu(Wzor.karta)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            pytanie.program, color = Kawa.tekstCichy, fontSize = 13.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pytanie.przyciski.forEachIndexed { i, napis ->
                val glowny = i == pytanie.glowny
                Box(
                    Modifier.weight(1f).height(44.dp)
                        .background(if (glowny) Kawa.akcent else Kawa.kartaMocna, Wzor.przycisk(44.dp))
                        .clickable { OkienkoStan.klik(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        napis, color = if (glowny) Kawa.naAkcencie else Kawa.tekst, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
