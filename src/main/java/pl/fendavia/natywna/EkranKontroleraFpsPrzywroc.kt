/*
 * Runs when the controller screen's DisposableEffect ends, undoing that screen's setup. Every
 * collaborator arrives through the constructor, so dispose keeps no state of its own.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Cofa ustawienia ekranu kontrolera: zdejmuje obserwatora cyklu życia, puszcza wszystkie
 * wejścia, pozwala znów wygaszać ekran, pokazuje paski systemowe i przywraca poprzednią
 * orientację Activity.
 */
internal class EkranKontroleraFpsPrzywroc(
    private val cykl: LifecycleOwner,
    private val ob: LifecycleEventObserver,
    private val widok: View,
    private val ster: WindowInsetsControllerCompat?,
    private val aktywnosc: Activity?,
    private val bylo: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before anything else is reset, so lifecycle events can no longer
        // reach it.
        cykl.lifecycle.removeObserver(ob)
        KontrolerFps.puscWszystko()
        widok.keepScreenOn = false
        // With no insets controller, the system bars are left as they are.
        ster?.show(WindowInsetsCompat.Type.systemBars())
        // Orientation is restored only when both the activity and the saved value exist. A null
        // saved value leaves the current orientation in place.
        if (aktywnosc != null && bylo != null) aktywnosc.requestedOrientation = bylo
    }
}
