/*
 * Renders a mode preview for each animated content key by passing the id straight to PodgladTrybu.
 */
package pl.fendavia.natywna

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/**
 * Every id that the animated content shows is drawn by this one shared lambda.
 */
internal object ComposableSingletonsReszta {

    // Reszta.kt:444
    internal val podgladTrybu: @Composable AnimatedContentScope.(String) -> Unit = { id ->
        PodgladTrybu(id)
    }
}
