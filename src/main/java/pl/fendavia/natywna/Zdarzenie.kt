package pl.fendavia.natywna

import android.os.Vibrator

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope

/** Zadanie korutyny przekazujące zdarzenie `e` z kanału do [naZdarzenie]. */
internal fun zdarzenie(
    e: String,
    zakres: CoroutineScope,
    wibrator: Vibrator,
    blysk: Animatable<Float, AnimationVector1D>,
): suspend CoroutineScope.() -> Unit = { naZdarzenie(zakres, wibrator, blysk, e) }
