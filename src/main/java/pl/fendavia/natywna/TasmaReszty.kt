/*
 * Implements a strip of action pastilles that the user picks by sliding a finger, either on the
 * strip itself or through the Reszta.prowadz callback, which receives root coordinates. Every
 * sample goes through karRuch, which finds a fractional pastille index, lets karPokaz highlight
 * and center it, and on release calls karKoniec before running the chosen action. Gesture state
 * lives in the remembered arrays kar, karMaks and karWyb, plus states for the selection, the
 * magnified position and the row offset przes. A frame loop shares this state and drifts the row
 * near the edges. Mode "1" uses fields sized by TasmaPastylki and does not scroll; other modes use
 * 52 dp fields.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.fendavia.lacze.JazdaTasmy
import pl.fendavia.lacze.TasmaPastylki
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Height in dp by which a fully magnified pastille is lifted, scaled by the closeness factor r: a
 * pastille 0.8 index away with range 1.6 has r 0.5 and rises 7 dp.
 */
private val KAR_UNIESIENIE = 14.dp
private val KAR_KROK = 20.dp
/**
 * Width of the zone at each side of the strip where a held finger makes the row drift on its own,
 * outside mode "1".
 */
private val KAR_BRZEG = 40.dp
private val KAR_PODPIS_WYS = 128.dp
private val KAR_PODPIS_SZER = 244.dp
private val KAR_KARTA_WYS = 80.dp
/**
 * Extra scale at full closeness for 52 dp fields: the pastille right under the finger reaches
 * 1.5x, and the effect fades to nothing 1.6 indices away (KAR_ZASIEG).
 */
private const val KAR_POWIEKSZENIE = 0.5f
private const val KAR_ZASIEG = 1.6f
/**
 * Stiffness and damping ratio of the spring used for every animated row move, both while centering
 * and when settling back into range.
 */
private const val KAR_SZTYWNOSC = 1400f
private const val KAR_TLUMIENIE = 0.86f
/**
 * Milliseconds of edge drift per index step: the frame loop passes dtMs / 170 to dryf, so a 17 ms
 * frame asks for 0.1 of a pastille.
 */
private const val KAR_DRYF_MS = 170f
/**
 * A release on the prowadz path less than this many milliseconds after the strip first composed
 * counts as a cancel, not a choice.
 */
private const val KAR_OGON_MS = 160L
private val KAR_POZA_GORA = 44.dp
private val KAR_POZA_DOL = 36.dp
/**
 * Icon size, range and magnification used when mode "1" draws the pastilles as circles; the wider
 * range and stronger scale spread the effect over more small pastilles.
 */
private val KAR1_IKONA = 20.dp
private const val KAR1_ZASIEG = 2.4f
private const val KAR1_POWIEKSZENIE = 0.8f

/** Kończy gest: czyści podgląd i dociąga wiersz do dozwolonego zakresu. */
@Suppress("LongParameterList")
private fun karKoniec(
    pozycja: MutableFloatState,
    kar: FloatArray,
    karMaks: FloatArray,
    scope: CoroutineScope,
    wybrane: MutableState<String?>,
    przes: Animatable<Float, AnimationVector1D>,
    spec: SpringSpec<Float>,
    toPx22: Float,
    obramowki: Boolean,
    szerPola52: Float,
    szer: MutableState<Float>,
) {
    // Resetting pozycja and wybrane hides the magnification and the preview. NaN in kar[0] marks
    // that no gesture is running, so the next sample starts a new one. NaN in karMaks[0] turns off
    // the cancel check until a fresh start sets it again.
    pozycja.floatValue = Float.NaN
    wybrane.value = null
    kar[0] = Float.NaN
    karMaks[0] = Float.NaN
    // Centering during the gesture is not clamped, so the row may stand past its limits. Here it
    // springs back into zakres: an offset of 60 with range -264..0 animates to 0.
    scope.launch {
        przes.animateTo(przes.value.coerceIn(zakres(toPx22, obramowki, szerPola52, szer)), spec)
    }
}

/**
 * Ustawia pastylkę pod palcem (albo żadną, gdy palec wyszedł poza pasek w pionie) i w trybie
 * innym niż „1” przesuwa wiersz tak, by ta pastylka była na środku. Zwraca id wybranej akcji.
 */
@Suppress("LongParameterList")
private fun karPokaz(
    density: Density,
    pozycja: MutableFloatState,
    obramowki: Boolean,
    toPx22: Float,
    scope: CoroutineScope,
    wysPola: MutableState<Float>,
    wybrane: MutableState<String?>,
    szerPola: MutableState<Float>,
    szerPola52: Float,
    przes: Animatable<Float, AnimationVector1D>,
    spec: SpringSpec<Float>,
    kanalIdx: Float,
    dy: Float,
    pasek: List<String>,
): String? {
    val maxIdx = pasek.size - 1
    // Palec liczy się jako „na pasku” z marginesem nad i pod nim.
    val w = dy > -with(density) { KAR_POZA_GORA.toPx() } &&
        dy < wysPola.value + with(density) { KAR_POZA_DOL.toPx() }
    // With density 1 and a 52 px strip, the finger counts as inside while -44 < dy < 88. Outside,
    // NaN turns off the magnification and no pastille is selected, so a release there runs
    // nothing.
    pozycja.floatValue = if (w) kanalIdx else Float.NaN
    // The fractional index is rounded and clamped: 2.6 picks pasek[3], and -0.4 or anything past
    // the end picks the first or last entry.
    val nowy = if (w) pasek[round(kanalIdx).toInt().coerceIn(0, maxIdx)] else null
    // The selection state and Mat.bzyk change only when the chosen entry differs from the previous
    // one. The call is also skipped when leaving the band.
    if (nowy != wybrane.value) {
        wybrane.value = nowy
        if (nowy != null) Mat.bzyk(8L)
    }
    if (!obramowki) {
        // Puts the center of pastille kanalIdx at the middle of the strip: with width 400, density
        // 1 and index 2, cel is 200 - 22 - 2.5*52 = 48, and 48 + 22 + 2.5*52 = 200.
        val cel = szerPola.value / 2 - toPx22 - (kanalIdx + 0.5f) * polePx(obramowki, toPx22, szerPola52, szerPola)
        // With reduced motion the row jumps; otherwise each sample launches a new spring toward
        // the latest target.
        scope.launch { if (Opcje.mniejRuchu) przes.snapTo(cel) else przes.animateTo(cel, spec) }
    }
    return nowy
}

/**
 * Jeden krok gestu: wylicza pastylkę pod palcem i ją pokazuje; po puszczeniu palca kończy gest
 * i wykonuje wybraną akcję.
 */
@Suppress("LongParameterList")
internal fun karRuch(
    kar: FloatArray,
    uder: JazdaTasmy,
    obramowki: Boolean,
    karMaks: FloatArray,
    karWyb: IntArray,
    density: Density,
    longClickStart: Long,
    szerPola: MutableState<Float>,
    toPx22: Float,
    szerPola52: Float,
    pozycja: MutableFloatState,
    scope: CoroutineScope,
    wybrane: MutableState<String?>,
    przes: Animatable<Float, AnimationVector1D>,
    spec: SpringSpec<Float>,
    wysPola: MutableState<Float>,
    x: Float,
    y: Float,
    wEdycjiKafla: Boolean,
    swieze: Boolean = false,
    teraz: Long = SystemClock.uptimeMillis(),
) {
    // The list is read anew on every sample. An empty list or an unmeasured strip (width 0) drops
    // the event and leaves the gesture state untouched.
    val pasek = Reszta.pasek()
    if (pasek.isEmpty() || szerPola.value <= 0f) return
    // NaN in kar[0] means no gesture is running, so this sample seeds JazdaTasmy: mode "1" from
    // the field under the finger, other modes from the index of "mysz", or 0 when it is absent.
    val nowy = kar[0].isNaN()
    if (nowy) {
        kar[0] = x
        // Tryb „1” startuje od pastylki pod palcem, pozostałe od myszy.
        uder.start(
            if (obramowki) podPalcemPole(toPx22, szerPola52, szerPola, x, pasek.size) else pasek.indexOf("mysz").coerceAtLeast(0).toFloat(),
            teraz,
        )
        // Only the prowadz path passes swieze = true. It records the start x, resets the largest
        // deviation and keeps uder.wybrane as the starting choice for the cancel rule.
        if (swieze) {
            karMaks[0] = x
            karMaks[1] = 0f
            karWyb[0] = uder.wybrane
        }
    }
    // Tracks the farthest horizontal distance from the start x: samples at 100, 130 and 110 after
    // a start at 100 leave 30.
    if (swieze && !karMaks[0].isNaN()) {
        karMaks[1] = max(karMaks[1], abs(x - karMaks[0]))
    }
    // kar[1] and kar[2] keep the latest position, which the frame loop reads while the finger
    // stands still.
    kar[1] = x
    kar[2] = y
    val tenIdx: Float
    // Mode "1" maps x straight to a field. Other modes pass uder.ruch the horizontal delta in dp
    // since the last sample and take the index it returns, so movement is relative, not absolute.
    if (obramowki) {
        tenIdx = podPalcemPole(toPx22, szerPola52, szerPola, x, pasek.size)
    } else {
        tenIdx = uder.ruch((x - kar[0]) / density.density, teraz, pasek.size - 1)
    }
    // Storing x after use keeps the next delta incremental. Because kar[0] is no longer NaN, later
    // samples skip the start step.
    kar[0] = x
    // Puszczenie bez przesunięcia na inną pastylkę albo tuż po starcie anuluje gest.
    if (swieze && !wEdycjiKafla && !karMaks[0].isNaN() &&
        ((round(tenIdx).toInt() == karWyb[0] && karMaks[1] < with(density) { KAR_KROK.toPx() }) ||
            teraz - longClickStart < KAR_OGON_MS)
    ) {
        // Reached on release on the prowadz path in two cases. Either the rounded index still
        // equals the start choice and the finger never strayed 20 dp, or the release came under
        // 160 ms after longValue, e.g. 100 ms after the strip appeared. The gesture is reset and
        // no action runs.
        karKoniec(pozycja, kar, karMaks, scope, wybrane, przes, spec, toPx22, obramowki, szerPola52, szerPola)
        return
    }
    // The final sample also goes through karPokaz, so the executed action is the one under the
    // release point.
    val nazwa = karPokaz(density, pozycja, obramowki, toPx22, scope, wysPola, wybrane, szerPola, szerPola52, przes, spec, tenIdx, y, pasek)
    // wEdycjiKafla carries the pressed flag: the first down passes true and later samples pass
    // change.pressed or z, so false means release.
    if (!wEdycjiKafla) {
        // The state is reset before the action runs. Reszta.tasma is set to false after every
        // release, even when no pastille was under the finger.
        karKoniec(pozycja, kar, karMaks, scope, wybrane, przes, spec, toPx22, obramowki, szerPola52, szerPola)
        if (nazwa != null) {
            Mat.bzyk(10L)
            Reszta.wykonaj(nazwa)
        }
        Reszta.tasma = false
    }
}

/** Szerokość pola pastylki: w trybie „1” z TasmaPastylki, inaczej stała. */
internal fun polePx(
    obramowki: Boolean,
    toPx22: Float,
    szerPola52: Float,
    szer: MutableState<Float>,
): Float {
    // Mode "1" derives the field from the measured width via TasmaPastylki. Before the first
    // measurement (width 0), and in other modes, it is the fixed 52 dp.
    return if (obramowki && szer.value > 0f) {
        TasmaPastylki.szerPola(szer.value, toPx22, Reszta.pasek().size, szerPola52)
    } else {
        szerPola52
    }
}

/** Zakres przesunięcia wiersza: wyśrodkowany, gdy się mieści, przewijany, gdy nie. */
private fun zakres(
    toPx22: Float,
    obramowki: Boolean,
    szerPola52: Float,
    szer: MutableState<Float>,
): ClosedFloatingPointRange<Float> {
    // Row width is twice the 22 dp padding plus one field per entry. If it fits, the range is a
    // single point that centers it: width 1000 at density 1 with 5 entries gives a row of 304, so
    // 348..348. If it does not fit, width 300 with 10 entries gives 564 and the range -264..0,
    // which lets the last field reach the right edge.
    val szerWiersza = 2 * toPx22 + Reszta.pasek().size * polePx(obramowki, toPx22, szerPola52, szer)
    return if (szerWiersza <= szer.value) {
        val m = (szer.value - szerWiersza) / 2
        m..m
    } else {
        (szer.value - szerWiersza)..0f
    }
}

/** Ułamkowy indeks pastylki pod palcem w trybie „1”. */
internal fun podPalcemPole(
    toPx22: Float,
    szerPola52: Float,
    szer: MutableState<Float>,
    x: Float,
    licznik: Int,
): Float = TasmaPastylki.podPalcem(x, szer.value, toPx22, licznik, szerPola52)

/**
 * Composes the strip and its measurements, gesture input and frame loop. Input counts only after
 * the first layout, since karRuch ignores samples while szerPola is 0.
 */
@Composable
fun TasmaReszty(modifier: Modifier) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val pasek = Reszta.pasek()
    // Only mode "1" switches to fitted, non-scrolling fields. uder is rebuilt whenever
    // Opcje.tasmaRuch changes, so its state matches the mode.
    val obramowki = Opcje.tasmaRuch == "1"
    val uder = remember(Opcje.tasmaRuch) { JazdaTasmy(Opcje.tasmaRuch) }
    val szerPola52 = with(density) { 52.dp.toPx() }
    val toPx22 = with(density) { 22.dp.toPx() }
    // szerPola, wysPola and przesuniecie are written by onGloballyPositioned and read by all the
    // geometry and by the coordinate conversion in prowadz.
    val szerPola = remember { mutableStateOf(0f) }
    val przesuniecie = remember { mutableStateOf(Offset.Zero) }
    val wysPola = remember { mutableStateOf(0f) }
    val przes = remember { Animatable(0f) }
    val ustawiono = remember { mutableStateOf(false) }
    // Runs during composition. The flag is set before the launch so later recompositions do not
    // snap again. The target uses the same centering formula as karPokaz, clamped into zakres.
    if (!ustawiono.value && szerPola.value > 0f) {
        // Po pierwszym pomiarze wiersz startuje z myszą na środku.
        val s = pasek.indexOf("mysz").coerceAtLeast(0)
        ustawiono.value = true
        scope.launch {
            przes.snapTo(
                (szerPola.value / 2 - toPx22 - (s + 0.5f) * polePx(obramowki, toPx22, szerPola52, szerPola))
                    .coerceIn(zakres(toPx22, obramowki, szerPola52, szerPola)),
            )
        }
    }
    val pozycja = remember { mutableFloatStateOf(Float.NaN) }
    val wybrane = remember { mutableStateOf<String?>(null) }
    // With reduced motion the entrance starts at 1 and the tween lasts 0 ms, so the row appears at
    // once.
    val wejscieSie = remember { Animatable(if (Opcje.mniejRuchu) 1f else 0f) }
    LaunchedEffect(Unit) {
        wejscieSie.animateTo(1f, tween(if (Opcje.mniejRuchu) 0 else 180))
    }
    val mater = Mat.teraz(Kawa.padTlo)
    val tworzySpec: SpringSpec<Float> = spring(KAR_TLUMIENIE, KAR_SZTYWNOSC)
    // [ostatnie x, x, y] palca; NaN = brak gestu.
    val kar = remember { floatArrayOf(Float.NaN, 0f, 0f) }
    // [x na starcie, największe odchylenie od startu].
    val karMaks = remember { floatArrayOf(Float.NaN, 0f) }
    // Pastylka wybrana na starcie gestu.
    val karWyb = remember { IntArray(1) { -1 } }
    // Time of first composition, passed as longClickStart, so the 160 ms cancel window counts from
    // when the strip appeared, not from a touch.
    val longValue = remember { SystemClock.uptimeMillis() }
    LaunchedEffect(obramowki, uder) {
        // Przy krawędziach paska wiersz dryfuje sam, także gdy palec stoi.
        var prev = 0L
        while (true) {
            withFrameNanos {
                // The first frame reports dtMs 0, and frames more than 100 ms apart are skipped,
                // so a stall never produces one large drift step.
                val dtMs = if (prev == 0L) 0f else (it - prev) / 1_000_000f
                prev = it
                // Drift runs outside mode "1" only while a gesture is active and the finger is
                // inside the vertical band.
                if (!obramowki && !kar[0].isNaN() && !pozycja.floatValue.isNaN() &&
                    szerPola.value > 0f && dtMs in 0f..100f
                ) {
                    val pasek2 = Reszta.pasek()
                    // Returning leaves only this frame's lambda; the loop still waits for the next
                    // frame.
                    if (pasek2.isEmpty()) return@withFrameNanos
                    // Despite its name, dy holds kar[1], the finger's x, which is compared with
                    // the 40 dp edge zones: at width 400 and density 1, x below 40 drifts left and
                    // x above 360 drifts right.
                    val dy = kar[1]
                    val toPx40 = with(density) { KAR_BRZEG.toPx() }
                    val kierunek = when {
                        dy < toPx40 -> -1f
                        dy > szerPola.value - toPx40 -> 1f
                        else -> 0f
                    }
                    if (kierunek == 0f) {
                        // In the middle zone the selection is refreshed only when uder.postoj
                        // returns true. It uses uder.pole as the index and the last y for the band
                        // check.
                        if (uder.postoj(SystemClock.uptimeMillis())) {
                            karPokaz(density, pozycja, obramowki, toPx22, scope, wysPola, wybrane, szerPola, szerPola52, przes, tworzySpec, uder.pole, kar[2], pasek2)
                        }
                    } else {
                        // Direction times elapsed time over 170 ms: a 16 ms frame at the right
                        // edge passes about 0.094.
                        val idxD = uder.dryf(kierunek * dtMs / KAR_DRYF_MS, pasek2.size - 1)
                        karPokaz(density, pozycja, obramowki, toPx22, scope, wysPola, wybrane, szerPola, szerPola52, przes, tworzySpec, idxD, kar[2], pasek2)
                    }
                }
            }
        }
    }

    DisposableEffect(obramowki, uder) {
        // Registered again for each mode and cleared in onDispose, so Reszta.prowadz is set only
        // while the strip is composed. Its samples carry their own time t and always take the
        // swieze path.
        Reszta.prowadz = { p: Offset, z: Boolean, t: Long ->
            // Współrzędne przychodzą względem korzenia; przeliczamy je na pasek.
            karRuch(kar, uder, obramowki, karMaks, karWyb, density, longValue, szerPola, toPx22, szerPola52, pozycja, scope, wybrane, przes, tworzySpec, wysPola, p.x - przesuniecie.value.x, p.y - przesuniecie.value.y, z, true, t)
        }
        // Clearing pozycja and wybrane hides the magnification and the preview if the strip leaves
        // mid-gesture.
        onDispose { pozycja.floatValue = Float.NaN; wybrane.value = null; Reszta.prowadz = null }
    }
    Box(
        modifier
            .height(52.dp)
            .onGloballyPositioned {
                szerPola.value = it.size.width.toFloat()
                wysPola.value = it.size.height.toFloat()
                // positionInRoot lets prowadz turn root coordinates into strip-local ones by
                // subtraction.
                przesuniecie.value = it.positionInRoot()
            }
            .graphicsLayer {
                // Wejście wiersza: rozciągnięcie 0.4→1.0 i alfa 0→1.
                val r = wejscieSie.value
                // At r 0.5 the row is drawn 70% wide and half transparent.
                scaleX = 0.4f + r * 0.6f; alpha = r
            }
            .pointerInput(obramowki, uder) {
                awaitEachGesture {
                    // requireUnconsumed = false starts a gesture even if the down was already
                    // consumed. The first call passes true as the pressed flag.
                    val dotyk = awaitFirstDown(requireUnconsumed = false)
                    karRuch(kar, uder, obramowki, karMaks, karWyb, density, longValue, szerPola, toPx22, szerPola52, pozycja, scope, wybrane, przes, tworzySpec, wysPola, dotyk.position.x, dotyk.position.y, true)
                    do {
                        // Only the pointer that went down is followed; an event without it ends
                        // the loop.
                        val zmiana = awaitPointerEvent().changes.firstOrNull { it.id == dotyk.id } ?: break
                        karRuch(kar, uder, obramowki, karMaks, karWyb, density, longValue, szerPola, toPx22, szerPola52, pozycja, scope, wybrane, przes, tworzySpec, wysPola, zmiana.position.x, zmiana.position.y, zmiana.pressed)
                        // Each change is consumed so other handlers do not act on the same drag.
                        zmiana.consume()
                    } while (zmiana.pressed)
                }
            },
    ) {
        // Tło paska: obudowa materiału albo półprzezroczysta karta.
        Box(
            Modifier
                .matchParentSize()
                .then(
                    if (mater != null) Modifier.obudowa(mater, Wyglad.R_PELNY)
                    else Modifier.background(Kawa.karta.copy(alpha = 0.94f), Wyglad.R_PELNY),
                ),
        )
        // Rozmiar pastylki z tego samego pola co trafianie palcem.
        val poleIkony = polePx(obramowki, toPx22, szerPola52, szerPola)
        // The pastille size comes from polePx, the same value used for hit testing and centering,
        // so the drawing lines up with the index math.
        val polikon = with(density) { poleIkony.toDp() }
        // Wąskie pola w trybie „1” rysują pastylki jako koła.
        val kolo = obramowki && polikon < 44.dp
        // Narrow mode "1" fields draw circles 6 dp wider than the field, capped at 44: a 30 dp
        // field gives a 36 dp circle.
        val srednica = if (kolo) minOf(44.dp, 6.dp + polikon) else 0.dp
        val ksztalt = if (kolo) CircleShape else Wyglad.R_PELNY
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                // Miejsce nad paskiem na powiększone pastylki i podgląd trybu.
                .wrapContentHeight(Alignment.Bottom, unbounded = true)
                .height(52.dp + KAR_PODPIS_WYS)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    // Mode "1" never scrolls, so the edge fade is skipped.
                    if (obramowki) return@drawWithContent
                    // Miękkie wygaszanie lewej i prawej krawędzi wiersza.
                    val pad = 28.dp.toPx()
                    // Fade width as a fraction of the box, capped at 30%: 28 dp over 400 px at
                    // density 1 gives 0.07. Offscreen compositing makes the DstIn rectangle scale
                    // the alpha of this layer alone, so the row's ends drop to 15% opacity, not
                    // what lies behind.
                    val u = (pad / size.width).coerceIn(0f, 0.30f)
                    drawRect(
                        Brush.horizontalGradient(
                            0f to Color.Black.copy(alpha = 0.15f),
                            u to Color.Black,
                            (1f - u) to Color.Black,
                            1f to Color.Black.copy(alpha = 0.15f),
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                },
        ) {
            // The row sits at the bottom and may be wider than the box (unbounded
            // wrapContentWidth). It is shifted by przes, which is read inside the offset lambda,
            // so animating przes moves it during layout without recomposing.
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .height(52.dp)
                    .wrapContentWidth(Alignment.Start, true)
                    .offset { IntOffset(przes.value.roundToInt(), 0) }
                    .padding(horizontal = 22.dp, vertical = 4.dp),
            ) {
                pasek.forEachIndexed { i, akcjaN ->
                    val wlaczony = Reszta.wlaczony(akcjaN)
                    val isWybrany = akcjaN == wybrane.value
                    // The selected pastille gets a higher z index, so its magnified shape draws
                    // over its neighbours.
                    Box(
                        Modifier
                            .size(polikon, 44.dp)
                            .zIndex(if (isWybrany) 2f else 0f)
                            // Pastylki blisko palca rosną i unoszą się.
                            .graphicsLayer {
                                // Closeness r falls linearly with distance from the fractional
                                // finger index. With pozycja 2.3, pastille 3 and range 1.6, r = 1
                                // - 0.7/1.6 ≈ 0.56, giving scale 1.28 and a 7.9 dp lift. NaN or
                                // reduced motion leaves every pastille at rest.
                                val mag = pozycja.floatValue
                                val r = if (!mag.isNaN() && !Opcje.mniejRuchu) {
                                    (1f - abs(i - mag) / (if (kolo) KAR1_ZASIEG else KAR_ZASIEG)).coerceAtLeast(0f)
                                } else 0f
                                val p = if (kolo) KAR1_POWIEKSZENIE else KAR_POWIEKSZENIE
                                scaleX = 1f + r * p; scaleY = 1f + r * p
                                translationY = -KAR_UNIESIENIE.toPx() * r
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            (if (kolo) Modifier.requiredSize(srednica) else Modifier.matchParentSize()).then(
                                when {
                                    // The first matching case wins: an enabled action is filled
                                    // (material capsule or accent) even when selected. The outline
                                    // appears only on a selected, disabled one, and the rest get
                                    // no background.
                                    wlaczony && mater != null -> Modifier.kapsula(mater, ksztalt)
                                    wlaczony -> Modifier.background(Kawa.akcent, ksztalt)
                                    isWybrany -> Modifier.background(Kawa.karta, ksztalt)
                                        .border(2.dp, Kawa.akcent, ksztalt)
                                    else -> Modifier
                                },
                            ),
                        )
                        // Icon colour follows the same precedence, so it matches the background
                        // picked above.
                        val kolor = if (wlaczony) {
                            if (mater != null) mater.aktywna else Kawa.naAkcencie
                        } else if (isWybrany || mater == null) Kawa.tekst else mater.ikona
                        if (kolo) {
                            Ik(Reszta.ikona(akcjaN), kolor, rozmiar = KAR1_IKONA)
                        } else {
                            Ik(Reszta.ikona(akcjaN), kolor)
                        }
                    }
                }
            }
            val wybraneTeraz = wybrane.value
            if (wybraneTeraz != null) {
                // Podgląd wybranego trybu nad jego pastylką, nie wychodzi poza pasek.
                val idx = pasek.indexOf(wybraneTeraz)
                val podpisPx = with(density) { KAR_PODPIS_SZER.toPx() }
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .offset {
                            // The preview's left edge centers it on the selected pastille, using
                            // the row's own offset formula, then clamps it to the strip. With
                            // width 400, density 1 and a center of 380, 380 - 122 = 258 is clamped
                            // to 156. If the strip is narrower than 244 dp, the card is centered
                            // and overhangs both sides.
                            val srodek = przes.value + toPx22 + (idx + 0.5f) * poleIkony
                            IntOffset(
                                (
                                    if (szerPola.value > podpisPx) {
                                        (srodek - podpisPx / 2).coerceIn(0f, szerPola.value - podpisPx)
                                    } else {
                                        (szerPola.value - podpisPx) / 2
                                    }
                                    ).roundToInt(),
                                0,
                            )
                        }
                        .size(KAR_PODPIS_SZER, KAR_KARTA_WYS),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // Keyed on the selected name, so sliding to another pastille swaps the card.
                    // With reduced motion the swap is instant; otherwise the new card fades in
                    // over 110 ms and grows from 80% out of its bottom center while the old one
                    // fades out over 70 ms.
                    AnimatedContent(
                        wybraneTeraz,
                        transitionSpec = {
                            if (Opcje.mniejRuchu) {
                                EnterTransition.None togetherWith ExitTransition.None
                            } else {
                                (fadeIn(tween(110)) + scaleIn(tween(160), 0.8f, TransformOrigin(0.5f, 1f))) togetherWith
                                    fadeOut(tween(70))
                            }
                        },
                        contentAlignment = Alignment.BottomCenter,
                        label = "podgladTrybu",
                    ) { PodgladTrybu(it) }
                }
            }
        }
    }
}

/** Ikona trybu na akcentowym przycisku, animowana zależnie od trybu. */
@Composable
private fun ObrazekTrybu(akcja: String) {
    // Wspólna faza 0..1 dla wszystkich animacji ikony.
    val ruch = !Opcje.mniejRuchu
    // A single phase runs from 0 to 1 every 1600 ms at linear speed. With reduced motion it stays
    // at 0 and no infinite transition is created.
    val faza = if (ruch) {
        val coly by rememberInfiniteTransition(label = "obrazekTrybu").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing)),
            label = "obrazekT",
        )
        coly
    } else 0f
    val obrotIkonki = akcja == "mow"
    val kolorWIkonce = Kawa.naAkcencie
    Box(
        Modifier
            .size(56.dp)
            .kosteczka(Kawa.akcent, Wzor.przycisk(56.dp), false)
            // Mowa: dwa rozchodzące się pierścienie.
            .then(
                if (obrotIkonki && ruch) {
                    Modifier.drawWithContent {
                        drawContent()
                        for (k in 0 until 2) {
                            // Two rings half a cycle apart grow from 12 to 28 dp while fading from
                            // 0.55 to 0. At faza 0.7 one has p 0.7 (radius 23.2 dp, alpha 0.165)
                            // and the other p 0.2 (15.2 dp, alpha 0.44).
                            val p = (faza + k * 0.5f) % 1f
                            drawCircle(
                                color = kolorWIkonce.copy(alpha = (1f - p) * 0.55f),
                                radius = 12.dp.toPx() + 16.dp.toPx() * p,
                                style = Stroke(width = 2.dp.toPx()),
                            )
                        }
                    }
                } else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Angle for the periodic motions: one full turn per phase cycle, so "mysz" traces one 6 by
        // 4 dp ellipse every 1600 ms.
        val t = 2f * faza * PI.toFloat()
        Ik(
            Reszta.ikona(akcja),
            kolorWIkonce,
            Modifier.graphicsLayer {
                if (!ruch) return@graphicsLayer
                // "pisz" uses b = (faza*3)%1, so it presses three times per cycle. Each press
                // shrinks it to 84% for the first 18% of a third, about 96 ms.
                when (akcja) {
                    // Mysz krąży po elipsie.
                    "mysz" -> { translationX = 6.dp.toPx() * cos(t); translationY = 4.dp.toPx() * sin(t) }
                    // Pisanie: krótkie przyciśnięcia.
                    "pisz" -> { val b = (faza * 3f) % 1f; val g = if (b < 0.18f) 0.84f else 1f; scaleX = g; scaleY = g }
                    // Mowa ma pierścienie, sama ikona stoi.
                    "mow" -> {}
                    // Pozostałe tryby łagodnie się unoszą.
                    else -> translationY = -3.dp.toPx() * sin(t)
                }
            },
            28.dp,
        )
    }
}

/**
 * Lays the mode icon and its label side by side on a card 8 dp shorter than the 80 dp host box.
 * The label width is capped at 244 - 100 = 144 dp, and 144 + 56 icon + 12 spacing + 28 padding =
 * 240 fits the 244 dp preview.
 */
@Composable
internal fun PodgladTrybu(akcja: String) {
    val karta = Wzor.karta
    Row(
        Modifier
            .height(KAR_KARTA_WYS - 8.dp)
            .shadow(12.dp, karta)
            .kosteczka(Kawa.karta, karta)
            .padding(start = 10.dp, end = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ObrazekTrybu(akcja)
        NapisBezCiecia(
            Reszta.napis(akcja),
            Kawa.tekst,
            19f,
            12f,
            FontWeight.Bold,
            Modifier.widthIn(max = KAR_PODPIS_SZER - 100.dp),
        )
    }
}
