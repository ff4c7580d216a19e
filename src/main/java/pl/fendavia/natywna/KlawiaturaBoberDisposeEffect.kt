/*
 * Result object for a Compose DisposableEffect, whose dispose runs when the effect leaves
 * composition or its keys change.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult

/**
 * Sprzątanie przy usunięciu z kompozycji: gdy nie ma górnej treści, rząd klawiszy jest chowany i gaszony.
 */
internal class KlawiaturaBoberDisposeEffect(
    private val gora: (@Composable () -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
            // With top content present, RzadKlaw is left untouched.
            if (gora == null) {
                RzadKlaw.widoczny = false
                RzadKlaw.zgas()
            }
    }
}
