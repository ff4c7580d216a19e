/*
 * Each call adds dy/10 to the carried fraction and returns the negated whole part: dy 25 returns
 * -2 and keeps 0.5.
 */
package pl.fendavia.lacze

/**
 * Zamienia przesunięcie w pikselach na kroki przewijania (10 px na krok),
 * przenosząc ułamkową resztę do następnego wywołania.
 */
class LgPrzewijanie {
    private var reszta = 0.0

    fun kroki(dy: Int): Int {
        val dojrzale = reszta + dy / 10.0
        val ile = dojrzale.toInt()
        reszta = dojrzale - ile
        return -ile
    }
}
