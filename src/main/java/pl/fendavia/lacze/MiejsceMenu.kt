/*
 * Computes the menu's top-left position by trying three places in order: above the mark, below the
 * handle, then pinned near the bottom. The string names the chosen place.
 */
package pl.fendavia.lacze

/**
 * Gdzie postawić menu: nad znakiem, pod uchwytem albo przy dolnym brzegu nad paskiem. Czysta matma.
 */
object MiejsceMenu {
    data class Wynik(val x: Int, val y: Int, val gdzie: String)

    fun licz(
        gora: Float, dol: Float, srodekX: Float,
        menuW: Int, menuH: Int, padW: Int, padH: Int,
        linia: Float, odstep: Float, uchwyt: Float, brzeg: Float, pasek: Float
    ): Wynik {
        // x: wyśrodkowane pod znakiem, ograniczone brzegami
        val mx = (srodekX - menuW / 2f).coerceIn(brzeg, (padW - menuW - brzeg).coerceAtLeast(brzeg))
        // 1) nad znakiem
        val niezad = gora - linia - odstep - menuH
        /**
         * For example, gora 300, linia 40, odstep 8 and menuH 100 give 152, which fits when brzeg
         * is at most 152.
         */
        if (niezad >= brzeg) return Wynik(mx.toInt(), niezad.toInt(), "nad")
        // 2) pod uchwytem; 3) w ostateczności dół ekranu
        val mozliwy = dol + uchwyt + odstep
        if (mozliwy + menuH <= padH - pasek) return Wynik(mx.toInt(), mozliwy.toInt(), "pod")
        /**
         * A menu taller than the pad gets y 0.
         */
        return Wynik(mx.toInt(), (padH - pasek - menuH - brzeg).toInt().coerceAtLeast(0), "pasek")
    }
}
