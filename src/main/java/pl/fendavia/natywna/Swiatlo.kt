/*
 * Holds the touch light's position, active flag and touch times, plus a ring buffer of recent
 * trail points written by dopisz.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * Stan swiatla pod palcem: pozycja, aktywnosc, czasy dotyku i slad ruchu.
 */
object Swiatlo {
    var aktywne by mutableStateOf(false)
    /** pozycja swiatla */
    var poz by mutableStateOf(Offset.Zero)
    /** licznik klatek animacji */
    var klatka by mutableLongStateOf(0L)
    // ringbufor ostatnich pozycji i czasow sladu
    const val SLAD = 32
    val sladX = FloatArray(SLAD); val sladY = FloatArray(SLAD); val sladT = LongArray(SLAD)
    var sladI = 0; var sladN = 0   // i = NASTEPNE miejsce zapisu; n = ile realnie zajete
    var dotkniety = 0L; var puszczony = 0L   // czas dotyku / puszczenia

    /**
     * Ruch palca nad padem: pozycja zawsze, [ciag] = palec (albo rysik) dotyka. Dotknięcie zapala
     * światło i zaczyna ślad od nowa, puszczenie je gasi i zapisuje czas puszczenia.
     */
    fun ruch(x: Float, y: Float, ciag: Boolean) {
        val t = SystemClock.uptimeMillis()
        poz = Offset(x, y)
        if (ciag) {
            if (!aktywne) { dotkniety = t; sladI = 0; sladN = 0 }
            aktywne = true
            dopisz(poz, t)
        } else if (aktywne) {
            aktywne = false
            puszczony = t
        }
    }

    fun dopisz(p: Offset, t: Long) {
        sladX[sladI] = p.x
        sladY[sladI] = p.y
        sladT[sladI] = t
        // The index wraps modulo SLAD and overwrites the oldest point, while sladN stops at 32.
        // After 40 calls, sladI is 8 and all 32 slots are valid.
        sladI = (sladI + 1) % SLAD
        if (sladN < SLAD) sladN++
    }
}
