/*
 * Tracks how long the joystick stays past half its radius in one direction; call trzymana on every
 * movement with growing ms, and zeruj clears the direction so the next deflection restarts the
 * timer.
 */
package pl.fendavia.lacze

import kotlin.math.hypot

/** Bieg ciągły przez gałkę: gałka wychylona co najmniej do połowy promienia w tym samym
 *  kierunku dłużej niż [CZAS] oznacza bieg. */
class BiegGalki {
    private var od = 0L               // początek trzymania bieżącego kierunku
    private var kierunek: List<String> = emptyList()

    /** @return true, gdy gałka jest trzymana w tym samym kierunku co najmniej [CZAS] ms. */
    fun trzymana(dx: Float, dy: Float, promien: Float, ms: Long): Boolean {
        val zasieg = promien > 0f && hypot(dx, dy) >= 0.5f * promien
        val nowy = if (zasieg) GalkaFps.kierunek(dx, dy, promien) else emptyList()
        // zmiana kierunku (brak części wspólnej z poprzednim) zaczyna odliczanie od nowa
        if (nowy.none { it in kierunek }) od = ms
        kierunek = nowy
        return nowy.isNotEmpty() && ms - od >= CZAS
    }

    fun zeruj() { kierunek = emptyList() }

    companion object {
        const val CZAS = 400L
    }
}
