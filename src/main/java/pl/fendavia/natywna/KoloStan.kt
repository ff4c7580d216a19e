/*
 * One shared wheel state, and widac is true only when Opcje.kolo is set, the screen is "pilot" and
 * no listed mode is active.
 */
package pl.fendavia.natywna

/**
 * Wspólny stan koła. widac mówi, czy koło ma być teraz pokazane.
 */
object KoloStan : StanKola() {

    fun widac(): Boolean =
        Opcje.kolo && Sterowanie.ekran == "pilot" && !Sterowanie.pisanie &&
            !Sterowanie.dyktowanie && Sterowanie.narzedzie.isEmpty() && !Sterowanie.edycja &&
            !Reszta.tasma && ZrzutStan.tryb.isEmpty()
}
