/*
 * Shows a card that moves between levels 0, 1 and 2, held in the shared rosnieNa state, and
 * changes level on swipes. KartaRosnie picks the entry level, drops back to the start level 5 s
 * after an island touch, and lifts the card to level 2 while Przestaw.z is set. KartaRosnieWnetrze
 * places the card by its start level and side, draws the island circle, clips while typing, and
 * turns drags into level changes or Sterowanie.schowaj. State is shared through rosnieNa,
 * rosnieCiagnie, dotykWyspy, Opcje, Sterowanie and Przestaw.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.WyspaRosnie
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun KartaRosnie(gora: Boolean) {
    val start = rosnieStart()
    // Changing the option or gora recomputes the entry level and drops any vertical pull in
    // progress.
    LaunchedEffect(Opcje.rosnieStart, gora) {
        rosnieNa = WyspaRosnie.poziomNaWejscie(Opcje.rosnieStart, Opcje.wyspaZostaje, Opcje.wyspaPoziom)
        rosnieCiagnie = false
    }
    // po dotyku wyspy karta wraca do poziomu startowego po 5 s
    LaunchedEffect(rosnieNa, dotykWyspy, Opcje.wyspaZostaje, start) {
        // This effect relaunches whenever a key changes, so a new touch cancels a pending wait and
        // starts it again. At or below the start level there is nothing to go back from, so the
        // touch mark is cleared.
        if (rosnieNa <= start) {
            dotykWyspy = 0L
            return@LaunchedEffect
        }
        if (dotykWyspy == 0L || Opcje.wyspaZostaje) {
            return@LaunchedEffect
        }
        delay(5000L)
        // After the wait, the return is skipped while editing, while Przestaw.z is set, or while
        // the card is being pulled.
        if (!Sterowanie.edycja && Przestaw.z == null && !rosnieCiagnie) {
            rosnieNa = start
        }
    }
    LaunchedEffect(Przestaw.z) {
        // Clearing dotykWyspy keeps the 5 s return from undoing this raise.
        if (Przestaw.z != null && Przestaw.zestaw == null && rosnieNa < 2) {
            rosnieNa = 2
            dotykWyspy = 0L
        }
    }
    // odczyt tylko po to, by przebudować kartę po zmianie układu
    Sterowanie.wersjaUkladu
    val pisanie = Sterowanie.pisanie
    val density = LocalDensity.current
    // oknoPx is reset to 0 whenever any of these conditions stops holding.
    val oknoWidac = rosnieNa == 2 && !rosnieCiagnie && !pisanie && !Sterowanie.edycja && Przestaw.z == null
    val oknoPx = remember { mutableStateOf(0f) }
    LaunchedEffect(oknoWidac) {
        if (!oknoWidac) {
            oknoPx.value = 0f
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        KartaRosnieWnetrze(pisanie, density, gora, start, oknoPx, oknoWidac,
            naglowek = { u, p, w -> kartaRosnieContent(u, p, w) },
            ikony = { w, u, p, k -> KartaRosnie(w, u, p, k) },
            karta = { z, u, n, ks, ik, a, s, sc, c -> KartaWyspy(z, u, n, ks, ik, a, s, sc, c) },
        )
    }
}

/** Wnętrze karty rosnącej: tło pod kartą, sama karta i jej gesty. */
@Composable
private fun KartaRosnieWnetrze(pisanie: Boolean, density: Density, pokazane: Boolean, start: Int, oknoPx: MutableState<Float>, oknoWidac: Boolean, scope: BoxWithConstraintsScope) {
    val szer = with(density) { scope.maxWidth.toPx() }
    val wys = with(density) { scope.maxHeight.toPx() }
    // pozycja to gdzie stoi BLISKI brzeg (klip po tej samej stronie).
    val prawo = Opcje.wyspaMaleOffset
    val dolOd = Opcje.wyspaMaleStrona == "dol"
    // The vertical shift follows the start level, not the current one. In a 2000 px box, start 0
    // moves the card up 2000 px, start 2 moves it down 2000 px, and start 1 leaves it in place.
    val y = when (start) {
        0 -> -wys
        1 -> 0f
        2 -> wys
        else -> 0f
    }
    key(Sterowanie.wersjaUkladu, prawo) {
        // While typing, start 2 clips the width and start 1 clips the height. The clip runs from
        // 100 dp at oknoPx 0 toward 0 at oknoPx 100; at density 2 that is 200 px.
        Box(Modifier
            .fillMaxSize()
            .drawBehind { if (rosnieNa == 2 && !rosnieCiagnie && !pisanie) drawCircle(WyspaKolor, 44.dp.toPx(), Offset(if (prawo) szer - 68f else 68f, if (dolOd) wys - 68f else 68f)) }
            .clipWidth(if (start == 2 && pisanie) lerp(if (prawo) with(density) { 100.dp.toPx() } else szer - with(density) { 100.dp.toPx() }, 0f, oknoPx.value / 100f) else null)
            .clipHeight(if (start == 1 && pisanie) lerp(if (dolOd) with(density) { 100.dp.toPx() } else wys - with(density) { 100.dp.toPx() }, 0f, oknoPx.value / 100f) else null)
        ) {
            // At start 1 a right-side card always sits bottom-end, whatever dolOd says. Its near
            // edges get 0 dp of horizontal padding and 8 dp of vertical padding. On the right with
            // oknoPx 0, it is pushed szer minus 10 dp to the right, which is 1060 px in a 1080 px
            // box at density 2.
            Karta(
                gora = pokazane,
                modifier = Modifier
                    .align(if (start == 1) when {
                        prawo -> Alignment.BottomEnd
                        dolOd -> Alignment.BottomStart
                        else -> Alignment.TopEnd
                    } else Alignment.TopCenter)
                    .padding(
                        start = if (start == 1 && prawo) 0.dp else 12.dp,
                        end = if (start == 1 && !prawo) 0.dp else 12.dp,
                        top = if (start == 1 && !dolOd) 8.dp else 12.dp,
                        bottom = if (start == 1 && dolOd) 8.dp else 12.dp,
                    )
                    .then(when (start) {
                        // pusta, Z towarowy winduj w gore: nie wymiarujemy, duza niech podpycha
                        0 -> (if (Przestaw.z != null && Przestaw.zestaw == null) Modifier else Modifier.wrapContentHeight())
                        else -> Modifier.fillMaxWidth()
                    })
                    .offset { IntOffset((if (start == 1) (if (prawo) (szer - 10.dp.toPx()) * (1f - oknoPx.value) else -(szer - 10.dp.toPx()) * (1f - oknoPx.value)) else 0f).toInt(), y.toInt()) }
                    .pointerInput(prawo) {
                        var acc = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { acc = 0f },
                            onDragEnd = { acc = 0f },
                            onDragCancel = { acc = 0f },
                        ) { _, dx ->
                            acc += dx
                            // acc is cleared after each step, so one long drag can fire twice. On
                            // the right side at level 1, the first 61 px leftward raises the card
                            // to 2, and the next 61 px hides it.
                            if (kotlin.math.abs(acc) > 60f) {
                                val raz = acc
                                acc = 0f
                                // zsunieta niech najpierw winduje w gore, dopiero
                                // potem chowa: 2 przewinieciami do rogu.
                                if (rosnieNa == 1 && (if (prawo) raz < 0 else raz > 0)) {
                                    rosnieNa = 2
                                } else {
                                    // Any other direction, or any level other than 1, hides the
                                    // card.
                                    Sterowanie.schowaj()
                                    rosnieNa = 0
                                }
                            }
                        }
                    }
                    .pointerInput(rosnieNa, rosnieCiagnie) {
                        // pionowe ciagniecie wyspa to NARZEDZIE: dwoch gestow na
                        // jednym obszarze Compose nie godzi.
                        if (rosnieNa == 2 && !rosnieCiagnie) {
                            // The pointerInput keys restart this block, so the vertical gesture
                            // exists only at level 2 with no pull.
                            var acc = 0f
                            // Only the total at release counts: more than 80 px up starts the
                            // pull, more than 80 px down hides the card, and anything in between
                            // does nothing.
                            detectVerticalDragGestures(
                                onDragStart = { acc = 0f },
                                onDragEnd = {
                                    if (acc < -80f) { rosnieCiagnie = true }
                                    else if (acc > 80f) { Sterowanie.schowaj(); rosnieNa = 0 }
                                },
                                onDragCancel = { acc = 0f },
                            ) { _, dy ->
                                acc += dy
                            }
                        }
                    }
            )
        }
    }
}

/** Barwa koła wyspy za rozwiniętą kartą. */
private val WyspaKolor: Color get() = Kawa.wyspa

/** Obcina rysowanie do części na prawo od [od] (w px); null nie obcina nic. */
private fun Modifier.clipWidth(od: Float?): Modifier =
    if (od == null) this else drawWithContent { clipRect(left = od) { this@drawWithContent.drawContent() } }

/** Obcina rysowanie do części poniżej [od] (w px); null nie obcina nic. */
private fun Modifier.clipHeight(od: Float?): Modifier =
    if (od == null) this else drawWithContent { clipRect(top = od) { this@drawWithContent.drawContent() } }

/**
 * Karta wyspy: wiersz strzałki (z pineską) i przyciski nad padem, odsłaniane do wysokości
 * bieżącego poziomu: 0 nic, 1 pierwszy rząd, 2 cała siatka. Wysokości poziomów liczy z siatki
 * przycisków, a wysokość karty idzie za poziomem i za ciągnięciem (sledzRosnienie).
 */
@Composable
private fun Karta(gora: Boolean, modifier: Modifier) {
    val density = LocalDensity.current
    val (rzadDp, calaDp) = wysokosciSiatki(Sterowanie.pisanie)
    SideEffect {
        rosnieRzadPx = with(density) { rzadDp.dp.toPx() }
        rosnieCalaPx = with(density) { calaDp.dp.toPx() }
    }
    val wys = remember { Animatable(wysokoscPoziomu(rosnieNa)) }
    LaunchedEffect(Unit) { sledzRosnienie(wys) }
    val przew = rememberScrollState()
    val strzalka: @Composable () -> Unit = { kartaRosnieContent(gora, rosnieNa == 2, true) }
    Column(modifier.obudowa(Mat.wyspowy(), Opcje.wyspaR).padding(horizontal = 6.dp)) {
        if (!gora) strzalka()
        Box(
            Modifier.fillMaxWidth().height(with(density) { wys.value.toDp() }).clipToBounds()
                .verticalScroll(przew),
        ) {
            PrzyciskiNadPadem(Modifier.fillMaxWidth())
        }
        if (gora) strzalka()
    }
}

/**
 * Karta wyspy w polu [zakres], przy górnym albo dolnym brzegu ([uGory]), w kształcie [ksztalt];
 * wchodzi z [animacja]. Od strony padu wiersz strzałki ([naglowek]), dalej karta programu ([ikony])
 * i przyciski nad padem, odsłaniane do wysokości poziomu (sledzRosnienie, najwyżej [calaPx]).
 * Pionowy gest na przyciskach ciągnie kartę, przewija je ([scroll], lot w [scope]) albo ją zwija.
 */
@Composable
private fun KartaWyspy(zakres: BoxWithConstraintsScope, uGory: Boolean, naglowek: @Composable () -> Unit, ksztalt: Shape, ikony: @Composable () -> Unit, animacja: Animatable<Float, AnimationVector1D>, scroll: ScrollState, scope: CoroutineScope, calaPx: Float) {
    val density = LocalDensity.current
    val wys = remember { Animatable(wysokoscPoziomu(rosnieNa)) }
    LaunchedEffect(Unit) { sledzRosnienie(wys) }
    val lot = remember { Ref.ObjectRef<Job?>() }
    with(zakres) {
        Column(
            Modifier.align(if (uGory) Alignment.TopCenter else Alignment.BottomCenter)
                .padding(12.dp).fillMaxWidth()
                .graphicsLayer { alpha = animacja.value }
                .onSizeChanged { kartaRosnieZajetePx = it.height }
                .pointerInput(Unit, kartaRosnieDotyk)
                .obudowa(Mat.wyspowy(), ksztalt).padding(horizontal = 6.dp)
        ) {
            if (!uGory) naglowek()
            ikony()
            Box(
                Modifier.fillMaxWidth().height(with(density) { wys.value.coerceAtMost(calaPx).toDp() }).clipToBounds()
                    .pointerInput(uGory) {
                        val slop = viewConfiguration.touchSlop
                        awaitPointerEventScope {
                            przewijanieKartyGest(lot, slop, scroll, if (uGory) 1f else -1f, 24.dp.toPx(), 48.dp.toPx(), scope)
                        }
                    }
                    .verticalScroll(scroll, enabled = false),
            ) {
                PrzyciskiNadPadem(Modifier.fillMaxWidth())
            }
            if (uGory) naglowek()
        }
    }
}
