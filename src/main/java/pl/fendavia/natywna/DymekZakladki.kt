/*
 * Shows a shortcut popover for one tab as a Compose Dialog: a spring-animated card whose title and
 * chip buttons depend on the tab id string. Most chips first close the dialog through zamknij and
 * then change shared state held in objects such as Sterowanie, MediaStan, Pliki and ClaudeStan.
 * The TV chips send keys to Tv and leave the dialog open. Any id not listed shows a placeholder
 * text instead of chips.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import pl.fendavia.lacze.Slot
import pl.fendavia.lacze.TvDane

// DymekZakladki: dialog of a tab, with its pop-up animation and the buttons for each tab.
@Composable
internal fun DymekZakladki(id: String, zamknij: () -> Unit) {
    Dialog(onDismissRequest = zamknij) {
        // The value is remembered, so it survives recomposition. With Opcje.mniejRuchu set it
        // starts at 1f and never animates, so graphicsLayer below gives full scale, no offset and
        // full alpha at once.
        val animacja = remember { Animatable(if (Opcje.mniejRuchu) 1f else 0f) }
        // The Unit key runs this once each time the dialog enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            if (!Opcje.mniejRuchu) {
                animacja.animateTo(1f, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
            }
        }
        Column(
            // rośnie W GÓRĘ z punktu oparcia (u dołu -> w górę, jak dymek od przycisku)
            modifier = Modifier
                .graphicsLayer {
                    // The value is read inside the graphicsLayer block, so each frame updates only
                    // the layer properties and does not recompose the Column.
                    val t = animacja.value
                    // At t=0 the scale is 0.4, at t=0.5 it is 0.7, and at t=1 it is 1.0. The
                    // low-bouncy spring can overshoot past 1, so the card briefly grows a little
                    // above full size.
                    scaleX = 0.4f + 0.6f * t
                    scaleY = 0.4f + 0.6f * t
                    // The card starts 40dp below its final place and slides up to 0. On overshoot
                    // the offset goes slightly negative.
                    translationY = (1f - t) * 40.dp.toPx()
                    // Alpha is already 1 at t=0.5, so the card is fully opaque before the scale
                    // settles. coerceIn keeps overshoot values inside the valid alpha range.
                    alpha = (t * 2f).coerceIn(0f, 1f)
                    transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, 1f)
                }
                .background(Kawa.karta, Wzor.karta)
                .krawedzMetalu(Wzor.karta)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only "tv" and "power" have fixed titles; every other id gets its label from
            // napisZakladki.
            Text(
                when (id) { "tv" -> "TV"; "power" -> "Boards"; else -> napisZakladki(id, 5) },
                color = Kawa.tekst, fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 10.dp),
            ) {
                when (id) {
                    "pilot" -> {
                        Chip(tr("Na tel.", "To phone"), false) { zamknij(); Sterowanie.wykonaj(Slot(listOf("@kopiuj")), "dymek") }
                        // The label names the mode a tap switches to. The action also returns to
                        // the pilot screen and turns dictation off before toggling typing.
                        Chip(
                            if (Sterowanie.pisanie) tr("Myszka", "Mouse") else tr("Pisanie", "Typing"),
                            false,
                        ) { zamknij(); Sterowanie.ekran = "pilot"; Sterowanie.dyktowanie = false; Sterowanie.ustawPisanie(!Sterowanie.pisanie) }
                        // Typing is switched off before dictation is switched on, so the two modes
                        // are never both active after this tap.
                        Chip(tr("Dyktowanie", "Dictation"), wl = Sterowanie.dyktowanie) { zamknij(); Sterowanie.ekran = "pilot"; Sterowanie.ustawPisanie(false); Sterowanie.dyktowanie = true }
                        Chip(tr("Na komp.", "To computer"), false) { zamknij(); Sterowanie.doKompOkno = true }
                    }
                    "schowek" -> {
                        Chip(tr("Na tel.", "To phone"), false) { zamknij(); Sterowanie.wykonaj(Slot(listOf("@kopiuj")), "dymek") }
                        Chip(tr("Na komp.", "To computer"), false) { zamknij(); Sterowanie.doKompOkno = true }
                        Chip(tr("Plik na tel.", "File to phone"), false) { zamknij(); Sterowanie.ekran = "schowek"; Pliki.zKomputera() }
                        Chip(tr("Plik na komp.", "File to computer"), false) {
                            zamknij(); Sterowanie.ekran = "schowek"
                            // The picker callback runs only when Pliki is not busy and wybierz is
                            // set. Otherwise the tap just closes the dialog and switches to the
                            // schowek screen.
                            if (!Pliki.zajete) Pliki.wybierz?.let { it() }
                        }
                    }
                    "claude" -> {
                        Chip(tr("Claude na wierzch", "Claude on top"), false) { zamknij(); ClaudeStan.naWierzch() }
                        Chip(tr("Otwórz kartę Claude", "Open Claude tab"), false) { zamknij(); Sterowanie.ekran = "claude" }
                    }
                    "media" -> {
                        Chip(tr("Pauza / gra", "Pause / play"), false) { zamknij(); Sterowanie.keys(listOf("playpause")) }
                        Chip(if (Pilot.wyciszony) tr("Włącz dźwięk", "Unmute") else tr("Wycisz", "Mute"), wl = Pilot.wyciszony) { zamknij(); MediaStan.wycisz() }
                        // wejscieWybrane is computed before ekran changes, so it is true only when
                        // the media screen was opened from another screen.
                        Chip(tr("Suwaki", "Sliders"), false) { zamknij(); MediaStan.wybierz("suwaki"); MediaStan.wejscieWybrane = Sterowanie.ekran != "media"; Sterowanie.ekran = "media" }
                    }
                    "tv" -> {
                        // te przyciski nie zamykają dymku
                        Chip(tr("Głośniej", "Louder"), false) { Tv.klaw("VOLUMEUP") }
                        Chip(tr("Ciszej", "Quieter"), false) { Tv.klaw("VOLUMEDOWN") }
                        Chip(tr("Wycisz", "Mute"), false) { Tv.klaw("MUTE") }
                        Chip(tr("Pauza / gra", "Pause / play"), false) { Tv.graj() }
                        Chip(tr("Wstecz", "Back"), false) { Tv.klaw("BACK") }
                        Chip("Home", false) { Tv.klaw("HOME") }
                        // This relies on the first entry of TvDane.APKI matching the chip's label.
                        Chip("Netflix", false) { Tv.apka(TvDane.APKI[0]) }
                        // wl is always true here, so this chip always shows as highlighted.
                        Chip(tr("Tryb TV", "TV mode"), wl = true) { zamknij(); Tv.wlacz() }
                        Chip(tr("Ustawienia TV", "TV settings"), false) { zamknij(); Tv.doUstawien() }
                    }
                    "power" -> {
                        // This sets narzedzie rather than ekran, and its label is not passed
                        // through tr.
                        Chip("Otwórz Boards", false) { zamknij(); Sterowanie.narzedzie = "power" }
                    }
                    "wiecej" -> {
                        Chip(tr("Otwórz Ustawienia", "Open Settings"), false) { zamknij(); Sterowanie.ekran = "wiecej" }
                    }
                    else -> Text(
                        tr("Skróty tej zakładki będą razem z nią (wkrótce).",
                           "This tab's shortcuts will come with it (soon)."),
                        color = Kawa.tekstCichy, fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
