/*
 * Compose dispose result that resets the game screen's window state; a missing insets controller
 * or activity just skips that step.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Przywraca efekty ustawione przy wejściu ekranu gry:
 *  - keep-screen-on,
 *  - ukryte paski systemowe,
 *  - orientację (jeśli zapamiętano poprzednią).
 * Wywoływane w `onDispose`.
 */
internal class ScreenRestoreEffect(
    private val view: View,
    private val ster: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val bylo: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        ster?.show(WindowInsetsCompat.Type.systemBars())
        // Orientation is restored only when both an activity and a remembered value exist; a null
        // bylo leaves the current orientation as it is.
        if (activity != null) bylo?.let { activity.requestedOrientation = it }
    }
}
