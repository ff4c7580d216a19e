/*
 * Holds the carousel's shared state and the card fan at the bottom of the media screen. Carousel
 * offset, visibility and selection live in MutableState values that callers own and pass to thin
 * accessors, and settling animates the offset to a target while keeping at most one such animation
 * running through slot 0 of a caller-owned Job array. Wachlarz is a button showing the current
 * card. A tap toggles a stack of rows above it, while dragging upward opens the stack, highlights
 * the row under the finger and acts on that row when the finger lifts.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.fendavia.lacze.MediaDane
import pl.fendavia.lacze.Serwis
import kotlin.math.roundToInt

internal fun karuzelaPrzesuniecie(s: MutableState<Float>) = s.value

internal fun ustawKaruzelaPrzesuniecie(s: MutableState<Float>, v: Float) { s.value = v }

private fun karuzelaWidoczna(s: MutableState<Boolean>) = s.value
internal fun ustawKaruzelaWidoczna(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun karuzelaZaznaczona(s: MutableState<Boolean>) = s.value
internal fun ustawKaruzelaZaznaczona(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * The Animatable starts from the current offset on every call, so a settle continues from wherever
 * the offset was left, and each animation frame writes its value back into the shared state.
 */
private suspend fun karuzelaOsiadzAnimacja(cel: Float, przesuniecie: MutableState<Float>) {
    Animatable(karuzelaPrzesuniecie(przesuniecie)).animateTo(cel) {
        ustawKaruzelaPrzesuniecie(przesuniecie, value)
    }
}

/** Dociąga karuzelę do celu; wcześniej uruchomione dociąganie jest przerywane. */
internal fun karuzelaOsiadz(
    animatory: Array<Job?>,
    scope: CoroutineScope,
    przesuniecie: MutableState<Float>,
    cel: Float,
) {
    // Cancelling the previous job first means only one settle writes the offset at a time; the job
    // stays in slot 0 so the next call can cancel it.
    animatory[0]?.cancel()
    animatory[0] = scope.launch {
        karuzelaOsiadzAnimacja(cel, przesuniecie)
    }
}

/** Przesunięcie kafelka karuzeli względem bieżącego położenia karuzeli. */
internal fun karuzelaPozycjaPrzesuniecia(i: Int, szerokoscPx: Float, przesuniecie: MutableState<Float>, density: Density): IntOffset {
    // Worked example: tile 3 with offset 1.5 and width 400 px gives (3 - 1.5) * 400 = 600 px to
    // the right, and a tile whose index equals the offset sits at 0.
    val wzgledem = i - karuzelaPrzesuniecie(przesuniecie)
    return IntOffset((wzgledem * szerokoscPx).roundToInt(), 0)
}

/** Wachlarz kart: przycisk z bieżącą kartą, nad którym po rozwinięciu stają wiersze
 *  bieżącej karty i pozostałych kart w odwrotnej kolejności. */
@Composable
internal fun Wachlarz(ids: List<String>, karta: String, modifier: Modifier) {
    var otw by remember { mutableStateOf(false) }
    // -1 means no row is under the finger.
    var podPalcem by remember { mutableStateOf(-1) }
    val serwis: Serwis? = MediaDane.serwis(karta)
    // Example: ids [a, b, c] with karta b that has a service gives [(b, true), (c, false), (a,
    // false)]; without a service, b is left out entirely.
    val wiersze = (if (serwis != null) listOf(karta to true) else emptyList()) +
        ids.filter { it != karta }.reversed().map { it to false }
    // The pointerInput block is keyed on Unit and is never restarted, so it reads the row list
    // through this updated state to see the latest rows.
    val wierszeTeraz by rememberUpdatedState(wiersze)
    val wykonaj = remember {
        { w: Pair<String, Boolean> ->
            Sterowanie.wibruj(10L)
            // Rows flagged true open the card's service; rows flagged false select another card.
            if (w.second) {
                val serwisWiersza = MediaDane.serwis(w.first)
                if (serwisWiersza != null) {
                    MediaStan.otworz(serwisWiersza)
                }
            } else {
                MediaStan.wybierz(w.first)
            }
        }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (otw) {
            // Rows are emitted in reverse, so index 0 sits lowest, next to the button, which
            // matches the drag index that counts upward from the button.
            for (i in wiersze.indices.reversed()) {
                val w = wiersze[i]
                key(w.first, w.second) {
                    WierszWachlarza(w.first, w.second, i == podPalcem) {
                        wykonaj(w)
                        otw = false
                    }
                }
            }
        }
        // The chevron points down (180°) while closed and up while open, turning over 200 ms.
        val strzalka by animateFloatAsState(
            if (otw) 0f else 180f,
            tween(200),
            label = "wachlarzStrzalka",
        )
        Row(
            Modifier
                .height(48.dp)
                .kosteczka(Kawa.karta, Wzor.przycisk(48.dp))
                .padding(start = 12.dp, end = 12.dp)
                .pointerInput(Unit) {
                    // Each 50 dp of upward travel beyond the 10 dp threshold moves the highlight
                    // one row.
                    val wysokoscWiersza = 50.dp.toPx()
                    val prog = 10.dp.toPx()
                    awaitEachGesture {
                        val dotyk = awaitFirstDown()
                        var przeciaga = false
                        while (true) {
                            // The loop ends when this pointer disappears from the event or is
                            // lifted.
                            val zmiana = awaitPointerEvent().changes.firstOrNull { it.id == dotyk.id } ?: break
                            if (!zmiana.pressed) break
                            // Odległość palca w górę od miejsca dotknięcia
                            val wGore = dotyk.position.y - zmiana.position.y
                            // Crossing the threshold once turns the touch into a drag and opens
                            // the fan.
                            if (!przeciaga && wGore > prog) {
                                przeciaga = true
                                otw = true
                            }
                            if (przeciaga) {
                                // Example at density 1: a finger 75 px above the touch point gives
                                // (75 - 10) / 50 = 1.3, so row 1. An index beyond the list clears
                                // the highlight.
                                val indeks = ((wGore - prog) / wysokoscWiersza).toInt()
                                podPalcem = if (indeks in wierszeTeraz.indices) indeks else -1
                                zmiana.consume()
                            }
                        }
                        // A drag that ends on a row runs it and closes the fan, and a drag that
                        // ends off every row leaves the fan open. A touch that never crossed the
                        // threshold acts as a tap and toggles the fan.
                        if (przeciaga) {
                            val wybrany = wierszeTeraz.getOrNull(podPalcem)
                            if (wybrany != null) {
                                wykonaj(wybrany)
                                otw = false
                            }
                        } else {
                            otw = !otw
                        }
                        // The highlight is cleared after every gesture, whatever its outcome.
                        podPalcem = -1
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Ik(ikonaZakladki(serwis), Kawa.akcent, Modifier, 20.dp)
            // The label is hidden when Wyglad.bezNapisow is set and falls back to
            // "Suwaki"/"Sliders" when the card has no service.
            if (!Wyglad.bezNapisow) {
                Text(
                    serwis?.krotka ?: tr("Suwaki", "Sliders"),
                    color = Kawa.tekst,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
            Ik("chevron-down", Kawa.akcent, Modifier.graphicsLayer { rotationZ = strzalka }, 16.dp)
        }
    }
}

/** Wiersz wachlarza: ikona i nazwa karty; wiersz bieżącej karty ([otworz]) otwiera jej serwis.
 *  Przytrzymany wiersz innej karty przesuwa się w górę i w dół (kolejność kart). */
@Composable
private fun WierszWachlarza(id: String, otworz: Boolean, podPalcem: Boolean, klik: () -> Unit) {
    val serwis = MediaDane.serwis(id)
    val trzyma = remember { mutableStateOf(false) }
    val klikTeraz = rememberUpdatedState(klik)
    // A row is lit while the drag from the fan button points at it, or while it is held to move.
    val zapalony = podPalcem || trzyma.value
    val kolor = if (zapalony) Kawa.naAkcencie else Kawa.tekst
    Row(
        Modifier
            .height(44.dp)
            .kosteczka(if (zapalony) Kawa.akcent else Kawa.karta, Wzor.przycisk(44.dp), !zapalony)
            .pointerInput(id, otworz) {
                // 44 dp row plus the 6 dp gap: one step of reordering per 50 dp of movement.
                val stuk = 10.dp.toPx()
                val rzad = 50.dp.toPx()
                awaitEachGesture { wierszWachlarzaDrag(otworz, stuk, rzad, id, trzyma, klikTeraz) }
            }
            .padding(start = 12.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik(if (otworz) "chevrons-right" else ikonaZakladki(serwis),
            if (zapalony) Kawa.naAkcencie else Kawa.akcent, Modifier, 18.dp)
        if (!Wyglad.bezNapisow) {
            val nazwa = serwis?.krotka ?: tr("Suwaki", "Sliders")
            Text(
                if (otworz) tr("Otwórz $nazwa", "Open $nazwa") else nazwa,
                color = kolor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
