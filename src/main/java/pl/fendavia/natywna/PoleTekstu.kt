/*
 * Shows a text field and controls whether the system soft keyboard is hidden or shown for it. The
 * field gets focus once on entry. After that, a keyboard effect keyed on bober, KlawBober.sys and
 * a press counter either hides the keyboard again and again or focuses the field and shows it.
 * Each press on the field, seen through a shared interaction source, bumps the counter so the
 * effect runs again.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// ── POLE WPISYWANIA ──
@Composable
fun PoleTekstu(
    modifier: Modifier,
    podpowiedz: Boolean,
    dol: Dp = 0.dp,
    bober: Boolean = KlawBober.aktywna(),
    lustro: Boolean = true,
) {
    val frez = remember { FocusRequester() }
    if (lustro) LustroPetla()
    // fokus na pole przy pierwszym wejściu
    LaunchedEffect(Unit) { try { frez.requestFocus() } catch (_: Exception) {} }
    val kontroler = LocalSoftwareKeyboardController.current
    val interakcjaFokus = remember { MutableInteractionSource() }
    // Only changes to this counter matter, because each change restarts the keyed effect. Its
    // value is never read otherwise.
    val wRuchu = remember { mutableStateOf(0) }
    var wRuchuSet by wRuchu
    // uruchamiane ponownie przy zmianie bobra, KlawBober.sys albo po dotknięciu pola
    LaunchedEffect(bober, KlawBober.sys, wRuchuSet) {
        if (bober) { // bober aktywny: chowaj systemową klawiaturę kilka razy co 90 ms
            // Six hides 90 ms apart cover about 540 ms, so a keyboard that pops up shortly after
            // focus is hidden again.
            repeat(6) { kontroler?.hide(); delay(90) }
            // Returning here means the show path never runs while bober is true.
            return@LaunchedEffect
        }
        // bez bobra: fokus na pole i pokaż systemową klawiaturę
        if (KlawBober.sys) {
            try { frez.requestFocus() } catch (_: Exception) {}
            kontroler?.show()
        }
    }
    // This collection starts once, since the source is remembered, and lasts as long as the
    // composable.
    LaunchedEffect(interakcjaFokus) {
        interakcjaFokus.interactions.collect { interakcja ->
            // dotknięcie pola odpala ponownie efekt klawiatury powyżej
            if (interakcja is PressInteraction.Press) wRuchuSet++
        }
    }
    // Leaving the field hides the selection menu.
    DisposableEffect(Unit) { PoleTekstuMenuDispose() }
    // kolory zaznaczenia w akcencie Kawa
    val zaznaczenie = TextSelectionColors(handleColor = Kawa.akcent, backgroundColor = Kawa.akcent.copy(alpha = 0.30f))
    // Leaving the field also drops the held select and word-jump flags.
    DisposableEffect(Unit) { PoleTekstuNawigacjaDispose() }
    CompositionLocalProvider(
        LocalTextSelectionColors provides zaznaczenie,
        // bez systemowego paska kontekstowego w polu pisania
        LocalTextToolbar provides MenuZazn,
    ) {
        // The same requester, controller, source and counter go to the content, which wires them
        // to the actual field.
        PoleTekstuContent(modifier, dol, bober, kontroler, frez, interakcjaFokus, wRuchu, podpowiedz)
    }
}
