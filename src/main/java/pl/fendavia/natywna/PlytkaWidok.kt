/*
 * Renders one remote-control tile as a Compose box that sends its key combination, or a Spotify
 * command when p.sp is set, each time a press is released, and keeps repeating that command while
 * a tile with p.rep is held. Pressed and repeating state is remembered per service and key list.
 * Shared state in MediaStan and Sterowanie supplies the error, glow and play/pause display. A
 * play/pause tile flips its local playing flag on tap, then takes the value from Odtwarzacz only
 * after a 3-second window, so the tap is not overwritten at once.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.Plytka

@Composable
internal fun PlytkaWidok(
    serwis: String,
    p: Plytka,
    modifier: Modifier,
    ksztalt: Shape = Wzor.przycisk(),
    glowna: Boolean = false,
    tloZwykle: Color? = null,
    tresc: (@Composable (tekst: String, kolor: Color) -> Unit)? = null
) {
    // znacznik plytki: klucz stanow i obslugi dotyku
    val znacznik = "$serwis:${p.k.joinToString("+")}"
    var wcisnieta by remember(znacznik) { mutableStateOf(false) }
    var przewija by remember(znacznik) { mutableStateOf(false) }
    // auto-repeat przy trzymaniu: po 400 ms powtarza z rosnacym tempem
    val rep = p.rep
    if (rep != null) {
        // Keyed on wcisnieta, so a release cancels the running loop and restarts the effect, which
        // clears przewija and returns.
        LaunchedEffect(wcisnieta) {
            przewija = false
            if (!wcisnieta) return@LaunchedEffect
            delay(400)
            val start = SystemClock.uptimeMillis()
            while (true) {
                val sp = p.sp
                if (sp != null) MediaStan.spotify(sp, "") else Sterowanie.keys(p.k)
                przewija = true
                val trwa = SystemClock.uptimeMillis() - start
                // The delay falls linearly from rep.first to rep.second over 3 s of holding; for
                // rep (300, 80), 1500 ms in gives 300 - 1500*220/3000 = 190 ms, and from 3000 ms
                // on it stays at 80.
                delay(maxOf(rep.second.toLong(), rep.first - trwa * (rep.first - rep.second) / 3000))
            }
        }
    }
    // The tile counts as failed only while the last failed send recorded by Sterowanie carries
    // this tile's key.
    val blad = Sterowanie.bledne == znacznik
    val swieci = p.tog && MediaStan.swieci.contains(znacznik)
    val jestPauza = p.tog && p.napis == "Pauza"
    // stan Graj/Pauza
    val gra = MediaStan.leci[serwis] ?: false
    if (jestPauza) {
        // sync do CZASU TRWANIA STANU (nie zdarzenia) + przycisk wygrywa krotkie okno po kliknieciu
        val teraz = Odtwarzacz.dane
        LaunchedEffect(teraz, serwis) {
            if (teraz == null || !teraz.jest || teraz.serwis != serwis) return@LaunchedEffect
            // The window is 3000 ms minus the time since the last tap; a tap 1 s ago waits 2000
            // ms, and with no tap recorded the value is negative, so the sync applies at once.
            val okno = 3000L - (SystemClock.uptimeMillis() - (MediaStan.leciKlik[serwis] ?: 0L))
            if (okno > 0L) delay(okno)
            MediaStan.leci[serwis] = teraz.gra
        }
        // blad wysylki: odwroc lokalny stan play/pause
        LaunchedEffect(blad) { if (blad) MediaStan.leci[serwis] = !(MediaStan.leci[serwis] ?: false) }
    }
    // tlo: blad > przewija > wcisniete > swieci > tlo zwykle
    val bg = when {
        blad -> Kawa.blad
        przewija -> Kawa.ostrzezenie
        wcisnieta -> if (glowna) Kawa.kartaMocna else Kawa.akcent
        !swieci && !glowna -> tloZwykle ?: Kawa.kartaMocna
        else -> Kawa.akcent
    }
    // Below half opacity the standard text colour is used instead of one picked for bg.
    val fg = if (bg.alpha < 0.5f) Kawa.tekst else Kawa.na(bg)
    val mod = modifier
        .kosteczka(bg, ksztalt, bg == (tloZwykle ?: Kawa.kartaMocna))
        .pointerInput(znacznik) {
            awaitEachGesture {
                // With requireUnconsumed = false, presses already consumed by a parent still mark
                // the tile pressed.
                awaitFirstDown(requireUnconsumed = false)
                wcisnieta = true
                // A null result means the gesture was cancelled, so no command is sent; a hold on
                // a repeating tile still sends one more command on release.
                val puszczona = waitForUpOrCancellation() != null
                wcisnieta = false
                if (puszczona) {
                    if (jestPauza) {
                        // The flip plus timestamp opens the window during which the sync effect
                        // holds off.
                        MediaStan.leci[serwis] = !(MediaStan.leci[serwis] ?: false)
                        MediaStan.leciKlik[serwis] = SystemClock.uptimeMillis()
                    }
                    val sp = p.sp
                    if (sp != null) MediaStan.spotify(sp, "") else Sterowanie.keys(p.k)
                }
            }
        }
    Box(mod, contentAlignment = Alignment.Center) {
        // Label priority: error text first, then Graj/Pauza from the playing flag, then the
        // glowing label if present, else the normal label.
        val napis = when {
            blad -> "Błąd"
            jestPauza -> if (gra) "Pauza" else "Graj"
            swieci && p.napis2 != null -> p.napis2!!
            else -> p.napis
        }
        if (tresc != null) {
            // tresc wlasna zamiast ikony i napisu
            tresc(napis, fg)
        } else Row(Modifier.padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // In the error state only the text is shown, without an icon.
            if (!blad) {
                if (jestPauza) IkonaGrajPauza(gra, fg, 18.dp)
                else Wyglad.ikonaPlytki(napis)?.let { Ik(it, fg, rozmiar = 18.dp) }
            }
            Text(trPlytka(napis),
                color = fg,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1)
        }
    }
}
