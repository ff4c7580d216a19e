/*
 * Draws the pad's toolbar island: a row of three buttons whose shape, background and colours come
 * from the skos, monolit and style arguments plus global settings. While Sterowanie.pisanie is
 * set, the second and third slots switch to undo and redo. Each button fires its action only when
 * the finger lifts without a cancel, and it toggles and persists options in Opcje or sends key
 * combinations. The padlock and pencil icons animate from a LaunchedEffect keyed on the state they
 * show. Remembered flags let the first composition and reduced-motion mode skip the movement while
 * still tracking that state.
 */
package pl.fendavia.natywna

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.PI
import kotlin.math.sin

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Poziomy zapas skośnego prawego boku wyspy (na całej jej wysokości 48 dp). */
val SKOS: Dp = 16.dp

/**
 * Kształt wyspy ze skośnym prawym bokiem: góra sięga do prawej krawędzi, dół kończy się [skos]
 * wcześniej. Lewe rogi zaokrąglone promieniem [r]; przy [kwadrat] ścięte (najwyżej 6 dp).
 */
internal fun skosPrawy(r: Dp, skos: Dp, kwadrat: Boolean): Shape = object : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        // The radius never passes half the height, and the slant never half the width.
        val rp = with(density) { (if (kwadrat) minOf(r, 6.dp) else r).toPx() }.coerceAtMost(h / 2f)
        val sp = with(density) { skos.toPx() }.coerceAtMost(w / 2f)
        val p = Path().apply {
            moveTo(rp, 0f)
            lineTo(w, 0f)
            lineTo(w - sp, h)
            lineTo(rp, h)
            if (kwadrat) lineTo(0f, h - rp) else arcTo(Rect(0f, h - 2f * rp, 2f * rp, h), 90f, 90f, false)
            lineTo(0f, rp)
            if (kwadrat) lineTo(rp, 0f) else arcTo(Rect(0f, 0f, 2f * rp, 2f * rp), 180f, 90f, false)
            close()
        }
        return Outline.Generic(p)
    }
}

/** Pasek narzędzi pada: edycja układu, kłódka albo cofnij, pad na górze albo ponów. */
@Composable
internal fun NarzedziaPada(
    bezTla: Boolean = false,
    styl: String = "p",
    skos: Boolean = false,
    modifier: Modifier = Modifier,
    // Jedna ciągła wyspa bez osobnego kształtu.
    monolit: Boolean = false,
) {
    // The square-island setting also swaps the button backgrounds from Wzor.kapsula to
    // Opcje.pastylkaR further down.
    val kwadrat = Opcje.wyspaKsztalt == "kwadrat"
    val skosOba = skos && monolit   // skos i monolit naraz: jeden trapez
    // Branches are checked in order, so when skos and monolit are both set the trapezoid wins over
    // the plain rectangle; the softer Wzor pattern gets a 24.dp corner instead of 16.dp.
    val wyspaShape: Shape = when {
        skosOba -> skosPrawy(if (Wzor.miekkie) 24.dp else 16.dp, SKOS, kwadrat)
        monolit -> RectangleShape
        skos -> skosPrawy(24.dp, SKOS, kwadrat)
        kwadrat -> Opcje.wyspaR
        else -> Wzor.wyspa
    }
    // skos zawsze rysuje się stylem "k"
    val eStyl: String = if (skos) "k" else styl
    // A positive pastylkaSila gives the island a pill background, but never for a monolit island.
    val szalPast = Kawa.pastylkaSila > 0f && !monolit
    // szalK means content is drawn in the on-pill colour with a translucent active background
    // instead of a solid accent.
    val szalK = eStyl == "k" || szalPast
    // kolor treści na pastylce albo na akcencie
    val naPastylce = if (szalPast) Kawa.naPastylce else Kawa.naAkcencie

    // Example: skos=false, monolit=false, pastylkaSila=0, style "p", bezTla=true gives null, so
    // the island falls through to the plain branches; any case not excluded here takes whatever
    // wyspowy returns.
    val wyspa: Mater? = if (skosOba || !monolit && (szalPast || eStyl == "p" && bezTla)) null else Mat.wyspowy()
    // Order matters: the shadowed card for style "d" is only reached when there is no wyspa and no
    // pill, and a skewed style always lands on "k" before bezTla is checked.
    val wyspaMod = when {
        skosOba -> Modifier.kosteczka(Kawa.akcent, wyspaShape, false)
        monolit -> Modifier
        wyspa != null -> Modifier.obudowa(wyspa, wyspaShape)
        szalPast -> Modifier.background(Kawa.pastylka, wyspaShape)
        eStyl == "d" -> Modifier
            .shadow(4.dp, wyspaShape)
            .background(Kawa.karta, wyspaShape)
            .border((0.5f).dp, Kawa.linia, wyspaShape)
        eStyl == "k" -> Modifier.background(Kawa.akcent, wyspaShape)
        bezTla -> Modifier
        else -> Modifier
            .background(Kawa.karta.copy(alpha = 0.96f), wyspaShape)
            .border(1.dp, Kawa.linia, wyspaShape)
    }
    // wyspaMod comes before clip so a shadow from style "d" is drawn outside the clipped area, and
    // padding follows clip so the buttons sit inside the shape.
    Row(
        modifier = modifier
            .then(wyspaMod)
            .clip(wyspaShape)
            .padding(
                start = 4.dp,
                top = 4.dp,
                // ukos z prawej zjada część miejsca
                end = if (skos && (!monolit || skosOba)) 4.dp + SKOS / 2 else 4.dp,
                bottom = 4.dp,
            )
            // wyspa przejmuje dotyk, żeby nie trafiał w to, co pod nią
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (skos || monolit) Arrangement.SpaceEvenly else Arrangement.Start,
    ) {
        // hist decides whether the second and third slots are lock and pad position, or undo and
        // redo.
        val hist = Sterowanie.pisanie
        listOf(
            Triple(
                "pencil",
                Sterowanie.edycja,
                {
                    // While the padlock is on, the pencil only shows a message and edit mode
                    // cannot be toggled.
                    if (Opcje.klodka) Sterowanie.pokaz(tr("Układ zablokowany kłódką",
                        "Layout locked by the padlock"))
                    else {
                        Sterowanie.edycja = !Sterowanie.edycja
                        Sterowanie.pokaz(if (Sterowanie.edycja) tr("Stuknij albo przeciągnij",
                            "Tap or drag") else tr("Koniec zmieniania", "Done editing"))
                    }
                },
            ),
            when {
                // Undo and redo are never shown as active; both reset AutoKor, send the key pair
                // through Sterowanie.keys and then call Pole.odNowa.
                hist -> Triple("undo-2", false) { AutoKor.reset(); Sterowanie.keys(listOf("ctrl", "z")); Pole.odNowa() }
                else -> {
                    val zam = Opcje.klodka
                    Triple(if (zam) "lock" else "lock-open", zam) {
                        Opcje.klodka = !Opcje.klodka
                        // The new value is persisted under the "klodka" key, so the lock state is
                        // kept across sessions.
                        Opcje.zapisz("klodka", Opcje.klodka)
                        if (Opcje.klodka) Sterowanie.edycja = false  // kłódka kończy edycję
                        Sterowanie.pokaz(if (Opcje.klodka) tr("Przyciski zablokowane",
                            "Buttons locked") else tr("Przyciski odblokowane", "Buttons unlocked"))
                    }
                }
            },
            if (hist) Triple("redo-2", false) { AutoKor.reset(); Sterowanie.keys(listOf("ctrl", "y")); Pole.odNowa() }
            else Triple("arrow-up-down", false) {
                Opcje.padNaGorze = !Opcje.padNaGorze
                // Persisted under "padNaGorze" right after the toggle.
                Opcje.zapisz("padNaGorze", Opcje.padNaGorze)
            },
        ).filterNotNull().forEachIndexed { idx, (id, on, akcja) ->
            if (idx > 0 && eStyl == "d") {
                // pionowy separator między przyciskami
                Box(
                    Modifier
                        .size(1.dp, 22.dp)
                        .background(when {
                            // Keeps the separator relative to the icon colour, e.g. an icon alpha
                            // of 0.8 gives 0.32.
                            wyspa != null -> wyspa.ikona.copy(alpha = wyspa.ikona.alpha * 0.4f)
                            szalPast -> naPastylce.copy(alpha = 0.4f)
                            else -> Kawa.liniaMocna
                        }),
                )
            }
            Box(
                Modifier
                    .size(46.dp, 40.dp)
                    .then(
                        if (wyspa != null) {
                            // Only an active button gets the capsule; inactive ones stay bare on
                            // the island.
                            if (on) Modifier.kapsula(wyspa, if (kwadrat) Opcje.pastylkaR else Wzor.kapsula) else Modifier
                        } else {
                            Modifier.background(
                                color = when {
                                    // Inactive buttons are transparent, and active ones use either
                                    // 25% of the on-pill colour or the solid accent.
                                    !on -> Color.Transparent
                                    szalK -> naPastylce.copy(alpha = 0.25f)
                                    else -> Kawa.akcent
                                },
                                shape = if (kwadrat) Opcje.pastylkaR else Wzor.kapsula,
                            )
                        },
                    )
                .pointerInput(id, on) {
                    // Keying on id and on restarts this detector when the slot switches to another
                    // button, so the captured action matches the icon shown.
                    awaitPointerEventScope {
                        while (true) {
                            awaitFirstDown()
                            // waitForUpOrCancellation returns null when the gesture is cancelled,
                            // so sliding off or a consumed event never triggers the action.
                            if (waitForUpOrCancellation() != null) akcja()
                        }
                    }
                },
                contentAlignment = Alignment.Center,
            ) {
                // The same priority as the background: wyspa colours first, then on-pill colour,
                // then the accent text colour for an active button.
                val tint = when {
                    wyspa != null -> if (on) wyspa.aktywna else wyspa.ikona
                    szalK -> naPastylce
                    on -> Kawa.naAkcencie
                    else -> Kawa.tekst
                }
                val isLock = id == "lock" || id == "lock-open"
                val isPencil = id == "pencil"
                // stan animacji ikony
                val dyAnim = remember { Animatable(0f) }
                val skalaAnim = remember { Animatable(1f) }
                val katAnim = remember { Animatable(0f) }
                val progAnim = remember { Animatable(0f) }
                // kłódka reaguje na swój stan, ołówek na edycję i pisanie
                val efektKlucz: Any? = when {
                    isLock -> Opcje.klodka
                    isPencil -> Pair(Sterowanie.edycja, hist)
                    else -> null
                }
                // Plain arrays act as mutable holders that survive recomposition without
                // triggering it.
                val firstRun = remember { booleanArrayOf(true) }
                // Seeded with the state at first composition, so the first comparison sees no
                // change.
                val previousRef = remember { booleanArrayOf(Sterowanie.edycja, hist) }
                // pierwsza kompozycja nie animuje; mniej ruchu pomija animację, ale stan i tak się zapisuje
                LaunchedEffect(efektKlucz) {
                    // True only when edit mode turns on; turning it off does not wiggle the pencil
                    // unless hist changed too.
                    val zmianaStanPodaj = Sterowanie.edycja && !previousRef[0]
                    val zmianaPomodu = hist != previousRef[1]
                    // Updated before the early returns, so skipped runs still record the current
                    // state.
                    previousRef[0] = Sterowanie.edycja
                    previousRef[1] = hist

                    if (firstRun[0]) {
                        firstRun[0] = false
                        return@LaunchedEffect
                    }

                    if (Opcje.mniejRuchu) return@LaunchedEffect

                    // Translation values are in dp and negative is upward: closing dips to -4 at
                    // 110 ms, opening rises to -6 at 140 ms, and both settle at 0 at 420 ms.
                    if (isLock && !zmianaPomodu) {
                        // podskok kłódki
                        val falaSpec = keyframes<Float> {
                            durationMillis = 420
                            if (Opcje.klodka) {
                                -4f at 110; 1.5f at 260
                            } else {
                                -6f at 140; 1f at 300
                            }
                            0f at 420
                        }
                        // Launched separately so the bounce runs alongside the scale pulse, which
                        // the effect itself awaits.
                        launch {
                            dyAnim.animateTo(0f, falaSpec)
                        }
                        // przy zamknięciu kłódka na chwilę się kurczy
                        if (Opcje.klodka) {
                            // Resets a pulse that was cut off when a new state cancelled the
                            // previous effect.
                            skalaAnim.snapTo(1f)
                            skalaAnim.animateTo(1f, keyframes {
                                durationMillis = 420
                                1f at 110
                                // The lock shrinks to 88% at 260 ms and returns to full size at
                                // 420 ms.
                                0.88f at 260
                                1f at 420
                            })
                        }
                    } else if (isPencil && (zmianaStanPodaj || zmianaPomodu)) {
                        // ołówek się kiwa, a pod nim przebiega falka
                        launch {
                            // The tilt runs concurrently with the wave progress below: -12° at 100
                            // ms and 8° at 220 ms, then back to 0.
                            katAnim.animateTo(0f, keyframes {
                                durationMillis = 420
                                -12f at 100
                                8f at 220
                                0f at 420
                            })
                        }
                        // Progress goes 0 to 1 in 450 ms to draw the wave, holds for 250 ms, goes
                        // 1 to 2 in 300 ms to fade, and then snaps to 0 to hide, about one second
                        // in all.
                        progAnim.snapTo(0f)
                        progAnim.animateTo(1f, tween(450))
                        delay(250L)
                        progAnim.animateTo(2f, tween(300))
                        progAnim.snapTo(0f)
                    }
                }

                val ikonaMod = Modifier.graphicsLayer {
                    // Multiplying by density turns the dp keyframes into pixels.
                    translationY = dyAnim.value * density
                    scaleX = skalaAnim.value
                    scaleY = skalaAnim.value
                    rotationZ = katAnim.value
                }

                // falka rysowana pod ikoną: do 1 rośnie, od 1 do 2 zanika
                Box(
                    Modifier.matchParentSize()
                        .drawWithContent {
                            drawContent()
                            val progValue = progAnim.value
                            if (progValue > 0f) {
                                val startX = 6.dp.toPx()
                                val endX = size.width - 6.dp.toPx()
                                val baseY = size.height - 6.dp.toPx()
                                val amp = 2.dp.toPx()
                                // Coordinates are in pixels: the wave spans the box minus 6.dp on
                                // each side, 6.dp above the bottom, with a 2.dp amplitude.
                                val steps = 24
                                val progClamped = progValue.coerceAtMost(1f)
                                // With progress 0.5, lastI = 12, so points 0..12 draw the left
                                // half; at 0 only moveTo runs and nothing shows.
                                val lastI = (steps * progClamped).toInt()
                                val path = Path().apply {
                                    for (i in 0..lastI) {
                                        val p = i / steps.toFloat()
                                        val ux = startX + (endX - startX) * p
                                        // p*4π gives two full sine periods across the width.
                                        val uy = baseY + sin(p * 4f * PI.toFloat()) * amp
                                        if (i == 0) moveTo(ux, uy) else lineTo(ux, uy)
                                    }
                                }
                                // Above 1 the alpha falls linearly, e.g. progress 1.5 gives 0.5.
                                val alpha = if (progValue <= 1f) 1f else 2f - progValue
                                // Matches the icon tint: on-pill colour on a pill or "k" island
                                // without wyspa, otherwise the accent.
                                val col = if (szalK && wyspa == null) naPastylce else Kawa.akcent
                                drawPath(
                                    path,
                                    col.copy(alpha = alpha),
                                    style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round),
                                )
                            }
                        },
                )

                if (id == "A") {
                    Text(
                        "A",
                        color = tint,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    // Crossfade is keyed on id, so only the lock ↔ lock-open swap fades; reduced
                    // motion sets the duration to 0.
                    if (isLock) {
                        // przejście między zamkniętą a otwartą kłódką
                        Crossfade(
                            id,
                            modifier = ikonaMod,
                            animationSpec = tween(
                                if (Opcje.mniejRuchu) 0 else 200,
                            ),
                            label = "klodka",
                        ) { stan ->
                            Ik(stan, tint)
                        }
                    } else {
                        // Other icons get the tilt and bounce layer directly.
                        Ik(id, tint, ikonaMod)
                    }
                }
            }
        }
    }
}
