/*
 * Lays children out in a column with 4 dp gaps and animates a reveal from the zegar value, read as
 * milliseconds. The container height grows from 0 to the children's natural total height. Each
 * child keeps its final position and fades in on its own layer, starting later the lower it sits.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal class SekcjaMeasurePolicy(
    private val zegar: Animatable<Float, AnimationVector1D>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val odstep = 4.dp.roundToPx()
        // Mierz każde dziecko bez minimalnej wysokości.
        val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }
        val maxW = constraints.maxWidth
        // The gap count is coerced so that an empty child list gives height 0 instead of a
        // negative gap.
        val naturalnaWys = (placeables.sumOf { it.height } + (placeables.size - 1).coerceAtLeast(0) * odstep)
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        // Czas animacji rośnie z wysokością sekcji (w dp), w granicach 650..1300 ms.
        val timerY = zegar.value
        val stoper = 12.dp.toPx()
        // Example at density 2: 1000 px is 500 dp, so the time is 500 + 300 = 800 ms. 400 px gives
        // 620, which is clamped up to 650.
        val czasBazowy = (500f + (naturalnaWys) / density * 0.6f).coerceIn(650f, 1300f)
        // Wysokość kontenera rośnie płynnie od 0 do pełnej naturalnaWys wraz z postępem zegara.
        val yKoniec = Math.rint((naturalnaWys.toFloat()*FastOutSlowInEasing.transform((timerY/czasBazowy).coerceIn(0f,1f))).toDouble()).toFloat().toInt()
        val wysKontenera = yKoniec.coerceAtLeast(constraints.minHeight)
        return layout(maxW, wysKontenera) {
            val z = naturalnaWys
            var y = 0
            placeables.forEach { p ->
                // Niższe dzieci startują później, proporcjonalnie do swojej pozycji Y; każde wchodzi przez 500 ms.
                val delay = ((timerY - (if (z > 0) 0.7f * czasBazowy * y / z else 0f)) / 500f).coerceIn(0f, 1f)
                val eased = FastOutSlowInEasing.transform(delay)
                p.placeWithLayer(x = 0, y = y) {
                    // Wejście: pojawianie się i zjazd z góry o 12 dp.
                    alpha = eased
                    translationY = -stoper * (1f - eased)
                }
                y += p.height + odstep
            }
        }
    }
}
