/*
 * Maps a desktop mode and the connection kind to a quality name and a number; "kino" and "praca"
 * share one profile, and unknown modes give null.
 */
package pl.fendavia.lacze

/**
 * Tryby jakości pulpitu: zestaw profilu dla trybu i rodzaju połączenia.
 */
object TrybyPulpitu {

    const val DZWIEK_KINO = 230

    const val ZAPAS_KINO = 200L

    /**
     * Para (jakość, liczba) dla trybu; [tunel] wybiera wariant dla
     * połączenia przez tunel. Zwraca null dla trybu nieznanego.
     */
    fun zestaw(tryb: String, tunel: Boolean): Pair<String, Int>? = when (tryb) {
        "kino", "praca" -> (if (tunel) "srednia" else "wysoka") to 60
        "gra" -> if (tunel) ("niska" to 60) else ("srednia" to 120)
        "auto" -> (if (tunel) "niska" else "wysoka") to 60
        else -> null
    }
}
