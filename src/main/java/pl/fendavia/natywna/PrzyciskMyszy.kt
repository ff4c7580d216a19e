/*
 * Draws one on-screen mouse button labelled with napis, whose look depends on whether its key
 * klawisz is in Sterowanie.wcisniete, and which passes its pointer events to obsluzPrzyciskMyszy.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun PrzyciskMyszy(
    klawisz: String, napis: String, modifier: Modifier, wyspa: Boolean = false,
) {
    // The key is looked up in the shared Sterowanie.wcisniete collection on every composition.
    val aktywny = klawisz in Sterowanie.wcisniete
    // Wyspowy materiał tylko dla przycisków na wyspie; wciśnięty przycisk ma tło ostrzeżenia.
    val wys = if (wyspa) Mat.wyspowy() else null
    // pointerInput is keyed on klawisz, so its handler restarts when the key changes.
    Box(
        modifier
            .then(
                when {
                    // A pressed island button drops its casing for the warning background but
                    // keeps the Wzor.wyspa shape.
                    wys != null && !aktywny -> Modifier.obudowa(wys, Wzor.wyspa)
                    else -> Modifier.background(
                        if (aktywny) Kawa.ostrzezenie else Kawa.karta.copy(alpha = 0.7f),
                        if (wyspa) Wzor.wyspa else Wyglad.R_MALY,
                    )
                },
            )
            .pointerInput(klawisz) { awaitPointerEventScope { obsluzPrzyciskMyszy(klawisz) } },
        contentAlignment = Alignment.Center,
    ) {
        // A pressed button uses naAkcencie; otherwise island buttons take their material's ikona
        // colour and others take Kawa.tekst.
        Text(napis, color = if (aktywny) Kawa.naAkcencie else (wys?.let { it.ikona } ?: Kawa.tekst),
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
    }
}
