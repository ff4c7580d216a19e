package pl.fendavia.lacze

/**
 * Cel zdarzen gestow.
 */
interface GestyCel {
    /** Przesuniecie kursora o (x, y). */
    fun ruch(x: Double, y: Double)

    /** Przewijanie o (dx, dy) impulsow. */
    fun kolko(dx: Int, dy: Int)

    /** Przycisk myszy `b`: wcisniety (dol = true) lub puszczony. */
    fun przycisk(b: Int, dol: Boolean)

    /** Zoom przez szczypniecie (dwa palce). Zwraca czy zdarzenie obsluzono. */
    fun szczyp(k: Double): Boolean = false

    /** Koniec szczypniecia (dwa palce). */
    fun szczypKoniec() {}
}
