/*
 * A no-op Wynik callback for calls that require a result handler but discard the result.
 */
package pl.fendavia.natywna

import pl.fendavia.lacze.Wynik

object IgnorujWynik : (Wynik) -> Unit {
    override fun invoke(wynik: Wynik) {}
}
