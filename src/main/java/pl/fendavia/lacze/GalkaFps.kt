/*
 * Maps an on-screen knob to WASD-style key sets and steps a camera sensitivity through fixed
 * levels, all as pure functions. srodek drags the knob centre after a finger that leaves the ring.
 * kierunek and cicho read the finger's offset relative to the radius, and klawisze combines them:
 * below 20% of the radius there are no keys, from 20% to 50% shift is added, and beyond that only
 * direction keys are returned.
 */
package pl.fendavia.lacze

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Czyste czesci rozgrywu wspolnego dla galki i joysticka. */
object GalkaFps {
    // Krokowe skale czulosci kamery.
    val CZULOSCI: List<Double> = listOf(0.3, 0.5, 0.7, 1.0, 1.3, 1.6, 2.0, 2.5, 3.0, 4.0)
    const val MARTWA = 0.20f   // ponizej = brak ruchu
    const val CICHO = 0.50f    // ponizej = kroczenie (shift)

    data class Punkt(val x: Float, val y: Float)

    /** Wklej pokretlo w obrecz; dx,dy = palec - srodek galki. */
    fun srodek(srodek: Punkt, palec: Punkt, promien: Float): Punkt {
        val dx = palec.x - srodek.x
        val dy = palec.y - srodek.y
        val d = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        if (d <= promien) return srodek
        if (d == 0f) return srodek
        /**
         * k moves the centre so the finger ends exactly promien away: centre (0,0), finger (10,0)
         * and radius 6 give d=10, k=0.4 and a new centre of (4,0).
         */
        val k = (d - promien) / d
        return Punkt(srodek.x + dx * k, srodek.y + dy * k)
    }

    /** Kierunek 8-sektorowy -> klawisze. Martwa strefa -> puste. */
    fun kierunek(dx: Float, dy: Float, promien: Float): List<String> {
        if (promien <= 0) return emptyList()
        if (hypot(dx.toDouble(), dy.toDouble()).toFloat() < promien * MARTWA) return emptyList()
        val kat = atan2(dy.toDouble(), dx.toDouble()) // 0=prawo, + w dol
        // Rounds the angle to the nearest 45° sector and folds negatives into 0..7. Because y
        // grows downward, straight up (dx=0, dy=-1) is -90°, which gives -2 and then (-2+8)%8=6,
        // that is "w".
        val idx = ((Math.toDegrees(kat) / 45.0).roundToInt() % 8 + 8) % 8
        return when (idx) {
            0 -> listOf("d")
            1 -> listOf("s", "d")
            2 -> listOf("s")
            3 -> listOf("a", "s")
            4 -> listOf("a")
            5 -> listOf("w", "a")
            6 -> listOf("w")
            else -> listOf("w", "d")
        }
    }

    /** Czy odchylenie jest w strefie "powoli" (wtedy skradanie, czyli shift). */
    fun cicho(dx: Float, dy: Float, promien: Float): Boolean {
        if (promien <= 0) return false
        val d = hypot(dx.toDouble(), dy.toDouble()).toFloat() / promien
        return d >= MARTWA && d < CICHO
    }

    /** Klawisze dla odchylenia (kierunek + shift gdy powoli). */
    fun klawisze(dx: Float, dy: Float, promien: Float): Set<String> {
        val k = kierunek(dx, dy, promien)
        if (k.isEmpty()) return emptySet()
        return if (cicho(dx, dy, promien)) (k + "shift").toSet() else k.toSet()
    }

    /** Najblizsza krokowa czulosc HIGHER/LOWER wzgledem aktualnej, bez zawijania. */
    fun czuloscObok(teraz: Double, wiecej: Boolean): Double {
        // The 1e-6 tolerance absorbs float error, and a value above every step maps to the last
        // index. For teraz 1.1, i points at 1.3, so higher gives 1.3 and lower gives 1.0; teraz
        // 5.0 gives 4.0 higher and 3.0 lower.
        val i = CZULOSCI.indexOfFirst { it >= teraz - 0.000001 }.let { if (it < 0) CZULOSCI.lastIndex else it }
        val nastepny = if (wiecej) {
            if (CZULOSCI[i] > teraz + 0.000001) i else i + 1
        } else {
            i - 1
        }
        return CZULOSCI[nastepny.coerceIn(0, CZULOSCI.lastIndex)]
    }
}
