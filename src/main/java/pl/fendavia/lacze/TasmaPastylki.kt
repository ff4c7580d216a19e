/*
 * Computes the layout and scroll pace for a centred horizontal strip of equal cells. szerPola
 * shares the space between the margins and caps each cell at poleMax; poczatek centres the strip,
 * and podPalcem turns a touch x into a fractional cell index. krokRozpedu maps a speed to a step,
 * and znana falls back to DOMYSLNA for a null or unlisted version.
 */
package pl.fendavia.lacze

import kotlin.math.pow

/** Geometria i tempo taśmy pastylek. */
object TasmaPastylki {
    /** Wersja używana, gdy podana jest nieznana. */
    const val DOMYSLNA = "2"

    const val S_KROK = 12f
    /**
     * An exponent below 1 makes the step fall faster near the slow end. At a fraction of 0.5 it
     * gives 0.5^0.6, which is about 0.66, and a step of about 9.3.
     */
    private const val R_WYGIECIE = 0.6f

    /**
     * Speeds at or below R_WOLNO give a step of 26; speeds at or above R_SZYBKO give a step of 7.
     */
    const val R_WOLNO = 0.05f

    const val R_KROK_WOLNY = 26f

    const val R_SZYBKO = 0.6f

    const val S_POSTOJ_MS = 250L

    const val S_WYCHYL = 0.30f
    const val R_KROK_SZYBKI = 7f

    val WERSJE = listOf("1", "2", "3")

    fun znana(v: String?) = v?.takeIf { it in WERSJE } ?: DOMYSLNA

    /** Szerokość pola: tyle, ile zmieści się między brzegami, najwyżej poleMax. */
    fun szerPola(szer: Float, brzeg: Float, ile: Int, poleMax: Float): Float =
        if (ile <= 0 || szer <= 2 * brzeg) poleMax else ((szer - 2 * brzeg) / ile).coerceAtMost(poleMax)

    /** Lewa krawędź wyśrodkowanej taśmy pól. */
    fun poczatek(szer: Float, brzeg: Float, ile: Int, poleMax: Float): Float =
        (szer - ile * szerPola(szer, brzeg, ile, poleMax)) / 2

    /** Którą pozycję na taśmie ma palec — liczone od zera, ograniczone do 0..ile-1. */
    fun podPalcem(x: Float, szer: Float, brzeg: Float, ile: Int, poleMax: Float): Float {
        // With ile 0 the range 0..-1 would be empty, and coerceIn would throw.
        if (ile <= 0) return 0f
        // With szer 400, brzeg 20, ile 5 and poleMax 100, the cell width is 72 and the strip
        // starts at 20. The centre of the first cell, x 56, gives 0. If the margins leave no room,
        // the width falls back to poleMax.
        val pole = szerPola(szer, brzeg, ile, poleMax)
        return ((x - poczatek(szer, brzeg, ile, poleMax)) / pole - 0.5f)
            .coerceIn(0f, (ile - 1).toFloat())
    }

    /** Krok rozpędu: od R_KROK_WOLNY przy R_WOLNO do R_KROK_SZYBKI przy R_SZYBKO,
     *  przejście w odwrotnościach kroku, wygięte potęgą R_WYGIECIE. */
    fun krokRozpedu(szybkosc: Float): Float =
        1f / ((1f / R_KROK_SZYBKI - 1f / R_KROK_WOLNY) *
            ((szybkosc - R_WOLNO) / (R_SZYBKO - R_WOLNO)).coerceIn(0f, 1f).pow(R_WYGIECIE) +
            1f / R_KROK_WOLNY)
}
