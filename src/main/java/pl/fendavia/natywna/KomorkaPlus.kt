/*
 * Draws a cell holding a plus sign, optionally labelled with tr("Dodaj", "Add"), in one of several
 * looks chosen by the string Opcje.ksztalt. Any other string falls back to a dashed frame whose
 * value comes from Wzor. Two composition locals supply context: LocalZestaw's value keys the
 * pointer handler and is passed to przyciskiKomorkaPlus, and LocalMalaKostka picks the height given to
 * Wzor.promien. Every branch builds on the same modifier, so touch handling is identical whichever
 * look is shown.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf

@Composable
fun KomorkaPlus(modifier: Modifier) {
    val z = LocalZestaw.current
    val linia = Kawa.liniaMocna
    val napis = Kawa.tekstCichy
    val zNapisem = Opcje.zNapisem
    // Keying on z restarts the pointer coroutine whenever the provided value changes, so the
    // handler never keeps an old one.
    val mod = modifier.pointerInput(z) {
        awaitPointerEventScope { przyciskiKomorkaPlus(z) }
    }
    // Exact string match; an unknown or empty value takes the else branch.
    when (Opcje.ksztalt) {
        // samo "+" (z podpisem wg opcji), bez ramy
        "czysty" -> {
            Box(mod, contentAlignment = Alignment.Center) {
                PlusZPodpisem(napis, zNapisem)
            }
        }
        // "+"/"Dodaj" w poziomym wierszu
        "wiersz" -> {
            Row(
                mod.przerywana(linia, 12f).padding(horizontal = 5.dp),
                horizontalArrangement = if (zNapisem) Arrangement.spacedBy(5.dp) else Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                    Ik("plus", napis, rozmiar = 22.dp)
                }
                if (zNapisem) {
                    Napis(tr("Dodaj", "Add"), napis, 1, 10.5f, Modifier.weight(1f), false)
                }
            }
        }
        // przerywana rama z odstepem od dolu
        "klawisz" -> {
            // Padding comes before przerywana, so the frame is drawn on the area left after the 4
            // dp bottom gap.
            Box(
                mod.padding(bottom = 4.dp).przerywana(linia, 14f),
                contentAlignment = Alignment.Center,
            ) { PlusZPodpisem(napis, zNapisem) }
        }
        // okragla przerywana rama, srednica dopasowana do miejsca (najwyzej 64 dp)
        "kolko" -> {
            BoxWithConstraints(mod, contentAlignment = Alignment.Center) {
                val etykieta = if (zNapisem) 15.dp else 0.dp
                // Example with a label in an 80 by 100 dp cell: min(80 - 15 - 2, 100 - 4, 64) = 63
                // dp.
                val srednica = minOf(maxHeight - etykieta - 2.dp, maxWidth - 4.dp, 64.dp)
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(srednica).przerywana(linia, 0f, kolowy = true),
                        contentAlignment = Alignment.Center) {
                        Ik("plus", napis, rozmiar = 22.dp)
                    }
                    if (zNapisem) {
                        Napis(tr("Dodaj", "Add"), napis, 1, 11f)
                    }
                }
            }
        }
        // cienkie linie na czterech krawedziach komorki
        "panel" -> {
            val lin = Kawa.linia
            Box(
                mod.drawBehind {
                    // linie o grubosci pol dp: prawa i dolna przy samym brzegu,
                    // lewa i gorna od poczatku
                    val g = 1.dp.toPx() / 2
                    drawRect(lin, Offset(size.width - g, 0f), Size(g, size.height))
                    drawRect(lin, Offset(0f, size.height - g), Size(size.width, g))
                    drawRect(lin, Offset(0f, 0f), Size(g, size.height))
                    drawRect(lin, Offset(0f, 0f), Size(size.width, g))
                },
                contentAlignment = Alignment.Center,
            ) { PlusZPodpisem(napis, zNapisem) }
        }
        // "+" nad prostokatnym paskiem podpisu
        "pasek" -> {
            Column(mod.przerywana(linia, 12f)) {
                // weight(1f) gives the plus area all the height left over after the 18 dp label
                // strip.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Ik("plus", napis, rozmiar = 22.dp)
                }
                if (zNapisem) {
                    Box(
                        Modifier.fillMaxWidth().height(18.dp)
                            .clip(RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp))
                            .background(Kawa.wyspa.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Napis(tr("Dodaj", "Add"), Kawa.wyspaTekst, 1, 10.5f)
                    }
                }
            }
        }
        // przerywana rama z promieniem wg wzoru
        else -> {
            // When Wzor.miekkie is set, the value is a fixed 28 whatever the cell size; otherwise
            // it is derived from 48 or 56 dp.
            val raz = if (Wzor.miekkie) 28f else {
                val wys = if (LocalMalaKostka.current) 48.dp else 56.dp
                Wzor.promien(wys).value
            }
            Box(mod.przerywana(linia, raz), contentAlignment = Alignment.Center) {
                PlusZPodpisem(napis, zNapisem)
            }
        }
    }
}
