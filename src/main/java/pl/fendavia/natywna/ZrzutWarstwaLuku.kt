/*
 * Draws a dimmed full-size layer with round option buttons placed on an arc around an anchor
 * point. The arc is shifted sideways to keep the buttons inside the layer, and the final centres
 * and a reach radius are written to ZrzutStan. Buttons grow from 0.6 to full scale after the first
 * composition unless Opcje.mniejRuchu is set. The entry at index ZrzutStan.podPalcem is
 * highlighted and enlarged, and tapping a button hands its action to ZrzutStan.wybierz.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import pl.fendavia.lacze.ZrzutTekst

/**
 * Warstwa wachlarza: kółka z [KOLKA] rozłożone na łuku wokół kotwicy ([ZrzutStan]);
 * stuknięcie w kółko wybiera jego akcję.
 */
@Composable
internal fun WarstwaLuku() {
    val density = LocalDensity.current
    var rozmiar by remember { mutableStateOf(IntSize.Zero) }
    var start by remember { mutableStateOf(false) }
    // With mniejRuchu the target is always 1f and snap applies it at once; otherwise the scale
    // sits at 0.6f until start flips, then tweens to 1f over 220 ms.
    val skalaKolka by animateFloatAsState(
        targetValue = if (!start && !Opcje.mniejRuchu) 0.6f else 1f,
        animationSpec = if (Opcje.mniejRuchu) snap() else tween(220),
        label = "lukSkala",
    )
    // po pierwszym wyrenderowaniu kółka rosną do pełnej skali
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs only when the layer enters composition and the grow
        // animation plays once per showing.
        start = true
    }
    Box(
        Modifier.fillMaxSize().onSizeChanged { rozmiar = it }.background(Kawa.tlo.copy(alpha = 0.55f))
            .pointerInput(Unit) {
                // scrim przechwytuje stuknięcia poza kółkami
                detectTapGestures { }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Nothing is placed until onSizeChanged reports a size, because both the fallback centre
        // and the edge clamping need the layer's width and height.
        if (rozmiar != IntSize.Zero) with(density) {
            val zasiegPx = 56.dp.toPx()
            val kolkoDp = 74.dp
            val odstepSrodkowPx = 8.dp.toPx()
            val promienLukuPx = 140.dp.toPx()
            val promienDotykuPx = 36.dp.toPx()
            // środek łuku = kotwica, a bez niej punkt w górnej części warstwy
            val srodek = ZrzutStan.kotwica.takeIf { it != Offset.Zero }
                ?: Offset(rozmiar.width / 2f, rozmiar.height * 0.25f)
            // Returns one pair of offsets from the centre for each KOLKA entry; first is
            // horizontal, second vertical.
            val miejsca = ZrzutTekst.miejscaLuku(KOLKA.size, promienLukuPx, promienDotykuPx)
            val polowaKola = 84.dp.toPx() / 2
            val spanMin = miejsca.minOf { it.first }
            val spanMax = miejsca.maxOf { it.first }
            // Edge checks use half of 84 dp plus the 8 dp gap, wider than the 74 dp drawn circle.
            // Example in px: centre x 100, leftmost offset -150, half 63, gap 12 gives -125, so
            // the arc moves 125 px right.
            val wylewLewo = (srodek.x + spanMin - polowaKola - odstepSrodkowPx).let { if (it < 0f) -it else 0f }
            val wylewPrawo =
                (srodek.x + spanMax + polowaKola + odstepSrodkowPx).let {
                    // Gives a negative value, which moves the arc left by exactly the overshoot
                    // past the right edge.
                    if (it > rozmiar.width) rozmiar.width - it else 0f
                }
            // przesunięcie w poziomie, by skrajne kółka nie wychodziły poza warstwę
            val dx = if (wylewLewo != 0f) wylewLewo else wylewPrawo
            val miejscaKol = miejsca.map { (dx0, dy0) -> Offset(srodek.x + dx0 + dx, srodek.y + dy0) }
            // ZrzutStan receives the same shifted centres the circles are drawn at, plus a reach
            // of 0.85 × 56 dp (95.2 px at density 2).
            ZrzutStan.miejsca = miejscaKol
            ZrzutStan.zasieg = 0.85f * zasiegPx

            KOLKA.forEachIndexed { i, opcja ->
                val srodekKola = miejscaKol[i]
                val podPalcem = ZrzutStan.podPalcem == i
                val kolkoPx = kolkoDp.toPx()
                Box(
                    Modifier
                        .offset { IntOffset((srodekKola.x - kolkoPx / 2).roundToInt(), (srodekKola.y - kolkoPx / 2).roundToInt()) }
                        .size(kolkoDp)
                        .scale(skalaKolka * if (podPalcem) 1.12f else 1f)
                        .shadow(8.dp, Wzor.przycisk(kolkoDp))
                        .kosteczka(if (podPalcem) Kawa.akcent else Kawa.kartaMocna, Wzor.przycisk(kolkoDp), !podPalcem)
                        // stuknięcie w kółko wybiera jego akcję wprost
                        .pointerInput(opcja.akcja) {
                            // Keying on the action restarts the tap detector when an option's
                            // action changes.
                            detectTapGestures { ZrzutStan.wybierz(opcja.akcja) }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Ik(
                            opcja.ikona,
                            if (podPalcem) Kawa.naAkcencie else Kawa.tekst,
                            rozmiar = 26.dp,
                        )
                        NapisBezCiecia(
                            tr(opcja.pl, opcja.en),
                            if (podPalcem) Kawa.naAkcencie else Kawa.tekst,
                            sp = 12.5f,
                            weight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
