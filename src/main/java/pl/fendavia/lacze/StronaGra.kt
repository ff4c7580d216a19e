package pl.fendavia.lacze

/**
 * Rozstrzyga, czy trwa gra, na podstawie kolejnych odczytów [ile]
 * porównywanych z najniższym dotąd poziomem.
 */
class StronaGra {

    var gra: Boolean = false
        private set
    // Najniższy odczyt, zapamiętywany dopóki gra nie trwa.
    private var poziom: Int = Int.MAX_VALUE

    fun start(ile: Int) { poziom = ile; gra = false }

    /** Zwraca true, gdy stan gry się zmienił. */
    fun zmiana(ile: Int): Boolean {
        val bylo = gra
        if (!bylo && ile < poziom) poziom = ile
        gra = ile > poziom
        return gra != bylo
    }
}
