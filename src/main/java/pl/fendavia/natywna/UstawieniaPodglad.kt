/*
 * Draws a live layout preview over the 'pilot' screen: a pulsing outline marks the band where the
 * buttons or rail sit, and a scrollable card on the opposite edge lets the user change layout
 * options while the result shows behind it. It reads shared state from PodgladUst, Sterowanie,
 * Opcje and Pilot, and writes each choice back through their setters. Leaving the 'pilot' screen
 * calls PodgladUst.porzuc, while back or the Done button calls PodgladUst.zamknij.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Podgląd układu na ekranie 'pilot': RAMKA przy brzegu + przewijany PANEL
// z opcjami układu. Panel połyka dotyk i ma krawędź metalu.
// Znika przy przejściu na inny ekran.
@Composable
fun PodgladUkladu() {
    // Nothing composes unless the preview is flagged open, so the animation, effect and back
    // handler below exist only while it is shown.
    if (!PodgladUst.otwarty) return
    val ekran = Sterowanie.ekran
    // The effect is keyed on the screen value, so the check reruns on every screen change. The
    // early return on the next line hides the preview in the same frame, before the effect gets to
    // run porzuc.
    LaunchedEffect(ekran) { if (Sterowanie.ekran != "pilot") PodgladUst.porzuc() }
    if (Sterowanie.ekran != "pilot") return
    // While the preview is shown, the system back gesture closes it instead of leaving the screen.
    BackHandler { PodgladUst.zamknij() }
    // With the simple profile, the layout choice below is hidden.
    val prosty = Pilot.profil == "prosty"
    // The rail layout counts as buttons-on-top whatever the flag says, so the outline goes to the
    // top edge and the card to the bottom.
    val przyciskiUGory = Opcje.przyciskiUGory || Opcje.uklad == "szyna"

    // PULS obrysu ramki (wyłączony przy mniejszym ruchu).
    val puls = if (Opcje.mniejRuchu) 1f else {
        val przej = rememberInfiniteTransition(label = "podglad")
        // Alpha runs from 0.35 to 1 in 800 ms and then reverses, so one full pulse takes 1.6 s.
        // With reduced motion it stays at 1.
        przej.animateFloat(0.35f, 1f,
            infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "podgladP").value
    }

    // maxHeight is measured inside the safe-drawing insets. With 700 dp usable, the outline is 210
    // dp tall and the card at most 385 dp. They sit on opposite edges, and 30% plus 55% leaves a
    // gap, so they never overlap.
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        // RAMKA — obrys pasa z przyciskami/szyną.
        Box(
            Modifier.align(if (przyciskiUGory) Alignment.TopCenter else Alignment.BottomCenter)
                .fillMaxWidth().height(maxHeight * 0.30f).padding(6.dp)
                .border(2.dp, Kawa.akcent.copy(alpha = puls), Wzor.karta)
        )

        // PANEL — przewijany, z metalem, połyka dotyk.
        Column(
            Modifier.align(if (przyciskiUGory) Alignment.BottomCenter else Alignment.TopCenter)
                .padding(10.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.55f)
                .shadow(16.dp, Wzor.karta)
                .clip(Wzor.karta)
                .background(Kawa.karta)
                .krawedzMetalu(Wzor.karta)
                .clickable(indication = null, interactionSource = null) {} // połyka dotyk
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Podgląd na żywo", "Live preview"), color = Kawa.tekst, fontSize = 19.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Done closes the preview through the same call as back.
                PrzyciskSzeroki(tr("Gotowe", "Done"), "check",
                    Modifier.width(120.dp), true, 44.dp) { PodgladUst.zamknij() }
            }
            Text(
                tr("Zmianę widać od razu za kartą.", "You see the change right behind the card."),
                color = Kawa.tekstCichy, fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 4.dp)
            )

            // Opcje zmieniane wprost stąd.
            if (!prosty) Opcja(tr("Układ", "Layout"), listOf(
                "zwykly" to tr("Klasyczny", "Classic"), "rosnie" to tr("Wyspa", "Island"),
                "szyna" to tr("Szyna", "Rail")
            ), Opcje.uklad) { Opcje.ustawUklad(it) }

            // The row count from 3 to 6 lives in Sterowanie.uklad, not in Opcje, and is written
            // back through Sterowanie.wRzedzie.
            Opcja(tr("Przyciski w rzędzie", "Buttons per row"), listOf(3 to "3", 4 to "4", 5 to "5", 6 to "6"),
                Sterowanie.uklad.wRzedzie) { Sterowanie.wRzedzie(it) }

            // Under the rail layout the same flag means left versus right, so only the labels
            // change. The stored true or false value keeps the same meaning.
            val opcjePrzyciski = if (Opcje.uklad == "szyna") listOf(
                true to tr("Po lewej", "Left"), false to tr("Po prawej", "Right")
            ) else listOf(true to tr("U góry", "Top"), false to tr("Na dole", "Bottom"))
            Opcja(tr("Przyciski", "Buttons"), opcjePrzyciski, Opcje.przyciskiUGory) { Opcje.ustawPrzyciskiUGory(it) }

            // The start view choice appears only for the island layout. It is applied by assigning
            // the field and then persisting it under the key "rosnieStart".
            if (Opcje.uklad == "rosnie")
                Opcja(tr("Widok na start", "View on start"), listOf(
                    "czysto" to tr("Prosty", "Simple"), "rzad" to tr("Zwykły", "Regular"),
                    "wszystko" to tr("Pełny", "Full")
                ), Opcje.rosnieStart) { Opcje.rosnieStart = it; Opcje.zapisz("rosnieStart", it) }

            // The shared WLWYL pairs serve as the choices. As with the start view, the value is
            // assigned first and then stored with zapisz.
            Opcja(tr("Pasek z zakładkami", "Tab bar"), WLWYL, Opcje.wyspaDolna) {
                Opcje.wyspaDolna = it; Opcje.zapisz("wyspaDolna", it)
            }
        }
    }
}
