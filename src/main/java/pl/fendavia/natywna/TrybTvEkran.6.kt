/*
 * Draws a two-option switch between touchpad mode and arrow-button mode. Each option is marked as
 * selected by comparing its key with Tv.padTryb. Clicking the other option vibrates and passes its
 * key to Tv.ustawPad.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dwa przycisko-zakładki Pad / Przyciski, każda wysoka na 48dp.
 *  Aktywna = kapsuła materiału, nieaktywna bez tła. */
@Composable
private fun PrzelacznikPadu(modifier: Modifier) {
    // The colours come from one material. Its aktywna colour tints the selected tab and its ikona
    // colour tints the other.
    val mater = Mat.teraz(Kawa.padTlo)
    // (klucz, ikona, etykieta)
    val opcje = listOf(Triple("touchpad", "mouse-pointer", tr("Pad", "Pad")), Triple("strzalki", "krzyzak", tr("Przyciski", "Buttons")))
    Row(
        modifier = obudowa(modifier, mater, Wyglad.R_PELNY)
            .bezPada()
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // If Tv.padTryb matches neither "touchpad" nor "strzalki", both tabs are shown unselected
        // and both respond to clicks.
        opcje.forEach { (klucz, ikona, etykieta) ->
            val wybrany = Tv.padTryb == klucz
            // The click lambda below is remembered with wybrany and klucz as keys, so it is
            // rebuilt whenever the selection changes.
            val akcent = if (wybrany) mater.aktywna else mater.ikona
            // Kliknięcie w już wybraną zakładkę nic nie robi.
            val klik = remember(wybrany, klucz) { { if (!wybrany) { Sterowanie.wibruj(10); Tv.ustawPad(klucz) } } }
            // The clip comes before clickable, so the ripple stays inside the rounded shape.
            // Padding comes after clickable, so the padded area also takes clicks.
            Row(
                Modifier
                    .height(48.dp)
                    .then(if (wybrany) kapsula(Modifier, mater, Wyglad.R_PELNY) else Modifier)
                    .clip(Wyglad.R_PELNY)
                    .clickable(onClick = klik)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ik(ikona, akcent, rozmiar = 20.dp)
                Text(etykieta, color = akcent, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}
