/*
 * Holds the current pad state and serialises it as a "pad" JSON frame. Every mutator returns
 * whether anything changed, so a caller can send json() only on change. Buttons share one bitmask:
 * the d-pad bits 0..3 come from krzyzak, and the rest come from BITY through przycisk. The
 * triggers hold 0 or 255. osie stores both sticks as signed axes scaled to ±32767, with y flipped
 * relative to screen coordinates.
 */
package pl.fendavia.lacze

import kotlin.math.hypot
import kotlin.math.roundToInt

/** Stan pada: bitmaska przycisków, spusty i wychylenia gałek, wysyłany jako
 *  JSON. Krzyżak zajmuje bity 0..3 (w, s, a, d). */
class StanPada {
    var rodzaj = 'x'
    private var buttons = 0
    // Spusty: 0 albo 255.
    private var leftTrigger = 0
    private var rightTrigger = 0
    private val osie = IntArray(4) // lewa x/y, prawa x/y (±32767)

    /**
     * "lt" and "rt" drive the triggers and other roles are looked up in BITY; an unknown role
     * returns false and changes nothing.
     */
    fun przycisk(rola: String, wl: Boolean): Boolean {
        val b = if (wl) 255 else 0
        when (rola) {
            "lt" -> { if (leftTrigger == b) return false; leftTrigger = b }
            "rt" -> { if (rightTrigger == b) return false; rightTrigger = b }
            else -> {
                val bit = BITY[rola] ?: return false
                // OR sets and AND with the inverted bit clears only this button, leaving the
                // others intact.
                val nowe = if (wl) buttons or bit else buttons and bit.inv()
                if (nowe == buttons) return false
                buttons = nowe
            }
        }
        return true
    }

    /** Wychylenie gałki (dx, dy) względem promienia, z martwą strefą MARTWA.
     *  Zwraca true, gdy osie się zmieniły. */
    fun galka(lewa: Boolean, dx: Float, dy: Float, promien: Float): Boolean {
        val i = if (lewa) 0 else 2
        val wych = hypot(dx, dy)
        // The dead zone is cut off and the rest rescaled to 0..1, e.g. radius 100 and distance 54
        // give (0.54 − 0.08) / 0.92 = 0.5, while any distance up to 8 gives 0.
        val s = if (promien <= 0) 0f else ((wych / promien - MARTWA) / (1 - MARTWA)).coerceIn(0f, 1f)
        // When s is 0 (which includes dx = dy = 0) the division by wych is skipped.
        val u = if (s == 0f) 0 else (dx / wych * s * 32767).roundToInt()
        // dy is negated so an upward drag gives a positive axis, e.g. dy = −100 at full deflection
        // gives v = 32767.
        val v = if (s == 0f) 0 else (-dy / wych * s * 32767).roundToInt()
        if (osie[i] == u && osie[i + 1] == v) return false
        osie[i] = u; osie[i + 1] = v
        return true
    }

    /** Siła wychylenia gałki, 0..1. */
    fun sila(lewa: Boolean): Float {
        val i = if (lewa) 0 else 2
        // Rounding of diagonal axes can push the length slightly past 32767, hence the cap at 1.
        return (hypot(osie[i].toFloat(), osie[i + 1].toFloat()) / 32767f).coerceAtMost(1f)
    }

    /** Krzyżak jako bity 0..3 (w, s, a, d). Zwraca true, gdy coś się
     *  zmieniło. */
    fun krzyzak(dx: Float, dy: Float, promien: Float): Boolean {
        val dirs = GalkaFps.kierunek(dx, dy, promien)
        // Only the low four d-pad bits are rebuilt; all other buttons keep their state.
        var b = buttons and 0xF.inv()
        if ("w" in dirs) b = b or 1
        if ("s" in dirs) b = b or 2
        if ("a" in dirs) b = b or 4
        if ("d" in dirs) b = b or 8
        if (b == buttons) return false
        buttons = b
        return true
    }

    /** Czy cokolwiek jest naciśnięte albo wychylone. */
    fun trzyma(): Boolean =
        buttons != 0 || leftTrigger != 0 || rightTrigger != 0 || osie.any { it != 0 }

    /** Zeruje cały stan i zgłasza, czy coś faktycznie było trzymane. */
    fun zeruj(): Boolean {
        // Reads the state before clearing it, so the caller knows whether a release frame is
        // needed.
        val bylo = trzyma()
        buttons = 0
        leftTrigger = 0
        rightTrigger = 0
        osie.fill(0)
        return bylo
    }

    fun json(): String =
        """{"t":"pad","r":"$rodzaj","b":$buttons,"l":$leftTrigger,"p":$rightTrigger,"x":${osie[0]},"y":${osie[1]},"u":${osie[2]},"v":${osie[3]}}"""

    companion object {
        const val MARTWA = 0.08f
        const val SPRINT_WL = 0.6f
        const val SPRINT_WYL = 0.52f
        /** Promień kółka, od którego zaczyna się sprint. */
        val KOLKO_SPRINTU = promienDla(SPRINT_WL)
        /**
         * Bits 0..3 are absent here because krzyzak owns them.
         */
        private val BITY = mapOf(
            "start" to 0x0010, "back" to 0x0020,
            "l3" to 0x0040, "r3" to 0x0080,
            "lb" to 0x0100, "rb" to 0x0200,
            "pa" to 0x1000, "pb" to 0x2000,
            "px" to 0x4000, "py" to 0x8000,
        )

        /** Wychylenie 0..1 przeliczone na promień z uwzględnieniem martwej
         *  strefy. */
        fun promienDla(w: Float): Float = w.coerceIn(0f, 1f) * (1 - MARTWA) + MARTWA
    }
}
