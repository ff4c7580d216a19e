/*
 * Builds the overlay of a drawing screen, where one nullable string state names the open panel and
 * null means none is open. The toolbar writes a key into that state, ekranContent reads it to show
 * the matching panel at the bottom, and onCloseClick uses it so a close action first shuts an open
 * panel before running the given callback. The shared RysujStan scale decides whether a button
 * that resets the view appears.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.Rysunek

private fun readState(state: MutableState<String?>): String? = state.value

private fun setState(state: MutableState<String?>, wartosc: String?) { state.value = wartosc }

/**
 * A close press works in two steps: with "kolor" open, the first press passes null to setState,
 * and only a second press, once the state is already null, invokes function.
 */
private fun onCloseClick(function: () -> Unit, state: MutableState<String?>) {
    if (readState(state) != null) {
        setState(state, null)
    } else {
        function()
    }
}

@Composable
internal fun BoxScope.ekranContent(rysunek: Rysunek, z: Boolean, state: MutableState<String?>) {
    val modifier = Modifier.align(Alignment.BottomCenter)
    // Shown only while zoomed in, for example at skala 1.5, and hidden while the "otworz" view of
    // saved drawings is open.
    if (RysujStan.skala > 1.0f && readState(state) != "otworz") {
        Box(
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Guzik("maximize") { RysujStan.widokCaly() }
        }
    }
    val s = readState(state)
    if (s != null) {
        // A key not listed here shows no panel.
        when (s) {
            "otworz" -> Zapisane(z) { setState(state, null) }
            "wiecej" -> PanelWiecej(modifier, rysunek) { s1 -> setState(state, s1) }
            "alfa" -> Suwak(modifier)
            "kolor" -> PanelKolor(modifier) { setState(state, null) }
            "grubosc" -> PanelGrubosc(modifier)
        }
    }
}

@Composable
private fun columnContent(function: () -> Unit, rysunek: Rysunek, z: Boolean, state: MutableState<String?>) {
    // SpaceBetween puts the close button at the top edge and the toolbar at the bottom edge.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Guzik("x") { onCloseClick(function, state) }
        val s = readState(state)
        Pasek(rysunek, z, s) { s1 -> setState(state, s1) }
    }
}

// ─── drobne ──────────────────────────────────────────────────────────────────

internal fun Modifier.pasekNaKartce(): Modifier =
    this.padding(10.dp)
        .widthIn(max = 420.dp)
        .fillMaxWidth()
        .clip(Wyglad.R_DUZY)
        .background(Kawa.kartaMocna)
        .pointerInput(Unit) {
            // pochłania wszystkie zdarzenia dotyku na pasku
            awaitPointerEventScope {
                while (true) {
                    // Consuming every change keeps taps and drags on the bar from reaching content
                    // beneath it; the endless loop ends only when the pointerInput coroutine is
                    // cancelled.
                    awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
        }
