/*
 * Holds two fixed slot contents: the play toggle and an empty composable.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable

/**
 * The empty one renders nothing at all.
 */
internal object ComposableSingletonsPuscKafel {

    // PuscKafel.kt:224
    internal val przelacznikPusc: @Composable () -> Unit = { PrzelacznikPusc() }

    // PuscKafel.kt:224
    internal val pusty: @Composable () -> Unit = {}
}
