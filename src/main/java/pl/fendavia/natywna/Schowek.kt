/*
 * Composables for the clipboard screen. EkranSchowek starts history refreshing and the history
 * window, lays out the clipboard zones, and closes both the history and clipboard windows when it
 * leaves composition. TekstDoKomputera keeps the typed text in local state and posts it to
 * /api/clipboard through Pilot.obok. Each successful send increments a counter, and LotKartki
 * watches that counter to play the flying clipboard icon and the check mark over the button.
 * WierszPliku draws one file row with a download button and a delete button that needs two taps.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import pl.fendavia.lacze.Wynik

/**
 * EKRAN SCHOWKA: odświeżanie i okno historii oraz strefy schowka.
 */
@Composable
fun EkranSchowek() {
    HistoriaOdswiezanie()
    OknoHistorii()
    // Po opuszczeniu ekranu schowka zamyka okna historii i schowka.
    DisposableEffect(Unit) {
        // onDispose runs only when EkranSchowek leaves composition, so the two windows stay open
        // while the screen is shown.
        onDispose {
            HistoriaStan.zamknij()
            SchowekStan.zamknij()
        }
    }
    StrefySchowkaEkran()
}

// Pole tekstu dla schowka komputera: „Wklej z telefonu” i „Wyślij do komputera”.
@Composable
fun TekstDoKomputera() {
    // Held with remember, so the text lasts across recompositions but is lost when the composable
    // leaves composition.
    var tekst by remember { mutableStateOf("") }
    // Licznik WYSŁAŃ — od niego lot kartki ma swój start (patrz LotKartki),
    // a nie od samego „wysyłam”: lot mówi PRAWDĘ dopiero po sukcesie.
    var lot by remember { mutableIntStateOf(0) }
    // Tekst wklejony / wpisany, który trafi do schowka KOMPUTERA.
    Text(tr("Tekst do schowka komputera", "Text for the computer's clipboard"),
        color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // Every edit is cut to 20000 characters, so pasting longer text keeps only its first 20000.
    // The paste button at the next row applies the same cap.
    OutlinedTextField(value = tekst, onValueChange = { tekst = it.take(20000) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp, max = 160.dp))
    Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        MalyPrzycisk(tr("Wklej z telefonu", "Paste from phone"), Modifier.weight(1f)) {
            tekst = Sterowanie.zTelefonu().take(20000)
        }
        // „Wyślij do komputera” Z KARTKĄ: lot ikony schowka + ptaszek sukcesu.
        // Animacja idzie tylko po udanym wysłaniu.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            MalyPrzycisk(tr("Wyślij do komputera", "Send to computer"), Modifier.fillMaxSize()) {
                // Empty text returns before any request, so the counter and the field stay
                // unchanged.
                if (tekst.isEmpty()) return@MalyPrzycisk
                // Any result other than Wynik.Ok shows the error message with its flag set to
                // true. The text stays in the field, so the user can send it again.
                Pilot.obok("POST", "/api/clipboard", JSONObject().put("text", tekst)) { w ->
                    if (w is Wynik.Ok) {
                        tekst = ""
                        // Changing lot changes the key of LaunchedEffect in LotKartki. For
                        // example, going from 0 to 1 starts exactly one flight.
                        lot++
                        Sterowanie.pokaz(tr("Tekst jest w schowku komputera ✓", "The text is on the computer's clipboard ✓"))
                    } else {
                        Sterowanie.pokaz(tr("Nie udało się wysłać", "Couldn't send"), true)
                    }
                }
            }
            // LotKartki is placed after the button inside the same Box, so its overlay draws on
            // top and is aligned through this BoxScope.
            LotKartki(this, lot)
        }
    }
    // Podpowiedź uczy skrótu bez dokładania czynności (brak auto-wklejenia).
    Text(tr("Bez wklejania: na komputerze Ctrl+V.", "No auto-paste: Ctrl+V on the computer."), color = Kawa.tekstCichy, fontSize = 12.sp)
}

// Wiersz pliku: nazwa, rozmiar, pobieranie i kasowanie z potwierdzeniem.
@Composable
fun WierszPliku(p: Pliki.Plik) {
    // Potwierdzenie kasowania: „Usuń?” trwa 3 s, potem samo gaśnie,
    // żeby przypadkowy klik nie skasował pliku.
    val pytamUsun = remember(p.nazwa) { mutableStateOf(false) }
    // Keyed on the flag. When it turns true, the effect waits 3000 ms and resets it. If a second
    // tap clears it first, the key changes and the pending delay is cancelled.
    androidx.compose.runtime.LaunchedEffect(pytamUsun.value) {
        if (pytamUsun.value) { kotlinx.coroutines.delay(3000); pytamUsun.value = false }
    }
    Row(Modifier.fillMaxWidth().background(Kawa.kartaMocna.copy(alpha = 0.5f), Wzor.przycisk(56.dp))
            .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(pl.fendavia.lacze.StrefySchowka.czystaNazwa(p.nazwa), color = Kawa.tekst, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(Pliki.rozmiar(p.rozmiar), color = Kawa.tekstCichy, fontSize = 12.sp)
        }
        // Dwa przyciski o rozmiarze 48 dp: pobierz i usuń.
        PrzyciskKostka(etykieta = null, ikona = "download", modifier = Modifier.width(48.dp), wysokosc = 48.dp) { Pliki.pobierz(p.nazwa, p.rozmiar) }
        // Kasowanie: jeden tap pyta („Usuń?”), drugi kasuje plik.
        PrzyciskKostka(
            ikona = "trash-2",
            etykieta = if (pytamUsun.value) tr("Usuń?", "Delete?") else null,
            modifier = Modifier.width(if (pytamUsun.value) 76.dp else 48.dp),
            czerwony = pytamUsun.value,
            wysokosc = 48.dp
        ) {
            // The flag is reset before Pliki.usun, so the row leaves the question state as the
            // delete starts.
            if (pytamUsun.value) { pytamUsun.value = false; Pliki.usun(p.nazwa) }
            else pytamUsun.value = true
        }
    }
}

@Composable
private fun LotKartki(scope: BoxScope, ile: Int) {
    // Icon state and check-mark state are separate Animatables, so the check can still be shown
    // when the flight is skipped.
    val anim = remember { Animatable(0f) }     // 0 = start lotu … 1 = doleciało
    val puka = remember { Animatable(0f) }     // 0 = brak ptaszka … 1 = pełny ptaszek
    // Wartość licznika z pierwszej kompozycji — przy niej lot nie rusza.
    val widzialem = remember { intArrayOf(ile) }
    androidx.compose.runtime.LaunchedEffect(ile) {
        if (ile == widzialem[0]) return@LaunchedEffect
        // With mniejRuchu set, the flight is skipped and only the check mark appears.
        if (!Opcje.mniejRuchu) {
            anim.snapTo(0f)
            anim.animateTo(1f, tween(650, easing = FastOutSlowInEasing))
        }
        // Sukces → pokaż ptaszek, po chwili go schowaj.
        puka.snapTo(1f)
        // The check stays fully visible for 900 ms before it hides.
        kotlinx.coroutines.delay(900)
        if (!Opcje.mniejRuchu) puka.animateTo(0f, tween(250))
        else puka.snapTo(0f)
        // Resetting to 0 hides the icon, because it is drawn only while t is strictly between 0
        // and 1.
        anim.snapTo(0f)
    }
    val t = anim.value
    if (t > 0f && t < 1f) {
        // Lecąca ikona schowka.
        Ik("clipboard", Kawa.akcent,
            with(scope) { Modifier.align(Alignment.Center) }.graphicsLayer {
                // Ślizg w prawo i w górę, z obrotem, zmniejszaniem i zanikaniem.
                translationX = 28.dp.toPx() * t
                // The icon moves on an upward arc. At t = 0.5 the offset is −35 dp + (−7.5 dp) =
                // −42.5 dp, and at t = 1 it ends at −70 dp.
                translationY = -70.dp.toPx() * t + (30.dp.toPx() * t * (1f - t)) * -1f
                // The tilt reaches its largest value, −14 degrees, at t = 0.5 and is back to 0 at
                // both ends.
                rotationZ = kotlin.math.sin(Math.PI.toFloat() * t) * -14f
                // The icon shrinks linearly from full size to 0.35 at t = 1.
                val s = 1f - 0.65f * t
                scaleX = s; scaleY = s
                // The icon stays opaque until t = 0.6, then fades linearly. At t = 0.8 the alpha
                // is 0.5.
                alpha = if (t < 0.6f) 1f else 1f - (t - 0.6f) / 0.4f
            }, 22.dp)
    }
    // Ptaszek sukcesu przy prawej krawędzi przycisku.
    if (puka.value > 0f) {
        Ik("check", Kawa.ok,
            with(scope) { Modifier.align(Alignment.CenterEnd) }.padding(end = 10.dp).graphicsLayer {
                alpha = puka.value
                // The check grows from 0.7 to full size as puka rises from 0 to 1.
                val s = 0.70f + 0.30f * puka.value
                scaleX = s; scaleY = s
            }, 20.dp)
    }
}
