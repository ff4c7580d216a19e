/*
 * Long-press step that switches the touchpad into cursor mode at most once, guarded by two shared
 * flags.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Gładzik: po 300 ms, jeśli kursor nie jest jeszcze aktywny i nic nie zrobiono, włączamy tryb kursora.
 */
internal suspend fun klawiaturaBoberGladzikAfterDelay(
    kursor: Ref.BooleanRef,
    zrobione: Ref.BooleanRef,
    kurTryb: MutableState<Boolean>,
) {
    delay(300)
    if (!kursor.element && !zrobione.element) {
            // Setting kursor first makes any later call skip this block.
            kursor.element = true
            kurTryb.value = true
            Pole.gladzikStart()
            Sterowanie.wibruj(30)
    }
}
