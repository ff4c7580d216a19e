/*
 * Plays the launch overlay: a coroutine in NakladkaStartu paces time frame by frame and pushes it
 * into Start, while every layer below only reads Start values inside graphicsLayer, Canvas or
 * drawBehind blocks. First comes a card phase, in which the launch icon flips around its vertical
 * axis and travels to the logo spot. Then comes a band phase, in which a glowing line runs along a
 * slanted cut and the two background halves slide apart. Geometry comes from Start.znak and
 * Start.skos when they were measured, otherwise from the screen size.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Animacja startowa: ukośne pasy z żarzącą się linią rozsuwają połówki tła, a ikona
// ze startu obraca się jak karta i przechodzi w logo, które potem zmienia barwy.

fun Modifier.wejscieStartu(zGory: Boolean): Modifier = graphicsLayer {
    // Start.wejscie is read inside the layer block, so a change only updates this layer's
    // properties. Once it reaches 1 the block sets nothing and the layer keeps its defaults.
    // Example: p = 0.5 on density 3 gives an 18 px offset and alpha 0.5.
    val p = Start.wejscie
    if (p < 1f) {
        // delikatny wjazd z góry albo z dołu
        translationY = (if (zGory) -12f else 12f) * density * (1f - p)
        alpha = p
    }
}

// Wjazd treści: delikatne powiększenie + pojawianie się.
fun Modifier.wejscieUi(): Modifier = graphicsLayer {
    // The scale and alpha are applied only while the scale is below 1. After that the content is
    // left untouched, even if alfaUi would return something else.
    val s = Start.skalaUi()
    if (s < 1f) {
        scaleX = s
        scaleY = s
        alpha = Start.alfaUi()
    }
}

/**
 * The overlay draws nothing once Start.trwa is false. Its effect is keyed on Unit, so the timeline
 * runs once per entry into composition and ends by calling Start.koniec.
 */
@Composable
fun NakladkaStartu() {
    if (!Start.trwa) return

    LaunchedEffect(Unit) {
        // czekaj, aż zniknie systemowy ekran startowy (najdłużej 300 ms)
        val start = withFrameNanos { it }
        // Each loop pass suspends until the next frame, so this is a bounded wait measured in
        // frame time, not a busy spin.
        while (!Start.systemowyZniknal && withFrameNanos { it } - start < 300_000_000L) Unit
        // czekaj na dwie kolejne płynne klatki (najdłużej 700 ms)
        var last = withFrameNanos { it } // czas klatki
        val startPt = last
        var stabilne = 0
        // A gap under 40 ms counts as a smooth frame, and any slower frame resets the counter. The
        // loop continues the clock in last, so the card phase's first delta is measured from a
        // real frame.
        while (stabilne < 2 && last - startPt < 700_000_000L) {
            val n = withFrameNanos { it }
            val dnr = n - last
            stabilne = if (dnr < 40_000_000L) stabilne + 1 else 0
            last = n
        }
        // faza karty, czas zwolniony Start.zwolnienie×
        var tA = 0f
        while (tA < Start.KARTA) {
            val n = withFrameNanos { it }
            // The delta is capped at 34 ms so a stalled frame cannot jump the animation forward.
            // Dividing by Start.zwolnienie stretches the phase in wall-clock time.
            val dt = minOf((n - last) / 1_000_000f, 34f)
            tA += dt / Start.zwolnienie
            // The value is clamped so the final card frame is exactly 900, the end of the movement
            // window used by the card layers.
            Start.kartaKlatka(minOf(tA, Start.KARTA))
            last = n
        }
        // The band clock is reset before the second loop, so the line and the halves start from
        // zero while the card layers stay at their end state.
        Start.klatka(0f)
        // faza pasów i rozsuwania
        var t2 = 0f
        var tyk = false
        while (t2 < 720f) {
            val n = withFrameNanos { it }
            val dt = minOf((n - last) / 1_000_000f, 34f)
            t2 += dt / (Start.zwolnienie * 1.25f)
            // The flag makes Sterowanie.tyk fire exactly once, at the same 80 that the line
            // drawing below checks against Start.czas. This phase runs 1.25 times slower than the
            // card phase.
            if (!tyk && t2 >= 80f) { Sterowanie.tyk(); tyk = true }
            Start.klatka(t2)
            last = n
        }
        Start.koniec()
    }

    val akcent = Kawa.akcent
    val tlo = Kawa.tlo

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val szer = constraints.maxWidth.toFloat()
        val wys = constraints.maxHeight.toFloat()
        val density = LocalDensity.current

        // miejsce znaku przeliczone względem środka ekranu, gdy zmierzono je w innej skali
        val znak = Start.znak?.let { z ->
            val sKal = Start.znakSkala
            // A scale below 1 means the mark was measured on a shrunken screen, so its edges are
            // pushed outward from the centre. Example: width 1000, left 400, scale 0.8 gives 500 +
            // (400 − 500) / 0.8 = 375.
            if (sKal >= 1f) z
            else Rect(
                szer / 2f + (z.left - szer / 2f) / sKal,
                wys / 2f + (z.top - wys / 2f) / sKal,
                szer / 2f + (z.right - szer / 2f) / sKal,
                wys / 2f + (z.bottom - wys / 2f) / sKal
            )
        }
        val maZnak = znak != null && znak.width > 0f
        val znakW = (if (maZnak) znak!!.width else 0.62f * szer)
        // a is the logo width, limited so that its height also fits the mark at the 640×662
        // aspect. Example: a 320×331 mark gives min(320, 331 · 640 / 662) = 320, so ww = 331.
        // Without a mark, the fallback is 62 % of the width or 42 % of the height.
        val a = min(
                                znakW,
                                (if (maZnak) znak!!.height * 640f / 662f else 0.42f * wys)) // bazowy bok logo
        val ww = 662f * a / 640f // wysokość logo (proporcje 640×662)
        val cxHero = znak?.center?.x ?: (szer / 2f)
        val cyHero = znak?.center?.y ?: (wys / 2f)
        // punkt skosu, również przeliczany względem środka ekranu
        val skosPkt = Start.skos?.let { o ->
            val s = Start.skosSkala
            if (s >= 1f) o
            else Offset(szer / 2f + (o.x - szer / 2f) / s, wys / 2f + (o.y - wys / 2f) / s)
        }
        // Without a measured point, the cut passes through a point offset from the logo centre in
        // proportion to the logo size.
        val skosX = skosPkt?.x ?: (cxHero - 0.06171875f * a)
        val skosY = skosPkt?.y ?: (cyHero - 0.10196374f * ww)

        // kierunek linii podziału i normalna do niej
        val theta = atan(48f / SKOS.value).toDouble()
        val thetaDeg = Math.toDegrees(theta).toFloat()
        val kierX = cos(theta).toFloat()
        val kierY = -sin(theta).toFloat()
        val normX = -sin(theta).toFloat()
        val normY = -cos(theta).toFloat()
        val panW = (szer + wys) * 2f
        // This rectangle reaches 30 % past every screen edge. Intersecting with it turns each huge
        // strip into a bounded shape that still covers the screen while it slides.
        val logoRect = remember(szer, wys) {
            Path().apply {
                addRect(
                    Rect(
                        -0.3f * szer,
                        -0.3f * wys,
                        1.3f * szer,
                        1.3f * wys
                    )
                )
            }
        }

        val kartaBoby= when {
            Start.zlote -> painterResource(id = R.drawable.pad_bobr_zloty_samob)
            else -> painterResource(id = R.drawable.pad_bobr_samob)
        }
        // połówki zachodzą na siebie o 1 px wzdłuż linii podziału
        val kartaLeft = remember(skosX, skosY, szer, wys) {
            val lx = skosX - panW * kierX
            val ly = skosY - panW * kierY
            val px = skosX + panW * kierX
            val py = skosY + panW * kierY
            // The strip starts one pixel on the far side of the cut and extends panW along +norm.
            // The mirrored strip below does the opposite, so the two halves overlap at the seam
            // and no background gap shows between them.
            val pas = Path().apply {
                moveTo(lx - normX, ly - normY)
                lineTo(px - normX, py - normY)
                lineTo(
                    px + panW * normX,
                    py + panW * normY
                )
                lineTo(lx + panW * normX, ly + panW * normY)
                close()
            }
            Path.combine(PathOperation.Intersect, logoRect, pas)
        }
        val kartaRight = remember(skosX, skosY, szer, wys) {
            val lx = skosX - panW * kierX
            val ly = skosY - panW * kierY
            val px = skosX + panW * kierX
            val py = skosY + panW * kierY
            val pas = Path().apply {
                moveTo(lx + normX, ly + normY)
                lineTo(px + normX, py + normY)
                lineTo(
                    px - panW * normX,
                    py - panW * normY
                )
                lineTo(lx - panW * normX, ly - panW * normY)
                close()
            }
            Path.combine(PathOperation.Intersect, logoRect, pas)
        }

        // 1) wysuwające się połówki tła — jednolity kolor tła
        Box(Modifier
            .fillMaxSize()
            .polowka(szer, wys, -1f)
            .drawBehind {
            // This half, on the +norm side, is moved with direction −1, and the other half is
            // moved with +1, so they separate across the cut.
            drawPath(kartaLeft, color = tlo)
        })
        Box(Modifier
            .fillMaxSize()
            .polowka(szer, wys, 1f)
            .drawBehind {
            drawPath(kartaRight, color = tlo)
        })

        // odcinek linii podziału mieszczący się na ekranie
        val pcX = skosX
        val pcY = skosY
        // These are the parameters along kier where the cut enters and leaves the screen: the
        // later of the bottom and left crossings, and the earlier of the top and right. Example:
        // with a 45° right-and-up direction through (500, 1000) on a 1000×2000 screen, they are
        // −707 and 707. That gives a midpoint of 0 and parW ≈ 1895.
        val parZoom = max((wys - pcY) / kierY, (0f - pcX) / kierX)
        val parMin = min((0f - pcY) / kierY, (szer - pcX) / kierX)
        val parMid = (parZoom + parMin) / 2f
        val parCx = pcX + parMid * kierX
        val parCy = pcY + parMid * kierY
        // The strip is made 34 % longer than the visible segment, so its faded ends can sit fully
        // off-segment at both ends of the sweep.
        val parW = (parMin - parZoom) * 1.34f
        val lineHalf = with(density) { 1.5.dp.toPx() }
        val wzrost = with(density) { 22.dp.toPx() }
        val glow = wzrost + lineHalf
        // linia: jasne jądro w kolorze akcentu, poświata wygasająca w pionie
        val grad = remember(akcent, parW) {
            Brush.horizontalGradient(
                            0.25f to akcent,
                            0.50f to lerp(akcent, Color.White, 0.86f),
                            0.75f to akcent,
                            startX = 0f,
                            endX = parW,
            )
        }
        val pasGlow = remember(akcent, glow) {
            Brush.verticalGradient(
                        0.00f to Color.Transparent,
                        0.20f to akcent.copy(alpha = 0.05f),
                        0.36f to akcent.copy(alpha = 0.22f),
                        0.46f to akcent.copy(alpha = 0.55f),
                        0.50f to akcent.copy(alpha = 0.75f),
                        0.54f to akcent.copy(alpha = 0.55f),
                        0.64f to akcent.copy(alpha = 0.22f),
                        0.80f to akcent.copy(alpha = 0.05f),
                        1.00f to Color.Transparent,
                        startY = -glow,
                        endY = glow,
            )
        }
        // wygaszenie końców linii
        val maska = remember(parW) {
            // Drawn last with DstIn, this mask keeps only as much of the glow and core as the
            // mask's alpha allows. The outer quarters of the strip therefore fade out.
            Brush.horizontalGradient(
                0.00f to Color.Transparent,
                0.25f to Color.Black,
                0.75f to Color.Black,
                1.00f to Color.Transparent,
                startX = 0f,
                endX = parW,
            )
        }
        // 2) linia przesuwająca się wzdłuż podziału
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val p = (Start.czas - 80f) / 200f
                    // Layer alpha rises over the first 5 % of the sweep and falls over the last
                    // half. Example: p = 0.75 gives min(15, 0.5) = 0.5.
                    alpha = if (p <= 0f || p >= 1f) 0f
                    else min(p / 0.05f, min((1f - p) / 0.5f, 1f))
                    // Offscreen compositing confines the DstIn mask to this canvas's own pixels.
                    // Without it, the mask would also erase the halves drawn beneath.
                    compositingStrategy = CompositingStrategy.Offscreen // maska dziurawi pasy
                }
        ) {
            val t = Start.czas
            if (t >= 80f && t < 280f) {
                val p = Start.CIECIE.transform((t - 80f) / 200f)
                val pivot = Offset(parCx, parCy)
                // At p = 0 the strip's centre sits 1.1·parW before the segment centre, at 0.5 it
                // is centred, and at 1 it sits 1.1·parW past it. The strip therefore enters and
                // leaves beyond the visible ends, which lie about 0.37·parW from the centre.
                val przesX = parCx + (p * 2.2f + -1.1f) * parW - parW / 2f
                // The rotation about the segment centre turns the horizontal axis onto kier. The
                // strip is drawn horizontally at the pivot's height and so lands along the cut.
                rotate(-thetaDeg, pivot) {
                    translate(przesX, parCy) {
                        drawRect(
                            brush = pasGlow, topLeft = Offset(0f, -glow), size = Size(parW, glow * 2f)
                        )
                        drawRect(
                            brush = grad, topLeft = Offset(0f, -lineHalf), size = Size(parW, lineHalf * 2f)
                        )
                        drawRect(
                            brush = maska,
                            topLeft = Offset(0f, -glow),
                            size = Size(parW, glow * 2f),
                            blendMode = BlendMode.DstIn
                        )
                    }
                }
            }
        }

        val napis = when {
            Start.zlote -> painterResource(id = R.drawable.pad_bobr_zloty_napis)
            else -> painterResource(id = R.drawable.pad_bobr_napis)
        }

        // 3) ikona ze startu obraca się jak karta, leci do miejsca logo i przechodzi w logo
        if (!Start.poKarcie) {
            val ikona = Start.ikona
            val miejsce = Start.ikonaMiejsce
            // Without a measured icon spot, the icon falls back to 132 dp wide at a fixed aspect,
            // centred on screen.
            val ikW = miejsce?.width ?: with(density) { 132.dp.toPx() }
            val ikH = miejsce?.height ?: (486f * ikW / 456f)
            val ikX = miejsce?.center?.x ?: (szer / 2f)
            val ikY = miejsce?.center?.y ?: (wys / 2f)
            // The layers are placed from TopStart, so each translation subtracts half the size to
            // put the centre on the target. Both card faces share one rotation value p and one
            // travel value kafel, so they stay locked together.
            val kamera = density.density * 16f
            val ikonaMod = Modifier
                .align(Alignment.TopStart)
                .size(with(density) { ikW.toDp() }, with(density) { ikH.toDp() })
                .graphicsLayer {
                    val p = Start.krok(Start.karta, 0f, 720f, Start.KARTA_OBROT)
                    val kafel = Start.krok(Start.karta, 330f, Start.KARTA, Start.KARTA_RUCH)
                    translationX = ikX + (cxHero - ikX) * kafel - ikW / 2f
                    translationY = ikY + (cyHero - ikY) * kafel - ikH / 2f
                    // lekkie powiększenie w połowie obrotu
                    val impulse = sin(PI.toFloat() * p)
                    val boost = 1f + 0.08f * impulse
                    scaleX = boost
                    scaleY = boost
                    rotationY = 180f * p
                    cameraDistance = kamera
                    // The front fades from p 0.46 to 0.52, and the back below fades in from 0.48
                    // to 0.54. At the edge-on point p = 0.5, both are at one third.
                    alpha = ((0.520f - p) / 0.060f).coerceIn(0f, 1f) // widoczna do połowy obrotu
                }
            if (ikona != null) {
                Image(
                    bitmap = ikona, contentDescription = null,modifier = ikonaMod, contentScale = ContentScale.Fit
                )
            } else if (Start.systemowyZniknal) {
                Image(
                    painter = painterResource(id = R.drawable.start_kafel), contentDescription = null, modifier = ikonaMod, contentScale = ContentScale.Fit
                )
            }
            val kartaBobra = Modifier
                .align(Alignment.TopStart)
                .size(with(density) { a.toDp() }, with(density) { ww.toDp() }) // rozmiar docelowy bobra
                .graphicsLayer {
                    val p = Start.krok(Start.karta, 0f, 720f, Start.KARTA_OBROT)
                    val kafel = Start.krok(Start.karta, 330f, Start.KARTA, Start.KARTA_RUCH)
                    translationX = ikX + (cxHero - ikX) * kafel - a / 2f
                    translationY = ikY + (cyHero - ikY) * kafel - ww / 2f
                    // od rozmiaru ikony do rozmiaru logo
                    val s0 = (ikH / ww).coerceIn(0.3f, 1.04f)
                    val s = s0 + (1.04f - s0) * Start.krok(Start.karta, 360f, Start.KARTA, Start.KARTA_RUCH)
                    scaleX = s
                    scaleY = s
                    // The back starts at −180°, facing away, and reaches 0° when p is 1, so it is
                    // what faces the viewer after the flip.
                    rotationY = p * 180f - 180f
                    cameraDistance = kamera
                    alpha = ((p - 0.480f) / 0.060f).coerceIn(0f, 1f) // widoczna od połowy obrotu
                }
            Image(
                painter = kartaBoby, contentDescription = null, modifier = kartaBobra, contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(akcent)
            )
        }

        // 4) logo po karcie: przejście z koloru akcentu w barwy znaku i napis
        if (Start.poKarcie && (znak != null || Start.ruszyl)) {
            // The 1.04 scale picks up where the card ended and eases down to 1 while the halves
            // slide apart, so the handoff has no jump in size.
            val napisMod = Modifier
                .align(Alignment.TopStart)
                .size(with(density) { a.toDp() }, with(density) { ww.toDp() }) // rozmiar końcowy logo
                .graphicsLayer {
                    translationX = cxHero - a / 2f
                    translationY = cyHero - ww / 2f
                    val s = 1.04f - Start.krok(Start.czas, 200f, 650f, Start.ROZSUN) * 0.04f
                    scaleX = s
                    scaleY = s
                }
            Box(napisMod, contentAlignment = Alignment.TopStart) {
                // The accent-tinted logo fades out over czas 200–650. With no measured mark,
                // nothing replaces it, and the logo disappears entirely.
                Box(Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = 1f - Start.krok(Start.czas, 200f, 650f) }, contentAlignment = Alignment.TopStart) {
                    Image(painter = kartaBoby, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(akcent))
                }
                // The kolorB copy fades in over the same window as the accent copy fades out, so
                // their alphas always sum to 1.
                if (znak != null) {
                    Box(Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = Start.krok(Start.czas, 200f, 650f) }, contentAlignment = Alignment.TopStart) {
                        Image(painter = kartaBoby, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(Start.kolorB))
                    }
                }
                // The lettering waits until czas 450 and is fully shown at 650, the same end point
                // as the colour change.
                if (znak != null) {
                    Box(Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = Start.krok(Start.czas, 450f, 650f) }, contentAlignment = Alignment.TopStart) {
                        Image(painter = napis, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(Start.kolorNapis))
                    }
                }
            }
        }
    }
}

// połówka tła odsuwa się w bok i lekko w pionie
private fun Modifier.polowka(szer: Float, wys: Float, kierunek: Float): Modifier = graphicsLayer {
    // The same eased progress drives both halves and the logo's final scale.
    val p = Start.krok(Start.czas, 200f, 650f, Start.ROZSUN)
    // At full progress a half has moved 112 % of the screen width sideways and 8 % of the height
    // vertically, so it is entirely off screen.
    translationX = kierunek * 1.12f * szer * p
    translationY = kierunek * 0.08f * wys * p
}
