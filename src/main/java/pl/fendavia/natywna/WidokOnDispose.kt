/*
 * When a Compose effect ends, keepScreenOn is recomputed from Sterowanie.ekran rather than
 * restored to its earlier value.
 */
package pl.fendavia.natywna

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class WidokOnDispose(val widok: View) : DisposableEffectResult {
    override fun dispose() {
        // ekran zostaje wlaczony tylko, gdy biezacym ekranem jest pilot
        widok.keepScreenOn = Sterowanie.ekran == "pilot"
    }
}
