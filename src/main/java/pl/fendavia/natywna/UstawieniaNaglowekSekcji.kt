/*
 * Compose building blocks for settings screens: a clickable header row for collapsible sections, a
 * collapsible "Advanced" section and a full-width button. The header reads its open state from the
 * caller and only animates the chevron toward 0 or 180 degrees. Zaawansowane hands its arguments
 * to Podsekcja with a fixed icon. DuzyPrzycisk picks its icon from the label through
 * Wyglad.ikonaNapisu and passes everything on to PrzyciskSzeroki.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Nagłówek zwijanej sekcji: ikona, tytuł, strzałka obracana o 180° przy otwarciu. */
@Composable
internal fun NaglowekSekcji(tytul: String, ikona: String, otwarta: Boolean, klik: () -> Unit) {
    // Only the target changes with state; the animation carries the current angle toward it.
    val cel = if (otwarta) 180f else 0f
    // When Opcje.mniejRuchu is set, snap jumps straight to the target; otherwise a spring with
    // damping 0.7 overshoots slightly before settling.
    val obrot = animateFloatAsState(cel,
        if (Opcje.mniejRuchu) snap() else spring(dampingRatio = 0.7f, stiffness = 200f),
        label = "strzalkaSekcji"
    )
    // Remembered so the same source survives recomposition; together with indication = null,
    // clicks show no ripple.
    val zrodlo = remember { MutableInteractionSource() }
    // Bez połysku przy kliknięciu.
    Row(
        Modifier.fillMaxSize().clickable(interactionSource = zrodlo, indication = null, onClick = klik).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ikona w kolorze akcentu tylko przy otwartej sekcji.
        Ik(ikona, if (otwarta) Kawa.akcent else Kawa.tekst, Modifier.padding(end = 10.dp))
        // weight(1f) takes the leftover width, pushing the chevron to the right edge.
        Text(
            tytul,
            Modifier.weight(1f),
            color = Kawa.tekst,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // obrot.value is read inside the graphicsLayer block, so rotation changes redraw without
        // re-laying out the row.
        Ik(
            "chevron-down",
            Kawa.tekstCichy,
            Modifier.graphicsLayer { rotationZ = obrot.value },
        )
    }
}

/** Zwijana sekcja z ikona - domyslnie schowana. */
@Composable
fun Zaawansowane(tytul: String = tr("Zaawansowane", "Advanced"), otwarte: Boolean = false, tresc: @Composable () -> Unit) {
    // The section title defaults to the localized "Advanced" label, and the section is closed
    // unless otwarte is passed.
    Podsekcja(tytul, "sliders-horizontal", otwarte, tresc = tresc)
}

/** Duży przycisk na całą szerokość. Dostaje ikonę po tekście. */
@Composable
fun DuzyPrzycisk(napis: String, wl: Boolean = false, klik: () -> Unit) {
    // The 6 dp top padding spaces stacked buttons apart.
    PrzyciskSzeroki(napis, Wyglad.ikonaNapisu(napis), Modifier.padding(top = 6.dp).fillMaxWidth(), wl = wl, klik = klik)
}
