/*
 * Draws two small animated indicators: a capsule that slides between slots to mark a selected
 * index, and a pulsing dot. The capsule's position and stretch live in remembered Animatables that
 * survive recomposition. A LaunchedEffect keyed on the index drives them, and graphicsLayer reads
 * their current values at draw time. Both indicators honour Opcje.mniejRuchu by snapping or
 * holding still.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlinx.coroutines.launch

@Composable
internal fun KapsulaJadaca(akt: Int, m: Mater, wcisnieta: Boolean, kolor: Color?) {
    // Position is counted in capsule widths; a negative starting index is clamped to slot 0.
    val x = remember { Animatable(akt.coerceAtLeast(0).toFloat()) }
    val rozciag = remember { Animatable(0f) }
    // Last shown index; -1 while the capsule has not been visible yet.
    val poprzedni = remember { intArrayOf(-1) }
    val widac by animateFloatAsState(if (akt < 0) 0f else 1f, animationSpec = tween(if (Opcje.mniejRuchu) 0 else 140), label = "kapsulaWidac")
    val wcis by animateFloatAsState(if (wcisnieta && akt >= 0) 0.92f else 1f, animationSpec = if (Opcje.mniejRuchu) snap() else tween(90), label = "kapsulaWcis")
    // The first appearance jumps into place; later changes slide with a stretch.
    LaunchedEffect(akt) {
        // The index is recorded before the early return, so a hidden state (-1) is remembered and
        // the next appearance snaps into place instead of sliding from the old slot.
        val prev = poprzedni[0]; poprzedni[0] = akt
        if (akt < 0) return@LaunchedEffect
        if (prev < 0 || Opcje.mniejRuchu) { x.snapTo(akt.toFloat()); return@LaunchedEffect }
        // The stretch runs in a child coroutine so it plays alongside the slide; a new index
        // cancels both.
        launch {
            rozciag.snapTo(1f); rozciag.animateTo(0f, Mat.sprezyna()) }
        x.animateTo(akt.toFloat(), Mat.sprezyna())
    }
    val sprezystosc = Mat.sprezystosc
    Box(
        Modifier.size(width = 52.dp, height = 40.dp).graphicsLayer {
            // For example, index 2 shifts the capsule by 2 × 52dp = 104dp.
            translationX = x.value * size.width
            // At full stretch with sprezystosc 1, scaleX is 1.16 and scaleY is 0.9; a press
            // multiplies both by 0.92.
            scaleX = wcis * (rozciag.value * (0.1f * sprezystosc + 0.06f) + 1f)
            scaleY = wcis * (1f - rozciag.value * (sprezystosc * 0.05f + 0.05f))
            alpha = widac
        }.kapsula(m, Wzor.kapsula, kolor)
    )
}

@Composable
internal fun DiodaRec(modifier: Modifier, kolor: Color) {
    val anim = rememberInfiniteTransition(label = "rec")
    // Alpha swings from 1 to 0.3 and back, 550 ms each way.
    val email by anim.animateFloat(1f, 0.3f,
        animationSpec = infiniteRepeatable(tween(550), RepeatMode.Reverse), label = "recAlfa")
    Box(modifier.size(5.dp).drawBehind {
        // With reduced motion the transition keeps running, but its value is ignored.
        val a = if (Opcje.mniejRuchu) 1f else email
        val r = min(size.width, size.height) / 2f
        // The glow spans 2.8 times the dot radius, reaching past the 5dp box.
        drawCircle(Brush.radialGradient(listOf(kolor.copy(alpha = 0.6f * a), Color.Transparent),
            radius = r * 2.8f), radius = r * 2.8f)
        drawCircle(kolor.copy(alpha = a), radius = r)
    })
}
