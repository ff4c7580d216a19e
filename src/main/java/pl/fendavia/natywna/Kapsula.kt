/*
 * Paints the capsule that marks an active button or tab on an island: the material's kaps stops
 * as a gradient (diagonal when skos is set, vertical otherwise), or one solid colour when the
 * caller gives kolor, clipped to the shape and edged with kapsRamka when the material has one.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Kapsuła aktywnego przycisku w materiale [m]; [kolor] zastępuje gradient jednolitą barwą. */
fun Modifier.kapsula(m: Mater, ksztalt: Shape, kolor: Color? = null): Modifier =
    clip(ksztalt)
        .drawBehind {
            when {
                kolor != null -> drawRect(kolor)
                m.kaps.size == 1 -> drawRect(m.kaps[0].second)
                m.kaps.isNotEmpty() -> {
                    val stopy = splaszcz(m.kaps, m.d.coerceIn(0f, 1f))
                    drawRect(
                        if (m.skos) Brush.linearGradient(*stopy, start = Offset.Zero, end = Offset(size.width, size.height))
                        else Brush.verticalGradient(*stopy)
                    )
                }
            }
        }
        .then(m.kapsRamka?.let { Modifier.border(1.dp, it, ksztalt) } ?: Modifier)
