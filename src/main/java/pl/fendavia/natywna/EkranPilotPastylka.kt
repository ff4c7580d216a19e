/*
 * Draws one animated highlight box that chases a target rectangle, placed relative to wyspaKorzen.
 * A single effect, keyed on the target's left offset, width and moving flag, animates position, width and
 * stretch together. A NaN x means the box has not been placed yet, so the first target is snapped
 * without animation and nothing draws before that. With a material, the box is scaled by press and
 * stretch, then drawn through kapsula; otherwise it gets a flat background.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Pastylka wyspy — prostokąt, który sprężyście goni położenie i szerokość prostokąta `rect`.
// Z materiałem rysowana jest jako kapsuła rozciągana w ruchu, bez niego jako płaski kolor.
// Pierwsze położenie ustawiane jest bez animacji.
@Composable
internal fun Pastylka(rect: Rect?, przesuwa: Boolean, kolor: Color, ksztalt: Shape, mat: Mater? = null) {
    if (rect == null) return
    val density = LocalDensity.current
    // NaN marks "no position yet"; the effect and the early return both test for it.
    val x = remember { Animatable(Float.NaN) }
    val w = remember { Animatable(Float.NaN) }
    // Subtracting wyspaKorzen turns window coordinates into offsets inside that root.
    val tx = rect.left - wyspaKorzen.x
    val tw = rect.width
    val rozciag = remember { Animatable(0f) }
    // Lekkie wciśnięcie kapsuły podczas przesuwania.
    val wcis by animateFloatAsState(
        if (mat != null && przesuwa) 0.94f else 1f,
        if (Opcje.mniejRuchu) snap() else tween(90),
        label = "wyspaWcis"
    )

    // tx, tw and przesuwa restart the effect, so a change in przesuwa alone also retargets the stretch;
    // top and height are read directly on every composition.
    LaunchedEffect(tx, tw, przesuwa) {
        val sygnal: FiniteAnimationSpec<Float> =
            if (mat != null && !przesuwa) Mat.sprezyna() else spring(0.82f, if (przesuwa) 900f else 420f)
        if (!x.value.isNaN()) {
            // A new key cancels this scope and every animation launched in it.
            coroutineScope {
                launch { x.animateTo(tx, sygnal) }
                launch { w.animateTo(tw, sygnal) }
                if (mat != null) {
                    launch { rozciag.animateTo(if (przesuwa) 1f else 0f, sygnal) }
                }
            }
        } else {
            x.snapTo(tx)
            w.snapTo(tw)
        }
    }

    // Skips the composition that runs before the first snap.
    if (x.value.isNaN()) return

    val modifier = Modifier
        .offset {
            val left = x.value.toInt()
            IntOffset(left, (rect.top - wyspaKorzen.y).toInt())
        }
        .size(width = with(density) { w.value.toDp() }, height = with(density) { rect.height.toDp() })

    val mod2 = if (mat != null) {
        val shaderMod = Modifier.graphicsLayer {
            val t = Mat.sprezystosc
            // Rozciągnięcie poszerza kapsułę i spłaszcza ją w pionie.
            scaleX = wcis * (1f + rozciag.value * (0.06f + 0.1f * t) * 0.5f)
            scaleY = wcis * (1f - rozciag.value * (0.05f + t * 0.05f))
        }
        shaderMod.kapsula(mat, ksztalt)
    } else {
        Modifier.background(kolor, ksztalt)
    }

    Box(modifier.then(mod2))
}
