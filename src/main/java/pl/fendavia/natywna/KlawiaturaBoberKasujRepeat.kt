/*
 * The loop ends only through cancellation, which is observed at each delay.
 */
package pl.fendavia.natywna

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Auto-powtarzanie KASUJ przy przytrzymaniu: po 420 ms kasuje co 70 ms, aż korutyna zostanie anulowana.
 */
internal suspend fun klawiaturaBoberKasujRepeat(powt: Ref.BooleanRef) {
    delay(420)
    while (true) {
        KlawBober.kasuj()
        // powt becomes true with the first deletion, about 420 ms in.
        powt.element = true
        delay(70)
    }
}
