/*
 * Exposes desktop colours as getters that read the Kawa palette on each access.
 */
package pl.fendavia.natywna

/** Kolory pulpitu wzięte z palety Kawa. */
internal object Desk {
    val tlo get() = Kawa.tlo
    val kafel get() = Kawa.kartaMocna
    val tusz get() = Kawa.akcent
    val tekst get() = Kawa.tekst
    val cichy get() = Kawa.tekstCichy
}
