/*
 * Describes the server's desktop image settings and checks them when they are read from JSON.
 * There are two kinds of value lists: the *_UST lists hold values that may be set, including
 * "auto" and fps 0, and the stricter lists hold the values a read state must match.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Ustawienia obrazu pulpitu po stronie serwera.
 */
data class ObrazPulpitu(
    val syt: String,
    val jakosc: String,
    val fps: Int,
    val zapas: String,
) {
    companion object {
        // Wartości do ustawiania; "auto" tam, gdzie ma sens.
        val TRYBY = listOf("auto", "gra", "praca", "kino")
        val JAKOSCI_UST = listOf("auto", "bardzo_niska", "niska", "srednia", "wysoka")
        val FPS_UST = listOf(0, 15, 30, 60, 120)
        // Wartości dopuszczalne w odczytanym stanie.
        val SYTUACJE = listOf("gra", "praca", "kino")
        val JAKOSCI = listOf("bardzo_niska", "niska", "srednia", "wysoka")
        val FPS = listOf(15, 30, 60, 120)
        val ZAPASY = listOf("zero", "maly", "duzy")
        /**
         * Returns null when j is null, when any field is missing or of the wrong type, or when any
         * value falls outside the read-state lists.
         */
        fun z(j: JSONObject?): ObrazPulpitu? {
            if (j == null) return null
            val syt = j.opt("syt") as? String ?: return null
            val jakosc = j.opt("jakosc") as? String ?: return null
            // fps musi być liczbą całkowitą; inaczej brak wyniku.
            val fps = j.opt("fps") as? Int ?: return null
            val zapas = j.opt("zapas") as? String ?: return null
            return if (syt in SYTUACJE && jakosc in JAKOSCI && fps in FPS
                && zapas in ZAPASY) ObrazPulpitu(syt, jakosc, fps, zapas) else null
        }
    }
}
