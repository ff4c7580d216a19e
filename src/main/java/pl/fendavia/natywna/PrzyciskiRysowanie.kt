/*
 * Draws a raised Compose tile as a body whose face sinks when pressed, plus a glow that should be
 * drawn first to sit behind it. Small helpers read and write the tile colour held in a
 * MutableState.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Tile body: a base shifted down by the tile depth, with the face drawn over it.
// A pressed tile's face sinks down onto the base.
internal fun DrawScope.rysujKlawisz(baseColor: Color, faceColor: Color, pressed: Boolean) {
    // Both layers are the full height minus depth tall, so an unpressed face leaves a depth-high
    // strip of base showing below it.
    val depth = 4.dp.toPx()
    val corner = 14.dp.toPx()
    val cornerRadius = CornerRadius(corner, corner)
    drawRoundRect(
        color = baseColor,
        topLeft = Offset(0f, depth),
        size = Size(size.width, size.height - depth),
        cornerRadius = cornerRadius,
    )
    // When pressed, the face top meets the base top and covers it completely.
    val faceTop = if (pressed) depth else 0f
    drawRoundRect(
        color = faceColor,
        topLeft = Offset(0f, faceTop),
        size = Size(size.width, size.height - depth),
        cornerRadius = cornerRadius,
    )
}

private fun readKafelColor(state: MutableState<Color>): Color = state.value

private fun writeKafelColor(state: MutableState<Color>, color: Color) {
    state.value = color
}

// Glow behind the tile: a centred rounded rectangle that grows with the animated glow
// value (capped at 1.08) and fades in with it; its corners round off less as it grows.
internal fun DrawScope.rysujCzysty(glowColor: Color, glow: State<Float>) {
    // A glow at or below 0.01 draws nothing.
    if (glow.value > 0.01f) {
        val scale = glow.value.coerceAtMost(1.08f)
        val width = size.width * scale
        val height = size.height * scale
        // Alpha is 1.4 times the glow, so 0.5 gives 0.7, and full opacity is reached near 0.71.
        val color = glowColor.copy(alpha = (glow.value * 1.4f).coerceIn(0f, 1f))
        val half = 2f
        val topLeft = Offset((size.width - width) / half, (size.height - height) / half)
        // At scale 0.5 the radius is 24dp; from scale 1 upward it stays 16dp.
        val radius = 16.dp.toPx() * (2f - scale.coerceAtMost(1f))
        drawRoundRect(
            color = color,
            topLeft = topLeft,
            size = Size(width, height),
            cornerRadius = CornerRadius(radius, radius),
        )
    }
}
