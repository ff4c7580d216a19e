/*
 * Sizes and shows a card that grows from the top or bottom edge and hands the computed values to a
 * caller-supplied card slot. Each composition derives pixel heights from the box constraints and
 * the drag offset, then writes them and the visibility flags to shared state in SideEffect blocks;
 * disposal resets that state. An entry animation and the rosnieNa level decide whether the card,
 * the opening arrow, a touch-blocking layer or the backdrop panel appear.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

// ── Pilot ────────────────────────────────────────────────────────────────────

// Wnętrze karty Rośnie w BoxWithConstraints: liczy wysokości siatki, pokazuje strzałkę
// albo kartę z panelem i przekazuje wyliczone wartości do treści karty.
@Composable
internal fun BoxWithConstraintsScope.KartaRosnieWnetrze(
    pisze: Boolean,
    density: Density,
    uGory: Boolean,
    prog: Int,
    przesuniecie: MutableState<Float>,
    wyroznij: Boolean,
    naglowek: @Composable (uGory: Boolean, pelna: Boolean, widoczna: Boolean) -> Unit,
    ikony: @Composable (wyroznij: Boolean, uGory: Boolean, przesuniecie: MutableState<Float>, kolor: Color) -> Unit,
    karta: @Composable (
        zakres: BoxWithConstraintsScope,
        uGory: Boolean,
        naglowek: @Composable () -> Unit,
        ksztalt: Shape,
        ikony: @Composable () -> Unit,
        animacja: Animatable<Float, AnimationVector1D>,
        scroll: ScrollState,
        scope: CoroutineScope,
        calaPx: Float,
    ) -> Unit,
) {
    // Leaves 200dp of the box for other content but never goes below 120dp: maxHeight 700dp gives
    // 500dp, maxHeight 250dp gives 120dp.
    val dostepna = (maxHeight - 200.dp).coerceAtLeast(120.dp)
    val (rzadDp, calaDp) = wysokosciSiatki(pisze)
    val rzadPx = with(density) { rzadDp.dp.toPx() }
    // Smallest of the grid height, the available height, and the available height minus the drag
    // offset, with the last floored at one row: density 1, grid 400, available 500, offset 150
    // gives 350.
    val calaPx = min(
        with(density) { calaDp.dp.toPx() },
        min(
            with(density) { dostepna.toPx() },
            (with(density) { dostepna.toPx() } - przesuniecie.value).coerceAtLeast(rzadPx),
        ),
    )
    // Runs after every committed composition; the row height is capped so it never exceeds the
    // full height.
    SideEffect {
        rosnieRzadPx = min(rzadPx, calaPx)
        rosnieCalaPx = calaPx
    }
    val animacja = remember { Animatable(0f) }
    // Keyed on Unit, so the entry animation runs once per entry into composition.
    LaunchedEffect(Unit) {
        animacja.animateTo(1f)
    }
    // Karta widoczna w trakcie wejścia albo gdy jest rozwinięta lub przeciągana
    val widoczna = animacja.value > 0.5f || rosnieNa > 0 || rosnieCiagnie
    SideEffect {
        kartaRosnieTlo = widoczna && uGory
        kartaRosnieUGory = uGory
        if (!widoczna) {
            // A hidden card occupies no space, so the value that sizes the backdrop panel is
            // cleared.
            kartaRosnieZajetePx = 0
        }
    }
    // Clears the shared background flag and occupied space when this content leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            kartaRosnieTlo = false
            kartaRosnieZajetePx = 0
        }
    }
    // Composed before the card, so it sits beneath it and consumes every pointer change meant for
    // content behind.
    if (rosnieNa > prog && !rosnieCiagnie && !Sterowanie.edycja && !Opcje.wyspaZostaje) {
        Box(
            Modifier.matchParentSize().pointerInput(Unit) {
                awaitPointerEventScope {
                    // The loop ends only when the pointerInput coroutine is cancelled.
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }
        )
    }
    // The arrow shows only at level 0 while the card is hidden or being dragged, and tapping it
    // sets level 2.
    if (rosnieNa == 0 && (!widoczna || rosnieCiagnie)) {
        if (uGory) {
            StrzalkaRosnie(Modifier.align(Alignment.TopCenter).padding(top = 58.dp), true, true) { rosnieUstaw(2) }
        } else {
            StrzalkaRosnie(Modifier.align(Alignment.BottomCenter).padding(bottom = 58.dp), false, false) { rosnieUstaw(2) }
        }
    }
    if (widoczna) {
        val ksztalt: Shape = if (Opcje.wyspaKsztalt == "kwadrat") Opcje.wyspaR else Wzor.wyspa
        val scroll = rememberScrollState()
        val scope = rememberCoroutineScope()
        // Returns the card's scroll to the top whenever the level changes.
        LaunchedEffect(rosnieNa) {
            scroll.scrollTo(0)
        }
        val pelna = rosnieNa == 2
        val naglowekTresc: @Composable () -> Unit = { naglowek(uGory, pelna, widoczna) }
        val kolorIkony = Mat.wyspowy().ikona
        val ikonyTresc: @Composable () -> Unit = { ikony(wyroznij, uGory, przesuniecie, kolorIkony) }
        if (kartaRosnieZajetePx > 0) {
            // Density 2 and 300px occupied on top gives 150dp − 34dp − 4dp = 112dp; the height
            // below is clamped at zero.
            val wysokosc = with(density) { kartaRosnieZajetePx.toDp() } - 34.dp - (if (uGory) 4 else 6).dp
            val aktywny = rosnieNa == 2 && !rosnieCiagnie && !Sterowanie.edycja && Przestaw.z == null
            Box(
                Modifier.align(if (uGory) Alignment.TopCenter else Alignment.BottomCenter)
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth()
                    .height(wysokosc.coerceAtLeast(0.dp))
            ) {
                // Sits at the inner edge, opposite the card's anchor.
                BoberZaPanelem(
                    Modifier.align(if (uGory) Alignment.BottomCenter else Alignment.TopCenter),
                    aktywny,
                    uGory,
                    zaPanelem = true,
                )
            }
        }
        CompositionLocalProvider(LocalNeutralne provides true) {
            karta(this, uGory, naglowekTresc, ksztalt, ikonyTresc, animacja, scroll, scope, calaPx)
        }
    }
}

/**
 * Bóbr za panelem karty: znak Bobra przy wewnętrznej krawędzi miejsca zajętego przez kartę.
 * Przy rozwiniętej karcie ([aktywny]) jest wyraźny, inaczej przygaszony; schowany za panelem
 * ([zaPanelem]) gaśnie jeszcze bardziej. Stoi przy krawędzi bliższej padowi: pod kartą z góry,
 * nad kartą z dołu ([uGory]).
 */
@Composable
fun BoberZaPanelem(modifier: Modifier, aktywny: Boolean, uGory: Boolean, zaPanelem: Boolean) {
    val alfa = (if (aktywny) 0.55f else 0.25f) * (if (zaPanelem) 0.6f else 1f)
    Box(
        modifier.padding(vertical = 6.dp).graphicsLayer { alpha = alfa },
        contentAlignment = if (uGory) Alignment.BottomCenter else Alignment.TopCenter,
    ) { Ik("bober-logo", Mat.wyspowy().ikona, rozmiar = 40.dp) }
}
