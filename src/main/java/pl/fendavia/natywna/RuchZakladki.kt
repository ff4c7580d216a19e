/*
 * Builds a per-tab Modifier that animates a tab button only through graphicsLayer transforms. The
 * "wiecej" tab gets a spring rotation driven by whether the current screen is "wiecej". Every
 * other id gets a progress value from 0 to 1 that restarts whenever licznik changes, and the layer
 * block maps that progress to id-specific scale, translation, rotation and alpha. Under reduced
 * motion both paths jump straight to their end state.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Animacja przełączania zakładek — inna per przycisk. Ruch tylko w
 * [graphicsLayer], bez reflow. Odtwarzana przy każdej zmianie [licznik]
 * poza pierwszą (licznik 0).
 */
@Composable
internal fun ruchZakladki(id: String, licznik: Int): Modifier {
    // wiecej — zębatka obraca się, gdy otwarty jest ekran „wiecej"
    if (id == "wiecej") {
        // The target flips between 0 and 180 degrees, so each open or close of that screen turns
        // the gear half a turn; snap() removes the spring under reduced motion.
        val obrot by animateFloatAsState(
            if (Sterowanie.ekran == "wiecej") 180f else 0f,
            if (Opcje.mniejRuchu) snap() else spring(dampingRatio = 0.55f, stiffness = 120f),
            label = "zebatka",
        )
        return Modifier.graphicsLayer { rotationZ = obrot }
    }
    // Tween duration in milliseconds; ids not listed here, such as claude, media and power, take
    // 600.
    val czas = when (id) {
        "tv" -> 500
        "pilot" -> 450
        "schowek" -> 550
        else -> 600
    }
    // Keyed on id so the Animatable survives recomposition; it starts at 1 so the first frame is
    // at rest.
    val ruch = remember(id) { Animatable(1f) }
    // A new licznik cancels any running animation and starts this block again.
    LaunchedEffect(licznik) {
        // pierwsze wyświetlenie albo tryb mniejszego ruchu — bez animacji
        if (licznik == 0 || Opcje.mniejRuchu) {
            ruch.snapTo(1f)
            return@LaunchedEffect
        }
        // Snapping to 0 first makes every run start from the beginning, even if the previous one
        // was cut off midway.
        ruch.snapTo(0f)
        ruch.animateTo(1f, tween(czas, easing = LinearEasing))
    }
    return Modifier.graphicsLayer {
        val p = ruch.value
        // At p = 1 the layer keeps its defaults, so an idle tab draws untransformed; ids without a
        // branch below are never transformed.
        if (p >= 1f) return@graphicsLayer
        when (id) {      // tv — „włączenie": rozciąganie z cienkiego paska
            "tv" -> {
                scaleY = klatki(p, 0f to 0.06f, 0.45f to 0.22f, 1f to 1f)
                scaleX = klatki(p, 0f to 1f, 0.45f to 1.12f, 1f to 1f)
                alpha = klatki(p, 0f to 0.3f, 0.45f to 1f, 1f to 1f)
            }
            // pilot — wciśnięcie: przesunięcie po skosie i zgniecenie
            "pilot" -> {
                // Keyframe offsets are in dp and multiplied by density to get pixels, e.g. 3 at
                // density 2.75 gives 8.25 px. Copying the value to translationX makes the press
                // move diagonally.
                translationY = klatki(p, 0f to 0f, 0.3f to 3f, 0.65f to -1f, 1f to 0f) * density
                translationX = translationY
                scaleX = klatki(p, 0f to 1f, 0.3f to 0.84f, 0.65f to 1.06f, 1f to 1f)
                scaleY = scaleX
            }
            "claude" -> {      // obrót z powiększeniem
                rotationZ = klatki(p, 0f to 0f, 0.5f to 50f, 1f to 90f)
                scaleX = klatki(p, 0f to 1f, 0.5f to 1.3f, 1f to 1f)
                scaleY = scaleX
            }
            "media" -> {  // podskok z przechyłem
                translationY = klatki(p, 0f to 0f, 0.3f to -8f, 0.6f to 1f, 0.8f to -2f, 1f to 0f) * density
                rotationZ = klatki(p, 0f to 0f, 0.3f to -10f, 0.6f to 5f, 0.8f to 0f, 1f to 0f)
            }
            "schowek" -> {     // podskok i przysiad
                translationY = klatki(p, 0f to 0f, 0.3f to -6f, 0.55f to 3f, 0.78f to -1f, 1f to 0f) * density
                scaleY = klatki(p, 0f to 1f, 0.3f to 1f, 0.55f to 0.88f, 0.78f to 1f, 1f to 1f)
            }
            "power" -> {                  // puls z przechyłem i przygaszeniem
                scaleX = klatki(p, 0f to 1f, 0.15f to 1.3f, 0.35f to 0.9f, 0.55f to 1.12f, 1f to 1f)
                scaleY = scaleX
                rotationZ = klatki(p, 0f to 0f, 0.15f to -8f, 0.35f to 0f, 1f to 0f)
                alpha = klatki(p, 0f to 1f, 0.15f to 1f, 0.35f to 0.6f, 0.55f to 1f, 1f to 1f)
            }
        }
    }
}
