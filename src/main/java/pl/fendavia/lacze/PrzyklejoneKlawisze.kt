/*
 * Keeps sticky modifiers toggled one at a time and puts them, in KoloPulpitu.MODYFIKATORY order,
 * before the next key, then clears them.
 */
package pl.fendavia.lacze

import java.util.HashSet

/** Modyfikatory zapalane pojedynczo i dokładane do następnego klawisza. */
class PrzyklejoneKlawisze {
    private val zapalone = HashSet<String>()

    val puste get() = zapalone.isEmpty()
    fun zapalony(m: String) = m in zapalone
    fun lista() = KoloPulpitu.MODYFIKATORY.filter { it in zapalone }

    fun przelacz(m: String) {
        // Names outside MODYFIKATORY are ignored; when remove returns false the modifier was off,
        // so it is added.
        if (m in KoloPulpitu.MODYFIKATORY && !zapalone.remove(m)) zapalone += m
    }

    fun zgas() = zapalone.clear()

    /** Zapalone modyfikatory z klawiszem na końcu; potem wszystkie gasną. */
    fun kombinacja(klawisz: String, zShiftem: Boolean = false): List<String> {
        if (zShiftem) zapalone += "shift"
        // The key itself is filtered out so it is not listed twice, e.g. lit ctrl plus key ctrl
        // gives [ctrl].
        val mody = lista().filter { it != klawisz }
        return (mody + klawisz).also { zgas() }
    }
}
