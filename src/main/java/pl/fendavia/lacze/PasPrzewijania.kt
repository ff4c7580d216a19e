/*
 * Turns touches on a scroll strip into whole scroll steps passed to przewin. start must come
 * first: it records the landing point and whether it lies in the top or bottom arrow zone. ruch
 * scrolls by drag times a gain, and tyk auto-scrolls for a held arrow or a joystick-like offset.
 * koniec ends the touch, and every path feeds dodaj.
 */
package pl.fendavia.lacze

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class PasPrzewijania(
    private val zegar: () -> Long,
    private val ust: () -> UstPada,
    private val przewin: (Int) -> Unit,
) {
    private var aktywny = false
    private var rus = false
    private var krok = 0
    private var y0 = 0.0
    private var yS = 0.0
    private var yAkt = 0.0
    private var tm = 0L
    private var tPrev = 0L
    private var tArr = 0L
    private var acc = 0.0

    val trzymany get() = aktywny

    fun start(y: Double, yWPasie: Double, wysokosc: Double) {
        val t = zegar()
        y0 = y; yS = y; yAkt = y
        rus = false; tm = 0; tPrev = t
        tArr = t
        krok = when {
            yWPasie < STRZALKA -> -1
            wysokosc - yWPasie < STRZALKA -> 1
            else -> 0
        }
        aktywny = true
    }

    fun ruch(y: Double) {
        if (!aktywny) return
        val t = zegar()
        yAkt = y
        if (!rus) {
            // drobne drgnięcia przy dotknięciu nie zaczynają przewijania
            if (abs(y - yS) < 6.0) return
            rus = true
        }
        // Speed is pixels per millisecond since the previous move, counting 16 ms on the first
        // move and never less than 4 ms.
        val v = abs(y - y0) / max(4L, t - if (tm != 0L) tm else t - 16)
        tm = t
        val w = if (ust().stylPrzewijania == "pierwsza") 1.5 else Gesty.przewWzmocnienie(v)
        dodaj((y - y0) * w)
        y0 = y
    }

    fun koniec(zwykly: Boolean) {
        if (!aktywny) return
        if (zwykly && krok != 0 && !rus) {
            val t = zegar()
            // A quick tap in an arrow zone gives one step of 120 before scaling, positive for the
            // top zone.
            if (t - tArr < ZWLOKA) dodaj(-krok * KROK.toDouble())
        }
        aktywny = false
        tm = 0
    }

    fun tyk() {
        if (!aktywny) return
        val t = zegar()
        val dt = min(50L, t - tPrev).toDouble()
        tPrev = t
        if (krok != 0 && !rus) {
            val pow = (t - tArr - ZWLOKA).toDouble()
            if (pow > 0) {
                // After the delay, arrow speed ramps from 1x to 6x over 1.8 s: 900 ms past it
                // gives 3.5, so dt 16 yields 22.4.
                val rampa = 1 + min(1.0, pow / ARR_RAMPA) * (ARR_MAX - 1)
                dodaj(-krok * ARR_V * rampa * dt)
            }
            return
        }
        if (pierwsza()) return
        val d = yAkt - yS
        val nad = abs(d) - JOY_MARTWA
        // Beyond the 36 px dead zone the push grows faster than linearly: d 60 gives 24 × 1.4 ×
        // 0.011 × 16 ≈ 5.9.
        if (nad > 0) dodaj(sign(d) * nad * (1 + nad / 60) * JOY_V * dt)
    }

    private fun pierwsza() = ust().stylPrzewijania == "pierwsza"

    private fun dodaj(impuls: Double) {
        val u = ust()
        val kier = if (u.odwroc) -1 else 1
        acc += impuls * (u.przewSzybkosc / 1.5) * kier
        // With przewSzybkosc 1.5, acc 22.4 sends 22 steps and keeps 0.4 for the next call.
        val calo = Math.round(acc).toInt()
        if (calo == 0) return
        acc -= calo
        przewin(calo)
    }

    companion object {
        const val STRZALKA = 56.0
        const val KROK = 120
        const val ZWLOKA = 450L
        const val ARR_V = 0.4
        const val ARR_RAMPA = 1800.0
        const val ARR_MAX = 6.0
        const val JOY_V = 11e-3
        const val JOY_MARTWA = 36.0
        const val STREFA_DP = 88.0
    }
}
