/*
 * Long-press step that runs in a coroutine, so cancelling it within 420 ms skips every effect.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Po 420 ms przytrzymania, jeśli nic jeszcze nie zrobiono: pokazuje dymek z [p], zeruje wybór,
 * czyści podgląd i krótko wibruje.
 */
internal suspend fun klawiaturaBoberResetAfterDelay(
    zrobione: Ref.BooleanRef,
    p: String,
    dym: MutableState<String>,
    wyb: MutableState<Int>,
) {
    delay(420)
    // The flag is read only after the wait, so work marked done in the meantime suppresses the
    // bubble.
    if (!zrobione.element) {
            dym.value = p
            wyb.value = 0
            KlawBober.podglad = null
            Sterowanie.wibruj(8)
    }
}
