/*
 * Builds the colour-theme step: a swipeable fan of phone-preview cards, the selected theme's name,
 * and a four-column grid of round swatches, all drawn from Motywy.DO_WYBORU. The fan and the grid
 * both read Motywy.wybrany and call Motywy.wybierz, so a pick in either recomposes both. The fan
 * keeps its own animated position, which drags move directly and which settles on a card when
 * released. Each preview uses the light or dark sample from Motywy.probka, chosen by the system
 * theme.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch
import pl.fendavia.lacze.KonfigKroki
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
internal fun KrokKoloru(modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        WachlarzKolorow(Modifier.fillMaxWidth().height(218.dp))
        // Looks up the display name of the selected id; if no entry matches, the text is empty.
        Text(Motywy.DO_WYBORU.firstOrNull { it.first == Motywy.wybrany }?.second ?: "",
            color = Kawa.akcent, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 2.dp))
        SiatkaKolorow(Modifier.padding(top = 14.dp).fillMaxWidth())
    }
}

// Wachlarz kart z miniaturą telefonu w kolorach każdego motywu.
@Composable
private fun WachlarzKolorow(modifier: Modifier) {
    val motywy = Motywy.DO_WYBORU
    val rozmiar = motywy.size
    val ciemny = isSystemInDarkTheme()
    // If the selected id is not in the list, indexOfFirst gives -1, which is clamped to the first
    // theme.
    val indeksWybrany = motywy.indexOfFirst { it.first == Motywy.wybrany }.coerceAtLeast(0)
    val aktualnyIndeks = rememberUpdatedState(indeksWybrany)
    val mniejRuchu = Opcje.mniejRuchu
    // pozycja animowana po ZAŁADOWANIU wachlarza
    val pos = remember { Animatable(if (mniejRuchu) indeksWybrany.toFloat() else (rozmiar - 1).toFloat()) }
    // The fan's opening factor, from 0 (closed) to 1 (open). It feeds the card angle and opacity,
    // and starts already open when reduced motion is on.
    val powe = remember { Animatable(if (mniejRuchu) 1f else 0f) }
    // [0] = trwa przeciąganie, [1] = pierwsze uruchomienie
    val pamLicz = remember { booleanArrayOf(false, true) }
    val scope = rememberCoroutineScope()
    // Keyed on the selected index, so this runs once on entry and again after each selection. The
    // flags make the first run play the opening and skip the spring while a drag is in progress,
    // because the drag positions the fan itself.
    LaunchedEffect(indeksWybrany) {
        if (pamLicz[1]) {
            pamLicz[1] = false
            if (!mniejRuchu) {
                // The opening animation runs in the composable's scope so it plays alongside the
                // sweep of the position from the last card to the selected one, and completes even
                // if a selection restarts this effect. Both take 1300 ms.
                scope.launch { powe.animateTo(1f, tween(1300, easing = FastOutSlowInEasing)) }
                pos.animateTo(indeksWybrany.toFloat(), tween(
                    1300, easing = FastOutSlowInEasing))
            }
        } else if (!pamLicz[0]) {
            // zmiana motywu: sprężyna albo natychmiastowy przeskok przy ograniczonym ruchu
            if (mniejRuchu) pos.snapTo(indeksWybrany.toFloat())
            else pos.animateTo(indeksWybrany.toFloat(), spring(0.82f, 260f))
        }
    }

    // wybierz motyw wskazany w wachlarzu
    fun wybierz(trafiony: Int) {
        // An out-of-range index gives null and does nothing. Reselecting the current theme also
        // skips the vibration and the update.
        val id = motywy.getOrNull(trafiony)?.first ?: return
        if (id != Motywy.wybrany) {
            Sterowanie.wibruj(6); Motywy.wybierz(id)
        }
    }

    // Offscreen compositing keeps the DstIn gradient acting only on this box's own pixels. Without
    // it, the gradient would also cut into whatever is drawn behind the fan.
    Box(
        modifier
            .clipToBounds()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            // zanikanie dolnej krawędzi
            .drawWithContent {
                drawContent()
                // DstIn keeps the content's alpha times the gradient's alpha. Cards stay fully
                // opaque down to 62% of the height, then fade to transparent at the bottom edge.
                drawRect(
                    Brush.verticalGradient(0.62f to Color.Black, 1f to Color.Transparent),
                    blendMode = BlendMode.DstIn,
                )
            }
            .pointerInput(rozmiar) {
                // przeciąganie przesuwa wachlarz, puszczenie wybiera najbliższą kartę
                val krok = 120.dp.toPx()
                // Clamped so an empty list gives the range 0..0 rather than an inverted range,
                // which coerceIn would reject.
                val ostatni = (rozmiar - 1).coerceAtLeast(0)
                detectHorizontalDragGestures(
                    onDragStart = { pamLicz[0] = true },
                    onDragEnd = {
                        pamLicz[0] = false
                        val cel = pos.value.roundToInt().coerceIn(0, ostatni)
                        if (cel == aktualnyIndeks.value) {
                            // Releasing on the already selected card does not change
                            // indeksWybrany, so the LaunchedEffect does not rerun. The fan must be
                            // settled back onto the card here.
                            scope.launch {
                                if (mniejRuchu) pos.snapTo(cel.toFloat())
                                else pos.animateTo(cel.toFloat(), spring(0.82f, 260f))
                            }
                        } else {
                            // The drag flag was already cleared above, so the recomposition this
                            // triggers lets the LaunchedEffect spring the fan onto the new card.
                            wybierz(cel)
                        }
                    },
                    onDragCancel = {
                        pamLicz[0] = false
                        scope.launch { pos.snapTo(aktualnyIndeks.value.toFloat()) }
                    },
                ) { change, dx ->
                    change.consume()
                    // One card corresponds to 120 dp of drag, and dragging right lowers the
                    // position. For example, a 60 dp drag right from 3.0 snaps to 2.5. The result
                    // stays between the first and last card.
                    scope.launch { pos.snapTo((pos.value - dx / krok).coerceIn(0f, ostatni.toFloat())) }
                }
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        // Reading the position here recomposes the box on every animation frame, which refreshes
        // each card's distance d and its drawing order.
        val p = pos.value
        motywy.forEachIndexed { i, (id, nazwa) ->
            val d = abs(i - p)
            // Cards more than 6.5 positions from the centre are not composed at all.
            if (d > 6.5f) return@forEachIndexed
            // podgląd w kolorach bieżącego trybu systemu
            val jasne = Motywy.probka(id, false)
            val angielski = Motywy.probka(id, true)
            // Themes with no sample for the current mode get no card.
            val kolory = if (ciemny) angielski else jasne
            if (kolory != null) {
                // "auto": druga część podglądu w kolorach przeciwnego trybu
                val niebo2 = if (id == "auto") (if (ciemny) jasne else angielski) else null
                val idx = i
                val aktywny = (idx == indeksWybrany)
                val obrys = if (aktywny) Kawa.akcent else Kawa.liniaMocna
                // A negative distance as the z-index puts the card nearest the position on top,
                // with farther cards stacked beneath it.
                Canvas(
                    Modifier
                        .padding(top = 10.dp)
                        .size(80.dp, 148.dp)
                        .zIndex(-d)
                        .graphicsLayer {
                            val otwarcie = powe.value
                            // The pivot lies 2.3 card heights below the card's top, so rotation
                            // swings each card along an arc around a point well under the fan.
                            transformOrigin = TransformOrigin(0.5f, 2.3f)
                            rotationZ = KonfigKroki.katKarty(idx, pos.value, otwarcie)
                            // The opening term scales opacity from 35% when closed to 100% when
                            // fully open.
                            alpha = KonfigKroki.kryciaKarty(idx, pos.value) * (otwarcie * 0.65f + 0.35f)
                            // Each card shrinks by 5% per position of distance, down to a floor of
                            // 80% from distance 4. For example, distance 2 gives a scale of 0.9.
                            val skala = 1f - min(abs(idx - pos.value), 4f) * 0.05f
                            scaleX = skala
                            scaleY = skala
                        }
                        .semantics(mergeDescendants = false) {
                            contentDescription = nazwa
                            selected = aktywny
                        },
                ) {
                    // niebo2 is non-null only for "auto", and the last argument flags the
                    // "program" theme.
                    telefonMini(kolory, niebo2, id == "program")
                    val r = 16.dp.toPx()
                    drawRoundRect(
                        color = obrys,
                        topLeft = Offset.Zero, size = size,
                        cornerRadius = CornerRadius(r),
                        style = Stroke(width = (if (aktywny) 3.dp else 1.dp).toPx()),
                    )
                }
            }
        }
    }
}

@Composable
private fun SiatkaKolorow(modifier: Modifier) {
    val motywy = Motywy.DO_WYBORU
    val ciemny = isSystemInDarkTheme()
    val wybrany = Motywy.wybrany
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Rows of four themes. Ten themes, for example, give rows of 4, 4 and 2.
        motywy.chunked(4).forEach { rzad ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                rzad.forEach { (id, nazwa) ->
                    val aktywny = id == wybrany
                    // Each cell takes an equal weight share. It acts as a radio option with no
                    // ripple and uses the theme name as the click label.
                    Column(
                        Modifier.weight(1f).clip(Wyglad.R_MALY)
                            .clickable(interactionSource = remember { MutableInteractionSource() },
                                indication = null, role = Role.RadioButton, onClickLabel = nazwa) {
                                if (id != Motywy.wybrany) {
                                    Sterowanie.wibruj(8)
                                    Motywy.wybierz(id)
                                }
                            }
                            .semantics { selected = aktywny }
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val kolory = Motywy.probka(id, false)
                        val angielski = Motywy.probka(id, true)
                        val kolory2 = if (ciemny) angielski else kolory
                        val obrys = if (aktywny) Kawa.akcent else Kawa.linia
                        Canvas(Modifier.size(52.dp)) {
                            // Themes with no sample for the current mode keep an empty square.
                            kolory2 ?: return@Canvas
                            val r = min(size.width, size.height) / 2f
                            drawCircle(kolory2[0], radius = r - 2.dp.toPx())
                            if (id == "auto") {
                                // "auto": prawa połowa koła w kolorach przeciwnego trybu
                                val drugi = if (ciemny) kolory else angielski
                                if (drugi != null) {
                                    clipRect(size.width / 2f, 0f, size.width, size.height) {
                                        drawCircle(drugi[0], radius = r - 2.dp.toPx())
                                    }
                                }
                            }
                            // The swatch is drawn as concentric circles from entries 0, 3 and 8 of
                            // the sample list, so each sample needs at least nine colours.
                            drawCircle(kolory2[3], radius = r * 0.62f)
                            drawCircle(kolory2[8], radius = r * 0.30f)
                            // The outline sits 1.5 dp inside the edge and is drawn thicker for the
                            // selected theme.
                            drawCircle(obrys, radius = r - 1.5.dp.toPx(),
                                style = Stroke(width = (if (aktywny) 3.dp else 1.dp).toPx()))
                        }
                        Text(nazwa, color = if (aktywny) Kawa.tekst else Kawa.tekstCichy,
                            fontSize = 12.sp, maxLines = 2, lineHeight = 14.sp,
                            fontWeight = if (aktywny) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
                    }
                }
                // Pads a short last row with weighted spacers, so its cells keep the same width as
                // those in full rows.
                repeat(4 - rzad.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
