package pl.fendavia.natywna

import android.os.VibrationEffect
import android.os.Vibrator

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Zadanie korutyny przekazujące zdarzenie `e` z kanału do [naZdarzenie]. */
internal fun zdarzenie(
    e: String,
    zakres: CoroutineScope,
    wibrator: Vibrator,
    blysk: Animatable<Float, AnimationVector1D>,
): suspend CoroutineScope.() -> Unit = { naZdarzenie(zakres, wibrator, blysk, e) }

/**
 * Zdarzenie gry BoberBomb z komputera (BombKanal.ZDARZENIA): drganie telefonu i błysk ekranu
 * padu o sile zależnej od zdarzenia; nieznane zdarzenie nic nie robi. The flash runs in zakres,
 * so the event is handled at once, and a newer flash cuts the older one short.
 */
private fun naZdarzenie(
    zakres: CoroutineScope,
    wibrator: Vibrator,
    blysk: Animatable<Float, AnimationVector1D>,
    e: String,
) {
    // (drgania w ms, siła błysku 0..1; 0 = bez błysku)
    val (drgania, sila) = when (e) {
        "trafiony" -> longArrayOf(0, 120) to 1f
        "odpadl" -> longArrayOf(0, 250, 80, 250) to 1f
        "bum" -> longArrayOf(0, 30) to 0.5f
        "znajdzka" -> longArrayOf(0, 15) to 0.3f
        "runda_wygrana", "wygrana" -> longArrayOf(0, 40, 60, 40, 60, 40) to 0.6f
        "runda_przegrana", "przegrana" -> longArrayOf(0, 200) to 0.8f
        "start" -> longArrayOf(0, 20, 80, 20) to 0f
        else -> return
    }
    try { wibrator.vibrate(VibrationEffect.createWaveform(drgania, -1)) } catch (_: Exception) {}
    if (sila > 0f) zakres.launch {
        blysk.snapTo(sila)
        blysk.animateTo(0f, tween(450))
    }
}
