/*
 * Draws a finger-draggable horizontal strip of service entries, with a row of dots under it that
 * marks the active one. A fractional position state drives which entries are drawn and how large,
 * bright and far shifted each one is. The gesture handler, the settling helper and the drawing
 * code all share the position, the dragging flag, the przes flag and a one-slot job holder. When
 * the active entry or the list size changes, a launched effect asks the strip to settle on that
 * index unless a finger is dragging it.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import pl.fendavia.lacze.MediaDane
import kotlin.math.abs

/** Karuzela serwisow przesuwana palcem, a pod nia kropki wskazujace aktywny serwis. */
@Composable
internal fun Karuzela(items: List<String>, aktywna: String) {
    // The pointerInput(Unit) block starts only once, so it reads the list through this state to
    // see later changes.
    val itemsRef = rememberUpdatedState(items)
    // indexOf gives -1 when aktywna is missing, so the strip then falls back to the first entry.
    val idx = items.indexOf(aktywna).coerceAtLeast(0)
    // The remember only seeds the start position; later changes of idx reach it through the settle
    // effect.
    val posState = remember { mutableStateOf(idx.toFloat()) }
    val pos by posState
    val ciagnietyState = remember { mutableStateOf(false) }
    val ciagniety by ciagnietyState
    val przesState = remember { mutableStateOf(false) }
    val przes by przesState
    val scope = rememberCoroutineScope()
    // biezace zadanie osiadania karuzeli
    val animRef = remember { arrayOfNulls<Job>(1) }
    val osiadz: (Float) -> Unit = { celf -> karuzelaOsiadz(animRef, scope, posState, celf) }
    // osiadz is rebuilt on every composition, and the long-lived gesture block reads the newest
    // one through this state.
    val osiadzTeraz = rememberUpdatedState(osiadz)
    // po zmianie aktywnego serwisu karuzela osiada na nim, chyba ze palec ja wlasnie ciagnie
    LaunchedEffect(idx, items.size) {
        // A drag in progress wins over the change of selection, so the position is left alone.
        if (!ciagniety) osiadz(idx.toFloat())
    }
    val odstep = 130.dp
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clipToBounds()
                .pointerInput(Unit) {
                    // Spacing, overdrag and margin are converted to pixels inside the pointer
                    // scope with the current density.
                    val odstepPx = odstep.toPx()
                    val przeciazeniePx = 84.dp.toPx()
                    val marginesPx = 8.dp.toPx()
                    awaitEachGesture { karuzelaGest(animRef, odstepPx, przeciazeniePx, marginesPx, posState, ciagnietyState, przesState, itemsRef, osiadzTeraz) }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The same 130 dp spacing, converted here for the offset lambda of each entry.
            val odstepPx = with(LocalDensity.current) { odstep.toPx() }
            items.forEachIndexed { i, it ->
                val dyst = abs(i - pos)
                // elementy dalekie od biezacej pozycji nie sa rysowane
                if (dyst > 2.6f) return@forEachIndexed
                // Closeness weight. For example, with pos 1.3 entry 1 has distance 0.3 and n 0.7,
                // while entry 3 has distance 1.7 and n 0.
                val n = (1f - dyst).coerceIn(0f, 1f)
                val s = MediaDane.serwis(it)
                // An entry gets the accent look only when przes is set and it is the active entry.
                val sel = przes && it == aktywna
                val kolor = if (sel) Kawa.naAkcencie else lerp(Kawa.tekstCichy, Kawa.tekst, n)
                // The background blends from 40% to 100% of the way toward the card colour as n
                // rises.
                val logoNormal = lerp(Kawa.tlo, Kawa.karta, 0.4f + 0.6f * n)
                // Because far entries are skipped, call order shifts while dragging, so keying by
                // name keeps each entry's composition stable.
                key(it) {
                    // The height grows from 44 to 58 dp and the width from 96 to 150 dp as n goes
                    // from 0 to 1.
                    val wysokosc = (44 + 14 * n).dp
                    Box(
                        Modifier
                            .align(Alignment.Center)
                            .offset { karuzelaPozycjaPrzesuniecia(i, odstepPx, posState, this) }
                            .size(width = (96 + 54 * n).dp, height = wysokosc)
                            .kosteczka(if (sel) Kawa.akcent else logoNormal, Wzor.przycisk(wysokosc), obrys = !sel),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Ik(ikonaZakladki(s), if (sel) kolor else lerp(Kawa.tekstCichy, Kawa.akcent, n), rozmiar = 20.dp)
                            // When MediaDane.serwis finds no service, the label falls back to the
                            // translated sliders text.
                            Text(s?.krotka ?: tr("Suwaki", "Sliders"), color = kolor, fontSize = (13 + 3 * n).sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                        }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            items.forEach { it ->
                val akt = it == aktywna
                // The active dot is drawn as a wider 16 dp pill in the accent colour.
                Box(Modifier.size(if (akt) 16.dp else 6.dp, 6.dp).background(if (akt) Kawa.akcent else Kawa.linia, Wyglad.R_PELNY))
            }
        }
    }
}
