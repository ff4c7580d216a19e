/*
 * Cancellable long-press step: if cancelled within 450 ms nothing happens, otherwise powt is set
 * before any side effect.
 */
package pl.fendavia.natywna

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Po 450 ms przytrzymania oznacza powtórzenie, wibruje i wykonuje akcję „sys”.
 */
internal suspend fun klawiaturaBoberSysAfterDelay(powt: Ref.BooleanRef) {
    delay(450)
    powt.element = true
    Sterowanie.wibruj(30)
    KlawBober.akcja("sys")
}
