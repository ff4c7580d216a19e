/*
 * Draws a round remote-control pad: a shaded disc holding four arrow keys that send UP, DOWN, LEFT
 * and RIGHT, and a centre key that sends ENTER, labelled OK, set in a darker recess. Every shade
 * comes from Kawa colours, blended more or less strongly depending on whether the card colour is
 * dark.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Round directional pad: four arrow keys around a centre OK key.
@Composable
private fun KrzyzakOkragly(diameter: Dp) {
    val material = Mat.teraz(Kawa.padTlo)
    // Dark means card luminance below 0.5, which switches every blend below, e.g. the highlight
    // takes 5% white on a dark card but 25% on a light one.
    val dark = Kawa.karta.luminance() < 0.5f
    val gora = lerp(Kawa.kartaMocna, Color.White, if (dark) 0.05f else 0.25f)
    val srodek = Kawa.karta
    // The edge colour is the card blended 35% towards black when dark, 10% when light.
    val dol = lerp(Kawa.karta, Color.Black, if (dark) 0.35f else 0.10f)
    Box(
        modifier = Modifier
            .size(diameter)
            .shadow(14.dp, CircleShape)
            .clip(CircleShape)
            .drawBehind {
                // Light spot slightly above the centre, darker towards the edge
                drawRect(
                    Brush.radialGradient(
                        0f to gora,
                        0.52f to srodek,
                        1f to dol,
                        center = Offset(size.width / 2, size.height * 0.28f),
                        radius = size.width * 0.8f,
                    )
                )
                // Adds extra shading over the bottom 30% of the disc, fading to black at 35% alpha
                // when dark and 8% when light.
                drawRect(Brush.verticalGradient(0.7f to Color.Transparent, 1f to Color.Black.copy(alpha = if (dark) 0.35f else 0.08f)))
            }
            .border(1.dp, Kawa.liniaMocna, CircleShape),
    ) {
        // Each arrow receives a third of the diameter, e.g. 60 dp on a 180 dp pad, and is aligned
        // to its own edge.
        Strzalka(this, diameter / 3, "UP", "chevron-up", Alignment.TopCenter)
        Strzalka(this, diameter / 3, "DOWN", "chevron-down", Alignment.BottomCenter)
        Strzalka(this, diameter / 3, "LEFT", "chevron-left", Alignment.CenterStart)
        Strzalka(this, diameter / 3, "RIGHT", "chevron-right", Alignment.CenterEnd)
        // The recess is 46% of the diameter against the key's 39%, so on a 180 dp pad a ring of
        // about 6.3 dp shows on each side.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(diameter * 0.46f)
                .clip(CircleShape)
                .drawBehind {
                    drawRect(Color.Black.copy(alpha = if (dark) 0.42f else 0.14f))
                    drawRect(Brush.verticalGradient(0f to Color.Black.copy(alpha = if (dark) 0.50f else 0.15f), 0.35f to Color.Transparent))
                },
        )
        // The same material supplies both the key's capsule and the OK label colour.
        Box(Modifier.align(Alignment.Center).size(diameter * 0.39f).kapsula(material, CircleShape)) {
            KlawiszTv(
                "ENTER",
                Modifier.matchParentSize(),
                CircleShape,
            ) {
                Text(
                    "OK",
                    color = material.aktywna,
                    fontSize = (diameter.value * 0.095f).sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}
