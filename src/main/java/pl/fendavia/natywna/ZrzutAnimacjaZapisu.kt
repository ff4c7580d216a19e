/*
 * Plays a one-shot overlay animation each time ZrzutStan.zapisano changes to a non-zero value,
 * unless Opcje.mniejRuchu is set. One Animatable drives a progress value t from 0 to 1 over 1.4 s,
 * and every element takes its position, scale and alpha from t. A 260×220 dp panel holds two
 * device icons. Tiles fly from the panel's upper middle toward the icons, then checkmarks grow
 * over them. Nothing is composed while t is at 0 or 1, so the overlay vanishes once the run ends.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Border colour of the flying tiles.
 */
private val POMARANCZ = Color(0xFFFFB020)

@Composable
internal fun AnimacjaZapisu(rect: Rect) {
    val pal = Kawa
    val wzor = Wzor
    // A zero id means nothing has been saved, so no animation is shown.
    val id = ZrzutStan.zapisano
    if (id == 0 || Opcje.mniejRuchu) return
    // t rośnie 0..1 (~1,4 s). Panel stoi na środku zrzutu, kafle lecą
    // do ikon zapisanych urządzeń, na końcu wskakują ptaszki.
    val az = remember { Animatable(0f) }
    // Keyed on id, so each new save value restarts the run; snapTo resets any run still in
    // progress back to 0.
    LaunchedEffect(id) {
        az.snapTo(0f)
        az.animateTo(1f, tween(1400, easing = LinearEasing))
    }
    val t = az.value
    if (t <= 0f || t >= 1f) return
    val gest = LocalDensity.current
    // A zero-width rect gives no anchor, and the panel then keeps only the Box's centre alignment.
    val centr = if (rect.width > 0f) rect.center else null
    // Faza lotu kafli (0,3..0,75).
    val wodz = ease((t - 0.30f) / 0.45f)
    // Vertical centre of the device icons inside the panel; urzadzenia pairs each icon's
    // horizontal centre with its icon name.
    val rowY = 150.dp
    val urzadzenia = listOf(
        70.dp to "smartphone",
        190.dp to "monitor",
    )
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Panel wyśrodkowany na środku zrzutu.
        val mod = (centr?.let {
            // Subtracts half the panel size (130 and 110 dp) so the anchor point lands on the
            // panel's centre.
            Modifier.offset {
                IntOffset(
                    (it.x - 130.dp.toPx()).roundToInt(),
                    (it.y - 110.dp.toPx()).roundToInt(),
                )
            }
        } ?: Modifier)
            .size(260.dp, 220.dp)
            .graphicsLayer {
                // Szybkie pojawienie się na początku i zniknięcie na końcu.
                val a = if (t > 0.88f) (1f - t) / 0.12f else min(1f, t / 0.08f)
                // For example t = 0.04 gives 0.5 while fading in, and t = 0.94 gives (1 − 0.94) /
                // 0.12 = 0.5 while fading out.
                alpha = a
            }
            .shadow(8.dp, wzor.karta)
            .kosteczka(pal.karta, wzor.karta)
        Box(mod) {
            // Ikony urządzeń, każda z ptaszkiem pod koniec animacji.
            urzadzenia.forEach { (tx, ikona) ->
                Box(
                    Modifier
                        .offset(tx - 20.dp, rowY - 20.dp)
                        .size(40.dp),
                    contentAlignment = Alignment.Center,
                ) { Ik(ikona, pal.tekst, rozmiar = 34.dp) }
                // Growth spans t 0.75..0.90. The badge is drawn only while the eased value is
                // positive, above and to the right of its icon.
                val ptaszek = ease((t - 0.75f) / 0.15f)
                if (ptaszek > 0f) Box(
                    Modifier
                        .offset(tx + 8.dp, rowY - 30.dp)
                        .size(24.dp)
                        .graphicsLayer {
                            scaleX = ptaszek
                            scaleY = ptaszek
                        }
                        .background(pal.ok, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Ik("check", pal.naKolorze, rozmiar = 16.dp) }
            }
            // Kafle zrzutu lecą do każdego zapisanego urządzenia.
            val grzbiet = if (t < 0.3f) 1 else urzadzenia.size
            // Before t = 0.3 a single tile sits at the panel's horizontal middle (130 dp). From
            // then on there is one tile per device, each starting from there.
            repeat(grzbiet) { z ->
                val tx = if (grzbiet == 1) 130.dp else urzadzenia[z].first
                val cx = 130.dp + (tx - 130.dp) * wodz
                // The centre moves from y = 60 dp to rowY − 46 = 104 dp, just above the icons.
                // Horizontally, for the monitor at 190 dp, cx = 130 + 60·wodz.
                val cy = 60.dp + (rowY - 46.dp - 60.dp) * wodz
                // Kafel kurczy się w locie do 35% wielkości.
                val skala = 1f - 0.65f * wodz
                // The 120×72 tile is offset by half its size so that (cx, cy) is its centre. Tiles
                // are dropped from t = 0.8 onward, shortly after the checkmarks start.
                if (t < 0.8f) Box(
                    Modifier
                        .offset(cx - 60.dp, cy - 36.dp)
                        .size(120.dp, 72.dp)
                        .graphicsLayer {
                            scaleX = skala
                            scaleY = skala
                            // Fades out between t 0.7 and 0.8; t = 0.75 gives 0.5.
                            alpha = if (t > 0.7f) (0.8f - t) / 0.1f else 1f
                        }
                        .background(pal.kartaMocna, RoundedCornerShape(6.dp))
                        .border(3.dp, POMARANCZ, RoundedCornerShape(6.dp))
                        .padding(8.dp),
                ) {
                    // Placeholder bar that fills the tile inside its 8 dp padding.
                    Box(Modifier.fillMaxSize().background(
                        pal.tekstCichy.copy(alpha = 0.35f),
                        RoundedCornerShape(2.dp),
                    ))
                }
            }
        }
    }
}
