/*
 * Builds the drawing screen. It picks the drawing for the current orientation from RysujStan,
 * connects RysujStan when the screen appears and disconnects it when the screen goes away, and
 * places the sheet, an overlay, a close button and a toolbar. In landscape the sheet and overlay
 * share a weighted box beside a narrow 44dp column, and that column passes its button size down
 * through LocalGuzik. In portrait the sheet fills the top and the toolbar is a row beneath it. A
 * nullable message, komunikat, is shared by both parts: the toolbar writes its result to it, and
 * the overlay can set it or clear it.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import pl.fendavia.lacze.Rysunek

private const val NOWA_KRESKA_MS = 350L
private const val NOWA_KRESKA_PUNKTOW = 6
private val TUSZ = Color(0xFF1B1B1B)

// Kolory rysunku z pełną nieprzezroczystością; Opcje.rysKolor i kolor kreski to indeksy w tej liście.
internal val KOLORY: List<Color> = Rysunek.KOLORY.map { Color(it.toLong() or 0xFF000000L) }

// Rozmiar guzików paska.
private val LocalGuzik: ProvidableCompositionLocal<Dp> = compositionLocalOf { 44.dp }

/**
 * zamknij runs from either x button, so the caller decides what closing means.
 */
@Composable
fun EkranRysuj(zamknij: () -> Unit) {
    // This is read from the configuration, so a rotation recomposes the screen and switches the
    // drawing shown.
    val lezaca = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Osobny rysunek dla każdej orientacji.
    val rysunek = if (lezaca) RysujStan.lezaca else RysujStan.stojaca

    // The key is Unit, so this runs once while the screen stays composed; recomposing after a
    // rotation does not reconnect.
    DisposableEffect(Unit) {
        RysujStan.polacz()
        onDispose { RysujStan.rozlacz() }
    }

    // Null means no message is shown. The overlay's koniec callback always resets it to null.
    val panel = remember { mutableStateOf<String?>(null) }
    var komunikat by panel
    BackHandler(enabled = true) {
        if (komunikat != null) komunikat = null else zamknij()
    }

    // The same overlay is built once for each composition and used by both layouts, and it always
    // sees the current drawing and orientation.
    val nakladka: @Composable BoxScope.() -> Unit = {
        ekranContent(rysunek, lezaca, panel)
    }

    // W poziomie chowamy paski systemowe; wracają chwilowo po przeciągnięciu od krawędzi.
    val widok = LocalView.current
    // The key is lezaca, so a rotation disposes the old effect before the new one runs. For
    // example, going from landscape to portrait first shows the bars again, and then the portrait
    // run does nothing.
    DisposableEffect(lezaca) {
        // If the context is not an Activity, s is null and every call below is skipped.
        val okno = (widok.context as? Activity)?.window
        val s = if (okno != null) WindowCompat.getInsetsController(okno, widok) else null
        if (lezaca) {
            s?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            s?.hide(WindowInsetsCompat.Type.systemBars())
        }
        onDispose {
            if (lezaca) {
                s?.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // The background is set before the insets padding, so the colour reaches under the system bars
    // while the content stays clear of them.
    Box(
        Modifier.fillMaxSize().background(Kawa.tlo).safeDrawingPadding()
            .padding(if (lezaca) 4.dp else 8.dp)
    ) {
        if (lezaca) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    // Proporcja kartki z opcji; przy zerze kartka wypełnia całe pole.
                    val ramKs = Opcje.rysEkran.toFloat()
                    Kartka(
                        rysunek,
                        if (ramKs > 0f) Modifier.aspectRatio(ramKs) else Modifier.fillMaxSize(),
                    )
                    // The overlay is placed after Kartka, so it is drawn above the sheet.
                    nakladka()
                }
                // Wielkość guzików paska dopasowana do wysokości ekranu.
                BoxWithConstraints(
                    Modifier.fillMaxHeight().width(44.dp)
                ) {
                    // For example, a maxHeight of 400dp gives 400/8 − 3 = 47dp, which is capped to
                    // 40dp; a maxHeight of 280dp gives 32dp.
                    val guzik = minOf(40.dp, maxHeight / 8 - 3.dp)
                    CompositionLocalProvider(LocalGuzik provides guzik) {
                        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Guzik("x") { zamknij() }
                            // The toolbar gets the current message and writes its result back into
                            // the shared state.
                            Pasek(rysunek, lezaca, komunikat) { wynik -> komunikat = wynik }
                        }
                    }
                }
            }
        } else {
            // Pionowo: kartka z przyciskiem x w rogu, pasek pod nią.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    Kartka(rysunek, Modifier.fillMaxSize())
                    // The x button is declared after the sheet, so it sits on top of it, and the
                    // overlay after that covers both.
                    Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                        Guzik("x") { zamknij() }
                    }
                    nakladka()
                }
                // Nothing provides LocalGuzik here, so the toolbar buttons take the default 44dp
                // inside this fixed 48dp row.
                Row(
                    Modifier.fillMaxWidth().height(48.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) { Pasek(rysunek, lezaca, komunikat) { komunikat = it } }
            }
        }
    }
}
