/*
 * Drives StylPola frame by frame: klatka advances once per frame while StylPola.animuje() holds,
 * plus one final time when it stops.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.withFrameNanos

// Licznik klatek tyka co klatkę, dopóki styl pola animuje.
internal suspend fun animujPole() {
    // Returns with no ticks at all when Opcje.animLiter equals "brak".
    if (Opcje.animLiter == "brak") return
    while (true) {
        if (StylPola.animuje()) {
            // Suspends until the next frame, so the count follows the display rate.
            withFrameNanos {}
            StylPola.klatka++
        } else {
            StylPola.klatka++
            break
        }
    }
}
