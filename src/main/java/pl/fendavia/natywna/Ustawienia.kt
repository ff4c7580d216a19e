/*
 * Draws one accordion card. Its header toggles which section id is stored in Ust.otwarta, and its
 * body is revealed or collapsed with motion that depends on Opcje.mniejRuchu. The card reads the
 * shared value to decide whether it is open. Opening writes this card's id into that value, so any
 * other card compared against it reads as closed.
 */
package pl.fendavia.natywna

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp

/**
 * Pojedyncza karta-akordeon: nagłówek przełącza otwartą sekcję, ciało zwijane przez
 * AnimatedVisibility.
 */
@Composable
fun Sekcja(
    id: String,
    tytul: String,
    tresc: @Composable () -> Unit,
) {
    val otwarta = Ust.otwarta == id
    val mniejRuchu = Opcje.mniejRuchu
    val pelnyRuch = !mniejRuchu
    val karta = krawedzMetalu(
        Modifier.fillMaxWidth().clip(Wzor.karta).background(Kawa.karta, Wzor.karta),
        Wzor.karta,
    )
    Column(karta) {
        // Nagłówek: kliknięcie otwiera tę sekcję albo zamyka ją, gdy już jest otwarta.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
        ) {
            // Clicking an open card clears the shared value. Clicking a closed card stores its id
            // and replaces whichever section was open before.
            NaglowekSekcji(tytul, Wyglad.ikonaSekcji(id), otwarta) { Ust.otwarta = if (otwarta) "" else id }
        }

        // Ciało: pojawia się od razu, a przy pełnym ruchu zwija się pionowo.
        AnimatedVisibility(
            visible = otwarta,
            enter = EnterTransition.None,
            exit = if (mniejRuchu) {
                ExitTransition.None
            } else {
                shrinkVertically(animationSpec = tween(400, easing = FastOutSlowInEasing))
            },
        ) {
            // Przy pełnym ruchu odsłanianie zaczyna się od zera, przy ograniczonym od razu od 2000.
            val animOtwarcia = remember { Animatable(if (pelnyRuch) 0f else 2000f) }
            // This runs when the body enters composition. When the exit finishes, the body leaves
            // composition, so the next opening creates the Animatable again and starts from zero.
            LaunchedEffect(Unit) {
                if (pelnyRuch) {
                    animOtwarcia.animateTo(2000f)
                }
            }
            // The children are stacked vertically. Until the animated value reaches 2000, the reported
            // height is the smaller of their total height and that value, and clipToBounds hides the
            // rest; from then on it is their full total height. For
            // example, children of 300 and 500 px give 800. At an animated value of 450, the
            // layout is 450 px tall and the bottom 350 px are cut off.
            Layout(
                content = { tresc() },
                modifier = Modifier
                    .fillMaxWidth()
                    .clipToBounds()
                    .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                measurePolicy = { measurables, constraints ->
                    val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }
                    val wysokosc = placeables.sumOf { it.height }
                    val widoczna = if (animOtwarcia.value >= 2000f) wysokosc else minOf(wysokosc, animOtwarcia.value.toInt())
                    layout(constraints.maxWidth, widoczna) {
                        // Each child is placed at the running sum of the heights above it.
                        var y = 0
                        placeables.forEach {
                            it.placeRelative(0, y)
                            y += it.height
                        }
                    }
                },
            )
        }
    }
}
