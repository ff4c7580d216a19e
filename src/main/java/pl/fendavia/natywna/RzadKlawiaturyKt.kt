/*
 * Draws a row of three tap targets above the keyboard and a tappable panel, each bound to a
 * handler that acts only on a finished press and release. The handlers read and change shared
 * flags (Opcje.klodka, Sterowanie.edycja and RzadKlaw.wiecej), and the same flags pick each glyph.
 * Locking and editing interact: while klodka is set, the edit handler refuses to toggle, and
 * setting klodka forces edit mode off. gest is a separate helper that suspends until the next
 * pointer event.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

// Przyciski nad klawiaturą: edycja układu, panel "więcej" i blokada przycisków.
@Composable
fun RzadNadKlawiatura() {
    Row {
        BasicText(
            if (Sterowanie.edycja) "✓" else "✎",
            Modifier.pointerInput(Unit) { rzadNadKlawiaturaEdycjaGesture() }
        )
        BasicText(
            if (RzadKlaw.wiecej) "⌨" else "⚙",
            Modifier.pointerInput(Unit) { rzadNadKlawiaturaWiecejGesture() }
        )
        BasicText(
            if (Opcje.klodka) "🔒" else "🔓",
            Modifier.pointerInput(Unit) { rzadNadKlawiaturaBlokadaGesture() }
        )
    }
}

// Stuknięcie w panel przywraca domyślny układ i kasuje rozpoczętą zamianę.
@Composable
fun PanelWiecej() {
    Box(Modifier.pointerInput(Unit) { panelWiecejGesture() })
}

private suspend fun PointerInputScope.panelWiecejGesture() = awaitEachGesture {
    val down = awaitFirstDown()
    down.consume()
    // A null result means the press was cancelled, for example by moving out of bounds, so the
    // gesture ends with no effect; every handler here uses the same guard.
    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
    up.consume()
    RzadKlaw.domyslny()
    RzadKlaw.zamiana = null
}

private suspend fun PointerInputScope.rzadNadKlawiaturaEdycjaGesture() = awaitEachGesture {
    val down = awaitFirstDown()
    down.consume()
    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
    up.consume()
    // przy zablokowanych przyciskach edycja się nie włącza, tylko przyciski drgają
    if (Opcje.klodka) { RzadKlaw.drgnij++; Sterowanie.wibruj(30) }
    else {
        // wibruj(8) marks an accepted tap, against wibruj(30) for a refused one while locked.
        Sterowanie.wibruj(8)
        Sterowanie.edycja = !Sterowanie.edycja
        // Selection is cleared both on entering and on leaving edit mode, so no selection carries
        // across the switch.
        RzadKlaw.odznacz()
        Sterowanie.pokaz(
            if (Sterowanie.edycja) tr(
                "Stuknij jeden przycisk, potem drugi: zamienią się",
                "Tap one button, then another: they will swap",
            ) else tr("Koniec zmieniania", "Done editing")
        )
    }
}

private suspend fun PointerInputScope.rzadNadKlawiaturaWiecejGesture() = awaitEachGesture {
    val down = awaitFirstDown()
    down.consume()
    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
    up.consume()
    Sterowanie.wibruj(8)
    // A tap while wiecej is set goes through zgas rather than a plain reset; otherwise it only
    // sets wiecej.
    if (RzadKlaw.wiecej) RzadKlaw.zgas() else RzadKlaw.wiecej = true
}

private suspend fun PointerInputScope.rzadNadKlawiaturaBlokadaGesture() = awaitEachGesture {
    val down = awaitFirstDown()
    down.consume()
    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
    up.consume()
    Sterowanie.wibruj(8)
    Opcje.klodka = !Opcje.klodka
    Opcje.zapisz("klodka", Opcje.klodka)
    // Locking also ends edit mode and clears selection; unlocking leaves edit mode off.
    if (Opcje.klodka) { Sterowanie.edycja = false; RzadKlaw.odznacz() }
    Sterowanie.pokaz(
        if (Opcje.klodka) tr("Przyciski zablokowane", "Buttons locked")
        else tr("Przyciski odblokowane", "Buttons unlocked")
    )
}

suspend fun PointerInputScope.gest(): PointerEvent {
    // Waits for the next pointer event of any type and returns it without consuming it, so other
    // handlers still see it.
    val ev = awaitPointerEventScope { awaitPointerEvent() }
    return ev
}
