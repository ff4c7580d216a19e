/*
 * Everything Gesty produces goes out through this interface; the app implements it and forwards
 * each call to the computer or to its own state.
 */
package pl.fendavia.lacze

/** Wyjście silnika gestów pada. */
interface WyjsciePada {
    /** Ruch kursora w całych pikselach. */
    fun ruch(dx: Int, dy: Int)
    fun przewin(dy: Int)
    /** Przycisk myszy: "click", "rclick", "down" albo "up". */
    fun mysz(t: String)
    /** Kroki powiększenia; false = nie przyjęte, kroki zostają w akumulatorze. */
    fun zoom(n: Int): Boolean
    /** Strzałka kursora w tekście: "left", "right", "up" albo "down". */
    fun strzalka(klawisz: String)
    /** Pierwszy palec na padzie. */
    fun gestStart()
    /** Ostatni palec zdjęty albo gest anulowany. */
    fun gestKoniec()
    fun chwycone(wl: Boolean)
    /** Błysk pada po stuknięciu. */
    fun blysk()
    fun trybPisania(pisanie: Boolean)
}
