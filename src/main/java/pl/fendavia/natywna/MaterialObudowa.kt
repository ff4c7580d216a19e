/*
 * Paints a layered surface behind composable content. obudowa adds an optional shadow, clips to
 * the shape, draws the layers through rysujObudowe and then adds a 1dp border. rysujObudowe paints
 * a base first. When d is positive it then adds a texture chosen by faktura, followed by the
 * ziarno, rant and wglebienie overlays, each scaled by d. wyspowy builds the Mater for islands
 * from the current Kawa colours.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/**
 * Layers are painted in order, so each one covers the previous. d multiplies every overlay alpha,
 * so a d of zero or below leaves only the base colour or gradient.
 */
private fun DrawScope.rysujObudowe(m: Mater) {
    // Korpus obudowy
    val d = m.d
    val blask = m.blask
    // Biały blask i czarny mrok nie zmieniają kafla — wtedy bez filtra.
    val filter = if (m.blask == Color.White && m.mrok == Color.Black) null
        else ColorFilter.lighting(m.blask, m.mrok)
    // podklad, when non-null, lies under obud.
    m.podklad?.let { drawRect(it) }
    // A single obud stop is drawn as a solid colour. Otherwise the stops go through splaszcz
    // together with d and are spread into a gradient, horizontal when wBok is set and vertical
    // otherwise.
    if (m.obud.size == 1) {
        drawRect(color = m.obud[0].second)
    } else {
        val stopy = splaszcz(m.obud, d)
        val pedzel = if (m.wBok) Brush.horizontalGradient(*stopy)
            else Brush.verticalGradient(*stopy)
        drawRect(brush = pedzel)
    }

    if (!(d <= 0f)) {
        val W = size.width; val H = size.height
        // Any faktura name not matched below falls to the else branch and is passed to kafel as a
        // tile name.
        when (m.faktura) {
            "szklo" -> {
                // Ukośne refleksy szkła.
                drawRect(
                    brush = Brush.linearGradient(
                        0.0f to Color.Transparent,
                        0.26f to blask.copy(alpha = 0.13f * d),
                        0.36f to Color.Transparent,
                        0.60f to Color.Transparent,
                        0.70f to blask.copy(alpha = 0.07f * d),
                        0.82f to Color.Transparent,
                        start = Offset.Zero, end = Offset(W, H)))
            }
            "zelka" -> {
                // Jasny akcent u góry, akcent u dołu.
                val mid = lerp(m.akcent, Color.White, 0.30f)
                drawRect(brush = Brush.verticalGradient(
                    0.0f to mid.copy(alpha = 0.26f * d),
                    0.5f to Color.Transparent,
                    1.0f to m.akcent.copy(alpha = 0.20f * d)))
                // Na niskich kartach: zaokrąglony połysk u góry.
                val pas = H * 0.20f
                // The gloss appears only on cards shorter than 90dp. For example, with H of 80px,
                // pas is 16px and the corner radius is min(8px, 28dp), which is 8px.
                if (H < 90.dp.toPx()) {
                    drawRoundRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                blask.copy(alpha = 0.26f * d),
                                Color.Transparent),
                            startY = H * 0.03f, endY = H * 0.03f + pas),
                        topLeft = Offset(W * 0.07f, H * 0.03f),
                        size = Size(W * 0.86f, pas),
                        cornerRadius = CornerRadius(minOf(pas / 2, 28.dp.toPx())))
                }
            }
            "ceramika" -> {
                // Blask od lewej góry, przyciemniony dół.
                drawRect(brush = Brush.radialGradient(
                    listOf(blask.copy(alpha = 0.60f * d), Color.Transparent),
                    center = Offset(0.25f * W, 0.10f * H),
                    radius = maxOf(W, H) * 0.75f))
                drawRect(brush = Brush.verticalGradient(
                    0.55f to Color.Transparent,
                    1.0f to Color.Black.copy(alpha = 0.12f * d)))
            }
            // Frez: kafel przyciemniony tłem, bez dalszych warstw.
            "frez" -> {
                // frez returns early, so the ziarno, rant and wglebienie overlays never draw over
                // it.
                drawRect(brush = kafel("frez", density), alpha = d,
                    colorFilter = filter)
                drawRect(brush = Brush.verticalGradient(
                    0.0f to Kawa.tlo.copy(alpha = 0.50f * d),
                    1.0f to Kawa.tlo.copy(alpha = 0.30f * d)))
                return
            }
            // brak i ziarno: bez kafla faktury.
            "brak", "ziarno" -> {}
            // Pozostałe faktury: kafel o tej nazwie, carbon słabiej.
            else -> drawRect(brush = kafel(m.faktura, density),
                alpha = if (m.faktura == "carbon") d * 0.60f else d,
                colorFilter = filter)
        }
        // Ziarno: półprzezroczysta warstwa kafla nad fakturą.
        m.ziarno.takeIf { it > 0f }?.let {
            // The alpha is ziarno times d times 2.4, capped at 1. For example, 0.25 and 0.5 give
            // 0.3, while 0.5 and 1 give 1.2, which is clamped to 1.
            drawRect(brush = kafel("ziarno", density),
                alpha = (it * d * 2.4f).coerceAtMost(1f), colorFilter = filter)
        }
        // Rant: jasna poświata od góry.
        m.rant.takeIf { it > 0f }?.let {
            drawRect(brush = Brush.verticalGradient(
                0.0f to blask.copy(alpha = it * d),
                0.5f to Color.Transparent))
        }
        // Wgłębienie: cień od góry i jasna kromka u dołu.
        m.wglebienie.takeIf { it > 0f }?.let {
            // The shadow fades out by 42% of the height with alpha 0.75 times wglebienie times d.
            // The bottom strip below uses only d, not the wglebienie strength.
            drawRect(brush = Brush.verticalGradient(
                0.0f to Color.Black.copy(alpha = 0.75f * it * d),
                0.42f to Color.Transparent))
            drawRect(brush = Brush.verticalGradient(
                0.82f to Color.Transparent,
                1.0f to blask.copy(alpha = 0.10f * d)))
        }
    }
}

/**
 * The shadow is drawn only when cien is set and d exceeds 0.02, at d times 7 dp, so d of 0.5 gives
 * 3.5dp. When Wzor.miekkie is set, the ramka alpha is scaled by 0.45 plus 0.55 times d, which is
 * 45% at d 0 and 100% at d 1.
 */
fun Modifier.obudowa(m: Mater, ksztalt: Shape): Modifier =
    (if (m.cien && m.d > 0.02f) shadow((m.d * 7f).dp, ksztalt, false) else this)
        // clip przed drawBehind — gradient obudowy nie wycieka poza kształt.
        .clip(ksztalt)
        .drawBehind { rysujObudowe(m) }
        // Ramka: pędzel krawędzi albo kolor ramki, przygaszony przy płaskiej obudowie.
        .then(if (!Wzor.miekkie) Modifier.border(1.dp, Wzor.pedzelKrawedzi(), ksztalt)
        else Modifier.border(1.dp, m.ramka.copy(alpha = m.ramka.alpha * (0.45f + m.d * 0.55f)), ksztalt))

/** Obudowa wyspy w kolorze wyspy; w jasnym motywie ciemna wyspa dostaje
 *  obudowę w kolorze mocnej karty i kolor tekstu motywu. */
fun Mat.wyspowy(): Mater {
    val m = teraz(Kawa.wyspa)
    // When wyspyJak is "gladkie", the gladki() variant of the current Mater is used as the base.
    val baza = if (wyspyJak == "gladkie") m.gladki() else m
    // The override applies only in a light theme when the island colour's luminance is below 0.3.
    if (!Kawa.ciemny && !(Kawa.wyspa.luminance() >= .3f)) {
        val karta = Kawa.kartaMocna
        // Positional copy keeps every component except the fifth, sixth and eighth. The sixth
        // becomes three stops: kartaMocna lightened 14% at the top, plain at 0.58, and darkened
        // 10% at the bottom.
        return baza.copy(
            baza.component1(), baza.component2(), baza.component3(), baza.component4(),
            karta,
            listOf(0f to lerp(karta, Color.White, .14f),
                .58f to karta, 1f to lerp(karta, Color.Black, .10f)),
            baza.component7(),
            Kawa.tekst)
    }
    // In a dark theme, or for a bright island, the base is returned unchanged.
    return baza
}
