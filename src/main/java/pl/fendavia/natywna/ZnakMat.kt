/*
 * Draws one mark image from a resource in several stacked layers whose look is chosen by
 * Mat.logoStyl, Mat.swiatloRodzaj and Mat.bobrPalec. The outer Box records its own position and
 * size on every layout pass, and the draw lambdas and effect callbacks read those values later, at
 * draw time. Visibility from znakState and the activity flags drive a fade in or out (alfaTick)
 * and, for "rozlanie", a one-shot 0→1 run; both are passed to BobrPodPalcem as lambdas.
 */
package pl.fendavia.natywna

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp


/**
 * ZnakMat: znak rysowany zależnie od Mat.logoStyl ("floating" i "oled" dostają
 * dodatkową rozmytą warstwę na Androidzie 12+), z opcjonalną poświatą
 * i animowanym efektem bobrPalec.
 */
@Composable
fun ZnakMat(res: Int, modifier: Modifier, kolor: Color, alfa: Float, kartka: Boolean) {
    val painter = painterResource(res)
    val glebia = Mat.glebia
    val logoStyl = Mat.logoStyl
    val akFull = Mat.teraz(Kawa.padTlo).akcent.copy(alpha = 1f)
    val kolorFull = kolor.copy(alpha = 1f)
    // Picks the card background when kartka is set, otherwise Mat.tloPada(); luminance above 0.5
    // counts as a light background for drawMain.
    val jasneTlo = (if (kartka) Kawa.padTlo else Mat.tloPada()).luminance() > 0.5f
    // Pozycja i rozmiar znaku na żywo (z onGloballyPositioned).
    val znOffsets = remember { Array(1) { Offset.Zero } }
    val znSizes = remember { Array(1) { Size.Zero } }
    val sila = silaSwiatla(kartka)
    val ctx = LocalContext.current
    // Maska znaku dla efektu bobrPalec.
    val maski = remember(res) { MaskaZnaku.z(ctx, res) }
    val rodzajProv = Mat.bobrPalec
    val znVisible = remember(maski) {
        derivedStateOf { znakState(maski, znOffsets, znSizes) }
    }
    // Efekt pod palcem aktywny tylko przy włączonym świetle, poza kartką i dla widocznego znaku.
    val aktywny = rodzajProv != "wyl" && Mat.swiatlo && !kartka && alfa > 0.004f
    // Animowany efekt (plama/pył) — płynne wejście/zanik.
    val alfaTick by animateFloatAsState(
        targetValue = if (aktywny && znVisible.value) 1f else 0f,
        animationSpec = tween(if (znVisible.value) 160 else 520),
        label = "bobrPalec")
    // startowa pozycja dotyku względem pozycji znaku (set w LaunchedEffect)
    val znakStart = remember { Array(1) { Offset.Zero } }
    val rozlRun = remember { Animatable(0f) }  // rozlanie: 0→1
    // Restarts whenever visibility or the effect kind changes, which cancels a running animation;
    // it only runs while the mark is visible and the kind is "rozlanie".
    LaunchedEffect(znVisible.value, rodzajProv) {
        if (!znVisible.value || rodzajProv != "rozlanie") return@LaunchedEffect
        // Fixes the touch start relative to the mark, then snaps the run to 0 and plays it to 1
        // over 700 ms.
        znakStart[0] = Swiatlo.poz - znOffsets[0]
        rozlRun.snapTo(0f)
        rozlRun.animateTo(1f, tween(700))
    }
    Box(modifier.onGloballyPositioned {
        znOffsets[0] = it.positionInParent()
        znSizes[0] = Size(it.size.width.toFloat(), it.size.height.toFloat())
    }) {
    if (alfa > 0.004f) {
    // Layers reach full strength at a third of alfa, e.g. alfa 0.2 gives f 0.6 and alfa 0.4 gives
    // 1.
    val f = (3f * alfa).coerceAtMost(1f)
    val zapoznaj = drobnyZnak(res)
    val skala = if (zapoznaj) 0.5f else 1f
    // Modifier.blur has no effect below Android 12, so the extra blurred layer is added only
    // there, and only when glebia exceeds 0.02.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && glebia > 0.02f) {
        when (logoStyl) {
            "floating" -> Box(Modifier.matchParentSize().zZapasem(ZAPAS_ZNAKU)
                .blur(radius = (14f * glebia).dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .drawBehind { drawFloating(painter, glebia, f, this) })
            "oled" -> Box(Modifier.matchParentSize().zZapasem(ZAPAS_ZNAKU)
                .blur(radius = (9f * glebia).dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .drawBehind { drawOled(painter, akFull, glebia, f, this) })
        }
    }
    Box(Modifier.matchParentSize().zZapasem(ZAPAS_ZNAKU)
        .graphicsLayer { logoGraphics(logoStyl, f, alfa, glebia, this) }
        .drawBehind { drawMain(logoStyl, jasneTlo, kolorFull, painter, glebia, skala, zapoznaj, akFull, this) })
    // Poświata: znak maskowany gradientem wokół pozycji światła (DstIn)
    if (Mat.swiatloRodzaj == "poswiata") {
        // Offscreen compositing keeps the DstIn mask below acting on this layer alone; e.g. sila
        // 1, glebia 0.5 and f 1 give alpha 0.28 + 0.26 = 0.54.
        Box(Modifier.matchParentSize().zZapasem(ZAPAS_ZNAKU)
            .graphicsLayer { alpha = sila.value * (0.28f + 0.52f * glebia) * f; compositingStrategy = CompositingStrategy.Offscreen }
            .drawBehind {
                if (sila.value > 0f) {
                    val zz = ZAPAS_ZNAKU.toPx()
                    znak(painter, akFull, zapas = zz)
                    // The gradient keeps the mark fully at the light, at 0.45 alpha at 40% of the
                    // 125 dp radius, and hides it beyond 74% (about 92.5 dp).
                    drawRect(brush = Brush.radialGradient(
                        0f to Color.Black,
                        0.4f to Color.Black.copy(alpha = 0.45f),
                        0.74f to Color.Transparent,
                        center = Swiatlo.poz - znOffsets[0] + Offset(zz, zz),
                        radius = 125.dp.toPx()),
                        blendMode = BlendMode.DstIn)
                }
            })
    }
    // Warstwa efektu pod palcem; po wyłączeniu zostaje, aż alfaTick wygaśnie do 0.
    if (aktywny || alfaTick > 0f) {
        // Rozmazany znak tylko dla bobrPalec=zaplon.
        val rozmaz = if (rodzajProv == "zaplon") remember(res) { RozmytyZnak.z(ctx, res) } else null
        // Position, start and progress go in as lambdas, most held by remember, so the effect
        // reads current values on each frame rather than those from the last recomposition.
        BobrPodPalcem(this, painter, rozmaz, rodzajProv, akFull,
            { progressFactor(f, alfaTick) },
            remember { { Swiatlo.poz - znOffsets[0] } },
            remember { { znakStart[0] } },
            remember { { rozlRun.value } })
    }
    }
    }
}

/** Czy palec jest teraz na znaku: światło aktywne i punkt pod palcem trafia w pełne piksele maski. */
internal fun znakState(maska: MaskaZnaku.M?, pozycje: Array<Offset>, rozmiary: Array<Size>): Boolean =
    Swiatlo.aktywne && MaskaZnaku.trafia(maska, Swiatlo.poz - pozycje[0], rozmiary[0])

/** Siła efektu pod palcem: pełność warstw znaku razy płynne wejście/zanik. */
internal fun progressFactor(f: Float, alfaTick: Float): Float = (f * alfaTick).coerceIn(0f, 1f)

/** Lewitacja (rozmyta warstwa): cień znaku przesunięty w dół, tym dalej, im większa głębia. */
internal fun drawFloating(p: Painter, glebia: Float, f: Float, ds: DrawScope) = with(ds) {
    val zz = ZAPAS_ZNAKU.toPx()
    znak(p, Color.Black.copy(alpha = 0.45f * f), dy = (5f * glebia).dp.toPx(), zapas = zz)
}

/** Kontur OLED (rozmyta warstwa): poświata znaku w kolorze akcentu. */
internal fun drawOled(p: Painter, akcent: Color, glebia: Float, f: Float, ds: DrawScope) = with(ds) {
    znak(p, akcent.copy(alpha = (0.35f + 0.5f * glebia) * f), zapas = ZAPAS_ZNAKU.toPx())
}

/** Warstwa głównego znaku: przezroczystość [alfa]; lewitujący znak unosi się wraz z głębią. */
internal fun logoGraphics(styl: String, f: Float, alfa: Float, glebia: Float, gl: GraphicsLayerScope) = with(gl) {
    alpha = alfa.coerceIn(0f, 1f)
    translationY = if (styl == "floating") -(3f * glebia * f).dp.toPx() else 0f
}

/**
 * Główny znak w stylu [styl]: grawer (jasna krawędź pod spodem, ciemna u góry), satyna
 * (delikatny połysk u góry), lewitacja (sam znak; cień daje warstwa rozmyta) albo kontur OLED
 * (akcentowa obwódka wokół ciemnego znaku). Drobny napis ([drobny]) rysuje się w skali [skala].
 */
internal fun drawMain(
    styl: String, jasneTlo: Boolean, kolor: Color, p: Painter, glebia: Float,
    skala: Float, drobny: Boolean, akcent: Color, ds: DrawScope,
) = with(ds) {
    // Mniejszy znak = większy zapas z każdej strony.
    val zz = ZAPAS_ZNAKU.toPx() + if (drobny) minOf(size.width, size.height) * (1f - skala) / 2f else 0f
    val g = (1.2f * glebia).coerceAtLeast(0.4f).dp.toPx()
    when (styl) {
        "debossed" -> {
            znak(p, Color.White.copy(alpha = if (jasneTlo) 0.55f else 0.14f), dy = g, zapas = zz)
            znak(p, Color.Black.copy(alpha = if (jasneTlo) 0.22f else 0.5f), dy = -g, zapas = zz)
            znak(p, kolor, zapas = zz)
        }
        "satin" -> {
            znak(p, kolor, zapas = zz)
            znak(p, Color.White.copy(alpha = 0.16f * glebia), dy = -g, zapas = zz)
        }
        "oled" -> {
            val o = 1.dp.toPx()
            for ((dx, dy) in listOf(o to 0f, -o to 0f, 0f to o, 0f to -o))
                znak(p, akcent, dx = dx, dy = dy, zapas = zz)
            znak(p, if (jasneTlo) kolor else Color.Black, zapas = zz)
        }
        else -> znak(p, kolor, zapas = zz)
    }
}
