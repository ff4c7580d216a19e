/*
 * Builds a picker of starting game layouts, stored through GraObraz, followed by a short bilingual
 * legend of the version codes.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.UkladGry

/**
 * For example, the choices "2" and "P" become the labels "ver 2" and "P". A value such as "12"
 * keeps its raw text, because only one-digit entries get the prefix.
 */
internal object ComposableSingletonsPulpit {

    // Pulpit.kt:1209
    internal val wyborUkladuNaStart: @Composable () -> Unit = {
        // „ostatni” na początku, potem wybory z UkladGry; pojedyncza cyfra dostaje przedrostek „ver”.
        val wybory = listOf("ostatni" to tr("Ostatni", "Last")) +
            UkladGry.WYBORY.map { it to if (it.length == 1 && it[0].isDigit()) "ver $it" else it }
        Wybor(wybory, GraObraz.naStart) { GraObraz.ustawNaStart(it) }

        Text(
            tr("ver 1–4 = klawisze i mysz, P = PlayStation, X = Xbox. " +
                "Przełączasz też w padzie u góry.",
                "ver 1–4 = keys and mouse, P = PlayStation, X = Xbox. " +
                "You can also switch at the top of the gamepad."),
            color = Kawa.tekstCichy,
            fontSize = 13.sp
        )
    }
}

/** Rząd pigułek do wyboru: [wybory] to pary (wartość, napis), podświetlona ta równa [wybrany]. */
@Composable
private fun Wybor(wybory: List<Pair<String, String>>, wybrany: String, ustaw: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((wartosc, napis) in wybory) {
            val wl = wartosc == wybrany
            Text(
                napis, color = if (wl) Kawa.naAkcencie else Kawa.tekst, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(if (wl) Kawa.akcent else Kawa.karta)
                    .clickable { ustaw(wartosc) }.padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}
