/*
 * Draws a full-width draggable card only when ramka is true, writing the card's measured height
 * into ikonaPx and passing vertical drag distances to rosnieUstaw. A lifecycle observer keeps a
 * resumed flag in step with the host screen. The card's content comes from CzescOkna, which is
 * given the current ProgramStan.teraz value.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import pl.fendavia.lacze.NaWierzchu

@Composable
internal fun KartaRosnie(ramka: Boolean, wAutomacie: Boolean, ikonaPx: MutableState<Float>, otwartyIso: Color) {
    // When ramka is false nothing is composed, so no height is reported, no drag is handled and no
    // lifecycle observer is registered.
    if (!ramka) return
    Box(
        modifier = Modifier.fillMaxWidth()
            // remembers the measured height of the window
            .onSizeChanged { ikonaPx.value = it.height.toFloat() }
            .pointerInput(Unit) {
                // Each move adds its delta to rosnieStart() and clamps the sum at zero. dy is
                // truncated toward zero, so a 0.8 px move adds nothing. With a start of 10 and a
                // delta of -25.4, the sum is -15, which is stored as 0.
                detectVerticalDragGestures { _, dy ->
                    rosnieUstaw((rosnieStart() + dy.toInt()).coerceAtLeast(0))
                }
            }
            .padding(top = if (wAutomacie) 8.dp else 2.dp, bottom = if (wAutomacie) 2.dp else 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        val ekran = LocalLifecycleOwner.current
        // tracks whether the hosting screen is currently resumed
        var wEkranie by remember { mutableStateOf(ekran.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
        // Keyed on the lifecycle owner, so a change of owner removes the old observer in onDispose
        // before a new one is added.
        DisposableEffect(ekran) {
            // Only ON_RESUME and ON_PAUSE change the flag; every other event leaves it as it is.
            val obs = LifecycleEventObserver { _, zdarz ->
                if (zdarz == Lifecycle.Event.ON_RESUME) wEkranie = true
                else if (zdarz == Lifecycle.Event.ON_PAUSE) wEkranie = false
            }
            ekran.lifecycle.addObserver(obs)
            onDispose { ekran.lifecycle.removeObserver(obs) }
        }
        // restarted whenever the resumed state changes
        LaunchedEffect(wEkranie) {
            while (wEkranie) {
                delay(1_000)
            }
        }
        val nw: NaWierzchu? = ProgramStan.teraz
        // The trailing callback sets the stored value back to whatever rosnieStart() returns.
        CzescOkna(nw, otwartyIso) {
            rosnieUstaw(rosnieStart())
        }
    }
}

/**
 * Część karty z oknem na wierzchu komputera: ikona i nazwa programu, znacznik otwartego okna w
 * barwie [otwartyIso] i przyciski okna (zwiń, powiększ, zamknij); strzałka zwija kartę ([zwin]).
 * Bez okna na wierzchu karta mówi, że widać pulpit.
 */
@Composable
fun CzescOkna(nw: NaWierzchu?, otwartyIso: Color, zwin: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (nw != null) {
            Box(Modifier.size(8.dp).background(otwartyIso, CircleShape))
            IkonaPozycji(nw.nazwa, obrazProgramu(nw.id), 26.dp)
        }
        Text(
            nw?.nazwa ?: tr("Pulpit (żaden program)", "Desktop (no program)"),
            Modifier.weight(1f),
            color = if (nw != null) Kawa.tekst else Kawa.tekstCichy, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (nw != null) {
            PrzyciskOkna("minus", tr("Zwiń okno", "Minimize")) { ProgramStan.zwin() }
            PrzyciskOkna("maximize", tr("Powiększ okno", "Maximize")) { ProgramStan.powieksz() }
            PrzyciskOkna("x", tr("Zamknij okno", "Close window")) { ProgramStan.zamknij(nw) }
        }
        PrzyciskOkna("chevron-up", tr("Zwiń kartę", "Collapse card"), zwin)
    }
}

@Composable
private fun PrzyciskOkna(ikona: String, opis: String, klik: () -> Unit) {
    Box(
        Modifier.size(40.dp).clickable(onClickLabel = opis) { Sterowanie.wibruj(10); klik() },
        contentAlignment = Alignment.Center,
    ) { Ik(ikona, Kawa.tekst, rozmiar = 20.dp) }
}
