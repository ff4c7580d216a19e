/*
 * Tap handlers of the Edit, More and Lock buttons of the row above the keyboard
 * (RzadNadKlawiatura in RzadKlawiatury.kt); each acts only on a finished press and release. The
 * handlers read and change shared flags (Opcje.klodka, Sterowanie.edycja and RzadKlaw.wiecej).
 * Locking and editing interact: while klodka is set, the edit handler refuses to toggle, and
 * setting klodka forces edit mode off. gest is a separate helper that suspends until the next
 * pointer event.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope

// Przyciski nad klawiaturą: edycja układu, panel "więcej" i blokada przycisków.
internal suspend fun PointerInputScope.rzadNadKlawiaturaEdycjaGesture() = awaitEachGesture {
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
        // across the switch; leaving also closes the "more" panel.
        RzadKlaw.odznacz()
        if (!Sterowanie.edycja) RzadKlaw.wiecej = false
        Sterowanie.pokaz(
            if (Sterowanie.edycja) tr(
                "Stuknij jeden przycisk, potem drugi: zamienią się",
                "Tap one button, then another: they will swap",
            ) else tr("Koniec zmieniania", "Done editing")
        )
    }
}

internal suspend fun PointerInputScope.rzadNadKlawiaturaWiecejGesture() = awaitEachGesture {
    val down = awaitFirstDown()
    down.consume()
    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
    up.consume()
    Sterowanie.wibruj(8)
    // A tap while wiecej is set goes through zgas rather than a plain reset; otherwise it only
    // sets wiecej.
    if (RzadKlaw.wiecej) RzadKlaw.zgas() else RzadKlaw.wiecej = true
}

internal suspend fun PointerInputScope.rzadNadKlawiaturaBlokadaGesture() = awaitEachGesture {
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
    return awaitPointerEventScope { awaitPointerEvent() }
}
