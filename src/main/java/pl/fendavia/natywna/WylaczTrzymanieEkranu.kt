/*
 * Effect result that turns off the view's keep-screen-on flag when disposed.
 */
package pl.fendavia.natywna

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class WylaczTrzymanieEkranu(private val view: View) : DisposableEffectResult { override fun dispose() { view.keepScreenOn = false } }
