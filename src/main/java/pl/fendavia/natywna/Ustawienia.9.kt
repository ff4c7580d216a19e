/*
 * Wraps caller content in a box and hands it a callback that stores a Boolean result after
 * resetting three animated values. The callback launches on the composition's coroutine scope, so
 * it can be called from plain event handlers. The outer box shifts sideways and, while the stored
 * result is true, paints a centered black rectangle over the content, which the inner box fades by
 * a matching amount.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Przycisk, który przekazuje swojej treści funkcję zwracającą wynik i animuje jego obsłużenie.
@Composable
fun PrzyciskZWynikiem(
    modifier: Modifier = Modifier,
    tresc: @Composable (zamknij: (wynik: Boolean) -> Unit) -> Unit,
) {
    // Fraction of the box width the overlay covers, from 0 up to the full width.
    val rozmiarDocelowy = remember { Animatable(0f) }
    val transparencja = remember { Animatable(0f) }
    val przesuniecie = remember { Animatable(0f) }
    val okno = remember { mutableStateOf(false) }
    val zakres = rememberCoroutineScope()

    // The opacity and width resets run concurrently, and the result is stored only after the
    // offset reset finishes.
    val zamknij: (Boolean) -> Unit = { wynik ->
        zakres.launch {
            launch { transparencja.animateTo(0f) }
            launch { rozmiarDocelowy.animateTo(0f) }
            przesuniecie.animateTo(0f)
            okno.value = wynik
        }
    }

    Box(
        modifier
            .graphicsLayer {
                translationX = przesuniecie.value.dp.toPx()
            }
            .drawWithContent {
                // Centers the overlay: a 200 px width with fraction 0.5 gives a 100 px rectangle
                // starting at x = 50.
                val szerokosc = rozmiarDocelowy.value * size.width
                val pozycjaX = (size.width - szerokosc) / 2

                drawContent()
                if (okno.value) {
                    drawRect(
                        color = Color.Black,
                        alpha = transparencja.value,
                        topLeft = Offset(x = pozycjaX, y = 0f),
                        size = Size(width = szerokosc, height = size.height),
                    )
                }
            }
    ) {
        Box(
            modifier = Modifier.graphicsLayer {
                // The overlay alpha and this alpha sum to 1, so as the overlay darkens the content
                // fades equally.
                alpha = if (okno.value) 1f - transparencja.value else 1f
            }
        ) {
            tresc(zamknij)
        }
    }
}
