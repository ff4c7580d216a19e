/*
 * Supplies Compose helpers for animated icon swaps and a finger-glow effect. IkMorf changes icons
 * by name and derives each icon's scale and rotation from a float that runs from -1 through 0 to 1
 * as it enters and exits. swiatloPalca forwards touch and stylus positions to Swiatlo.ruch, and
 * silaSwiatla animates a 0..1 strength.
 */
package pl.fendavia.natywna

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import kotlin.math.absoluteValue

/**
 * Animowane przejście ikony na kolejną: stara znika wirując i malejąc,
 * nowa wpada ze sprężyną.
 */
@Composable
fun IkMorf(
    nazwa: String,
    kolor: Color,
    modifier: Modifier,
    rozmiar: Dp,
) {
    // Content is keyed by nazwa, so only a changed name starts a transition: the new icon fades in
    // over 90 ms after a 60 ms delay, and the old one fades out over 120 ms. clip = false keeps
    // scaled or rotated icons from being cropped.
    AnimatedContent(
        targetState = nazwa,
        transitionSpec = {
            (fadeIn(tween(90, delayMillis = 60)) togetherWith
                fadeOut(tween(120)))
                .using(SizeTransform(clip = false))
        },
        modifier = modifier,
        contentAlignment = Alignment.Center,
        label = "morfIkony",
    ) { n ->
        // -1 przed wejściem, 0 widoczna, 1 po wyjściu
        val stan = transition.animateFloat(
            transitionSpec = {
                if (targetState == EnterExitState.Visible)
                    Mat.sprezyna() else tween(120)
            },
            label = "morf",
        ) {
            when (it) {
                EnterExitState.PreEnter -> -1f
                EnterExitState.Visible -> 0f
                EnterExitState.PostExit -> 1f
            }
        }
        Ik(
            n,
            kolor,
            Modifier.graphicsLayer {
                // The spring can overshoot, so v is capped at 1.3, which limits shrinking to scale
                // 0.285. Example: PreEnter gives scale 0.45 and rotation 28°, Visible gives scale
                // 1 and rotation 0, and PostExit gives scale 0.45 and rotation -30°.
                val v = stan.value.absoluteValue.coerceAtMost(1.3f)
                scaleX = 1f - 0.55f * v
                scaleY = scaleX
                rotationZ = v * (if (stan.value < 0f) 28f else -30f)
            },
            rozmiar,
        )
    }
}

// --- Emisyjne podświetlenie palca ---------------------------------------------------

/** Modifier obecności palca: rejestruje pozycję w Swiatlo (przezroczyste w teorii). */
fun Modifier.swiatloPalca(wlaczone: Boolean): Modifier =
    if (!wlaczone) this
    else this.pointerInput(Unit) {
        // The loop ends only when the pointerInput coroutine is cancelled; with key Unit it is not
        // restarted on recomposition.
        awaitPointerEventScope {
            while (true) {
                val e = awaitPointerEvent()
                // Only the first change is read, and mouse input is ignored.
                val c = e.changes.firstOrNull()
                if (c != null && (c.type == PointerType.Touch ||
                        c.type == PointerType.Stylus || c.type == PointerType.Eraser)
                ) {
                    // Moves without a press, such as hovering, are reported with ciag false.
                    val ciag = e.buttons.isPrimaryPressed || c.pressed
                    Swiatlo.ruch(c.position.x, c.position.y, ciag)
                }
            }
        }
    }

/**
 * Siła podświetlenia elementu (0..1): pełna, gdy podświetlenie palca jest aktywne
 * i włączone w ustawieniach. Kartka tłumi efekt (siła 0).
 */
@Composable
internal fun silaSwiatla(kartka: Boolean): State<Float> =
    animateFloatAsState(
        if (Swiatlo.aktywne && Mat.swiatlo && !kartka) 1f else 0f,
        tween(if (Swiatlo.aktywne) 120 else 350),
        label = "swiatloPalca",
    )
