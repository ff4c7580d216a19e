/*
 * Lays out the remote's main content area: it animates between the screens named by
 * Sterowanie.ekran and routes each screen name to its composable. It also holds file-level Compose
 * state for the island's growth level. rosnieUstaw changes that level, records when it grew past
 * the start level, vibrates, and saves it only while the island is pinned. przypnijWyspe toggles
 * pinning, and Pineska shows the pinned state as a rotation.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import pl.fendavia.lacze.WyspaRosnie

/**
 * Uptime in milliseconds of the last growth above the start level, or 0 when the level is at or
 * below it.
 */
internal var dotykWyspy by mutableLongStateOf(0L)

/**
 * Current island level, where 0 means no height, 1 means one row and anything higher means full
 * height.
 */
internal var rosnieNa by mutableIntStateOf(0)

internal var rosnieCiag by mutableFloatStateOf(0f)

internal var rosnieCiagnie by mutableStateOf(false)

/**
 * Pixel heights that wysokoscPoziomu returns for level 1 and for higher levels.
 */
internal var rosnieRzadPx by mutableFloatStateOf(0f)

internal var rosnieCalaPx by mutableFloatStateOf(0f)

@Composable
internal fun Tresc(poziom: Boolean, padGdzie: (Rect) -> Unit) {
    val ekran = Sterowanie.ekran
    AnimatedContent(
        targetState = ekran,
        transitionSpec = {
            (if (Opcje.mniejRuchu) {
                // With reduced motion, screens swap instantly with no slide or fade.
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                val kolejnosc = zakladki()
                // Direction follows tab order: going from index 1 to index 3 gives true, so the
                // new screen slides in from the right.
                val doPrawej = kolejnosc.indexOf(targetState) >= kolejnosc.indexOf(initialState)
                val spec = tween<IntOffset>(300, easing = LinearOutSlowInEasing)
                val wglad = tween<Float>(300, easing = LinearOutSlowInEasing)
                // The old screen moves only 3/10 of its width while fading, so a 1000 px screen
                // shifts 300 px. The z-index set below draws the incoming screen above it.
                slideInHorizontally(spec) { if (doPrawej) it else -it } togetherWith
                    (slideOutHorizontally(spec) { if (doPrawej) -it * 3 / 10 else it * 3 / 10 } + fadeOut(wglad))
            }).apply { targetContentZIndex = 1f }
        },
        modifier = Modifier.fillMaxSize(),
        label = "ekran",
    ) { stan ->
        Box(Modifier.fillMaxSize()) {
            TrescEkranu(stan, poziom, padGdzie)
            // While a screen is leaving, this overlay swallows every pointer change for the 300 ms
            // exit. Its endless loop stops when the overlay leaves composition.
            if (transition.targetState == EnterExitState.PostExit) {
                // Ekran, który znika, nie przyjmuje dotyku.
                Box(
                    Modifier
                        .matchParentSize()
                        .pointerInput(Unit) {
                            awaitPointerEventScope {
                                while (true) {
                                    awaitPointerEvent().changes.forEach { it.consume() }
                                }
                            }
                        },
                )
            }
        }
    }
}

@Composable
internal fun TrescEkranu(ekran: String, poziom: Boolean, padGdzie: (Rect) -> Unit) {
    // The pilot tab shows dictation instead of the pad while Sterowanie.dyktowanie is set, and
    // unrecognised names fall to Wkrotce.
    when (ekran) {
        "pilot" -> if (Sterowanie.dyktowanie) EkranDyktowania() else EkranPadaZPaskiem(poziom, padGdzie)
        "media" -> EkranMedia(poziom)
        "schowek" -> EkranSchowek()
        "claude" -> EkranClaude()
        "wiecej" -> EkranUstawien()
        else -> Wkrotce(ekran)
    }
}

internal fun przypnijWyspe() {
    Opcje.wyspaZostaje = !Opcje.wyspaZostaje
    Opcje.zapisz("wyspaZostaje", Opcje.wyspaZostaje)
    // This runs after the toggle, so it saves the level only when pinning, not when unpinning.
    zapiszPoziomWyspy()
    Sterowanie.wibruj(10)
}

internal fun zapiszPoziomWyspy() {
    if (Opcje.wyspaZostaje) {
        val zapis = WyspaRosnie.zapis(rosnieNa, Opcje.rosnieStart)
        // The saved level is written only when its encoding differs, which avoids redundant
        // writes.
        if (zapis != Opcje.wyspaPoziom) {
            Opcje.wyspaPoziom = zapis
            Opcje.zapisz("wyspaPoziom", zapis)
        }
    }
}

@Composable
internal fun Pineska(rozmiar: Dp) {
    val obrot by animateFloatAsState(
        targetValue = if (Opcje.wyspaZostaje) 0f else 45f,
        animationSpec = tween(200),
        label = "pineskaObrot",
    )
    val ogonek = if (Opcje.wyspaZostaje) Kawa.akcent else Kawa.tekstCichy
    Ik(
        "pin",
        ogonek,
        Modifier.graphicsLayer { rotationZ = obrot },
        rozmiar,
    )
}

internal fun rosnieStart(): Int = WyspaRosnie.poziomStartu(Opcje.rosnieStart)

/** Wysokość poziomu wyspy w pikselach; poziom 0 nie ma wysokości. */
internal fun wysokoscPoziomu(n: Int): Float = when (n) {
    0 -> 0f
    1 -> rosnieRzadPx
    else -> rosnieCalaPx
}

internal fun rosnieUstaw(n: Int) {
    // Setting the same level again returns early, with no vibration, timestamp change or save.
    if (n == rosnieNa) return
    rosnieNa = n
    // With a start level of 1, setting 2 stamps the current time, while setting 1 or 0 clears it
    // to 0.
    dotykWyspy = if (n > rosnieStart()) SystemClock.uptimeMillis() else 0L
    Sterowanie.wibruj(10)
    zapiszPoziomWyspy()
}

/**
 * Collapsing goes one step at a time: with start 1, level 2 drops to 1, then 1 drops to 0.
 */
internal fun rosnieZwin() =
    rosnieUstaw(if (rosnieNa <= rosnieStart()) 0 else rosnieStart())
