/*
 * Keeps one composable that draws the play icon in a tint the caller gives.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Przyciski.kt:708
internal object `ComposableSingletons$PrzyciskiKt` {
    /**
     * The label and size are read at composition time.
     */
    internal val `lambda$1881554277`: @Composable (Color) -> Unit = { tint ->
        IkonaPusc(tint,
            etykieta = Opcje.zNapisem,
            mala = LocalMalaKostka.current
        )
    }
}
