/*
 * Draws the TV screen's header row: an edit toggle and a padlock toggle, plus a TV icon and name
 * in the vertical layout. The padlock flag lives in Opcje and is saved, while edit mode lives in
 * Sterowanie. Locking forces edit mode off, and the edit button will not toggle while locked, so
 * this row never leaves both on.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header row with the edit and padlock toggle buttons; in the vertical layout
// it also shows the TV icon and name.
@Composable
private fun NaglowekTv(modifier: Modifier, pion: Boolean = true) {
    val kawa = Mat.teraz(Kawa.padTlo)
    // When true, active buttons use the Opcje.pastylkaR radius instead of full rounding.
    val kwadrat = Opcje.wyspaKsztalt == "kwadrat"
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        data class Przycisk(
            val ikona: String,
            val aktywna: Boolean,
            val klik: () -> Unit
        )
        val przyciski = listOf(
            Przycisk("pencil", Sterowanie.edycja) {
                /**
                 * While the padlock is on, pressing edit only shows a message and edit mode stays
                 * unchanged.
                 */
                if (Opcje.klodka) Sterowanie.pokaz(tr("Układ zablokowany kłódką", "Layout locked with the padlock"))
                else Sterowanie.edycja = !Sterowanie.edycja
            },
            Przycisk(if (Opcje.klodka) "lock" else "lock-open", Opcje.klodka) {
                // The flag is flipped before saving, so the new value is stored under "klodka".
                // Turning the lock on also clears edit mode.
                Opcje.klodka = !Opcje.klodka
                Opcje.zapisz("klodka", Opcje.klodka)
                if (Opcje.klodka) Sterowanie.edycja = false
                Sterowanie.pokaz(
                    if (Opcje.klodka) tr("Przyciski zablokowane", "Buttons locked")
                    else tr("Przyciski odblokowane", "Buttons unlocked")
                )
            }
        )
        // Each button is 46dp wide in the vertical layout and 36dp otherwise. It gets the capsule
        // background only when active, and it vibrates for 10 before running its action.
        przyciski.forEach { p ->
            Box(
                Modifier
                    .size(width = if (pion) 46.dp else 36.dp, height = 40.dp)
                    .then(if (p.aktywna) Modifier.kapsula(kawa, if (kwadrat) Opcje.pastylkaR else Wyglad.R_PELNY) else Modifier)
                    .clip(Wyglad.R_PELNY)
                    .clickable { Sterowanie.wibruj(10); p.klik() },
                Alignment.Center
            ) {
                Ik(p.ikona, tint = if (p.aktywna) kawa.aktywna else kawa.ikona, size = 20.dp)
            }
        }
        if (pion) {
            // The weighted spacer pushes the icon and name to the end of the row.
            Spacer(Modifier.weight(1f))
            Ik("tv", tint = kawa.ikona, size = 16.dp)
            Text(
                nazwaTelewizora(),
                Modifier.padding(start = 6.dp, end = 10.dp),
                color = kawa.ikona,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

// nazwa telewizora wg marki
private fun nazwaTelewizora(): String = when (Tv.marka) {
    "lg" -> tr("Telewizor LG", "LG TV")
    "sam", "atv" -> "Mi Box"
    else -> tr("Telewizor", "TV")
}
