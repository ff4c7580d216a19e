/*
 * Builds the media screen, where the selected tab shows either the slider panel or a service card,
 * with a tab carousel or fan for switching. While the screen is shown, a loop checks what is
 * playing every 2 s and passes each result to MediaUniStan. It may also move MediaStan to a tab
 * for sources that have newly started. MediaUniStan is entered at start and whenever the app is
 * not in the foreground, and it is left on dispose.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import pl.fendavia.lacze.MediaDane
import pl.fendavia.lacze.Serwis
import pl.fendavia.lacze.TerazGraLogika


@Composable
fun EkranMedia(poziom: Boolean) {
    val zakladki = MediaStan.zakladki()
    // karta spoza listy zakładek → suwaki
    val wybrana = MediaStan.karta.takeIf { it in zakladki } ?: "suwaki"
    LaunchedEffect(Unit) { Sterowanie.ustawPisanie(false) }

    // co 2 s sprawdza, co gra; nowo grające źródła mogą przełączyć kartę
    LaunchedEffect(Unit) {
        // start records whether the screen was entered with a tab already chosen, and the flag is
        // cleared at once so that later entries start fresh.
        var was: List<String>? = null; var start = MediaStan.wejscieWybrane
        MediaStan.wejscieWybrane = false
        MediaUniStan.wejscie()
        while (true) {
            if (Zasoby.pierwszyPlan && Pilot.zalogowany) {
                val karta = MediaStan.karta
                // If the call takes more than 10 s it gives null, which skips this round and keeps
                // the previous list in was.
                var act = withTimeoutOrNull(10000) { graja() }
                if (act != null) {
                    MediaUniStan.krok(act)
                    // bez poprzedniego stanu: przy wejściu z wybraną kartą nic nie jest „nowe"
                    val gained = if (was == null) { if (start) emptyList() else act } else act.filter { it !in was!! }
                    // The tab is read before the poll, so a tab the user picks while the call is
                    // running is never overridden.
                    if (Sterowanie.ekran == "media" && MediaStan.karta == karta) {
                        if ("media" in MediaStan.zakladki()) {
                            if ((gained.isNotEmpty() || was == null && !start) && karta != "media")
                                MediaStan.wybierz("media")
                        } else {
                            TerazGraLogika.kartaWejscia(gained, karta, MediaStan.zakladki())
                                ?.let { MediaStan.wybierz(it) }
                        }
                    }
                    was = act; start = false
                }
            } else if (!Zasoby.pierwszyPlan) {
                MediaUniStan.wejscie()
                // Resetting was makes the next successful poll compute gained as on the first
                // poll.
                was = null
            }
            delay(TerazGraLogika.ODSWIEZ_MS)
        }
    }
    DisposableEffect(Unit) { onDispose { MediaUniStan.wyjscie() } }

    val wachlarz = MediaStan.zakl == "wachlarz"

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        val sl = MediaDane.serwis(wybrana)  // null → suwaki
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (sl == null) {
                Suwaki()
                if (wachlarz) Wachlarz(zakladki, wybrana, Modifier.align(Alignment.BottomStart).padding(10.dp))
            } else {
                // Keying by service id gives each service its own card state instead of carrying
                // over the previous card's state.
                key(sl.id) {
                    if (sl.id == "media") KartaMedia(poziom, if (wachlarz) zakladki else null)
                    else KartaSerwisu(sl, poziom, if (wachlarz) zakladki else null)
                }
            }
        }
        // The carousel is hidden in fan mode, where the fan or the card receives the tab list
        // instead.
        if (!wachlarz && (!MediaStan.klawBober() || poziom)) Karuzela(zakladki, wybrana)
    }
    if (MediaStan.serwisyOkno) OknoSerwisow()
}

internal fun ikonaZakladki(sl: pl.fendavia.lacze.Serwis?) = ikonaSerwisu(sl?.id)

/** Ikona serwisu wg id; brak id → "sliders-horizontal", nieznane id → "music". */
fun ikonaSerwisu(id: String?): String = when (id) {
    null -> "sliders-horizontal"
    "youtube" -> "circle-play"; "netflix" -> "film"; "prime" -> "tv"
    "disney" -> "sparkles"; "hbomax" -> "monitor"; "appletv" -> "tv-minimal"
    "spotify" -> "audio-lines"; "amazonmusic" -> "disc-3"; "applemusic" -> "music-2"
    "media" -> "clapperboard"; "suwaki" -> "sliders-horizontal"; else -> "music"
}
