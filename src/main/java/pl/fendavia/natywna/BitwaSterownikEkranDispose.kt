/*
 * A dispose result that undoes the screen setup, using the view, insets controller, activity and
 * orientation passed in.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class BitwaSterownikEkranDispose(
    private val widok: View,
    private val ster: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val bylo: Int?
) : DisposableEffectResult {
    override fun dispose() {
        // Zwolnij ekran, pokaż paski systemowe i przywróć poprzednią orientację
        widok.keepScreenOn = false
        ster?.show(WindowInsetsCompat.Type.systemBars())
        // Orientation is restored only when both the activity and the saved value are non-null.
        if (activity != null && bylo != null) activity.requestedOrientation = bylo
    }
}
