/*
 * Builds the media remote card and its button rows in Compose. KartaMedia reads the active service
 * from MediaUniStan.serwisKarty() and crossfades to that service's card, falling back to the "uni"
 * key and MediaUniStan.UNI. RzadUni and WiecejUni lay out rows of KostkaUni tiles that all share
 * the same prog value. Each tile asks MediaUni.umie(prog, co) whether the action is available and
 * dims itself when it is not. On release it sends its action name to MediaUniStan.ster.
 */
package pl.fendavia.natywna

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.MediaDane
import pl.fendavia.lacze.MediaUni

@Composable
fun KartaMedia(poziom: Boolean, wachlarz: List<String>?) {
    val serwis = MediaUniStan.serwisKarty()
    // A null service maps to "uni", so the crossfade always has a non-null target. With
    // Opcje.mniejRuchu the tween lasts 0 ms and the switch is instant; otherwise it lasts 320 ms.
    Crossfade(
        targetState = serwis ?: "uni",
        modifier = Modifier.fillMaxSize(),
        animationSpec = tween(if (Opcje.mniejRuchu) 0 else 320),
        label = "kartaMedia"
    ) { klucz ->
        val pozycje = MediaDane.serwis(klucz) ?: MediaUniStan.UNI
        // Keying on pozycje.id drops remembered state inside KartaSerwisu when the service
        // changes, so one service's card state is not reused for another.
        key(pozycje.id) {
            KartaSerwisu(pozycje, poziom, wachlarz, "media")
        }
    }
}

@Composable
fun RzadUni(prog: String) {
    // Weights are 1, 1, 1.3, 1, 1, so the main play/pause tile gets 1.3/5.3, about 25% of the
    // width left after the four 6 dp gaps.
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        KostkaUni("poprz", "skip-back", null, prog, Modifier.weight(1f))
        KostkaUni("tyl", "rewind", "−10 s", prog, Modifier.weight(1f))
        KostkaUni("pauza", null, null, prog, Modifier.weight(1.3f), glowne = true)
        KostkaUni("przod", "fast-forward", "+10 s", prog, Modifier.weight(1f))
        KostkaUni("nast", "skip-forward", null, prog, Modifier.weight(1f))
    }
}

@Composable
fun WiecejUni(prog: String) {
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // While muted, wl is true, so this tile keeps the accent background and reads
        // "Cisza"/"Muted" instead of "Wycisz"/"Mute".
        KostkaUni(
            "wycisz", "volume-x", tr(if (MediaUniStan.wyciszony) "Cisza" else "Wycisz", if (MediaUniStan.wyciszony) "Muted" else "Mute"),
            prog, Modifier.weight(1f), wl = MediaUniStan.wyciszony
        )
        KostkaUni("pelny", "maximize", tr("Pełny", "Full"), prog, Modifier.weight(1f))
    }
    // Each group pairs a translated heading with (action, icon, label) triples. The jump labels
    // are plain text and are not passed through tr.
    val grupy = listOf(
        tr("Napisy", "Subtitles") to listOf(
            Triple("napisy", "captions", tr("Wł./wył.", "On/off")),
            Triple("napisy_nast", "chevron-right", tr("Następne", "Next"))
        ),
        tr("Dźwięk", "Audio") to listOf(
            Triple("sciezka", "audio-lines", tr("Ścieżka", "Track"))
        ),
        tr("Prędkość", "Speed") to listOf(
            Triple("wolniej", "minus", tr("Wolniej", "Slower")),
            Triple("normalnie", "gauge", tr("Zwykła", "Normal")),
            Triple("szybciej", "plus", tr("Szybciej", "Faster"))
        ),
        tr("Skok", "Jump") to listOf(
            Triple("min_tyl", "rewind", "−1 min"),
            Triple("min_przod", "fast-forward", "+1 min")
        ),
        tr("Klatka i plik", "Frame and file") to listOf(
            Triple("klatka", "chevrons-right", tr("Klatka", "Frame")),
            Triple("plik_poprz", "skip-back", tr("Poprzedni", "Previous")),
            Triple("plik_nast", "skip-forward", tr("Następny", "Next"))
        )
    )
    for ((nazwa, przyciski) in grupy) {
        NaglowekGrupy(nazwa)
        Row(
            Modifier.fillMaxWidth().height(56.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each triple is destructured in order, so the first element is the action sent, the
            // second the icon name and the third the label.
            for ((akcja, ikona, podpis) in przyciski) {
                KostkaUni(akcja, ikona, podpis, prog, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun KostkaUni(
    co: String,
    ik: String?,
    podpis: String?,
    prog: String,
    modifier: Modifier,
    glowne: Boolean = false,
    wl: Boolean = false
) {
    val dostepna = MediaUni.umie(prog, co)
    var wcisniety by remember { mutableStateOf(false) }
    // Pressing swaps the colours. The main tile goes from accent to kartaMocna, and a plain tile
    // goes from kartaMocna to accent. A tile with wl set stays accent in both states.
    val tlo = if (wcisniety) {
        if (glowne) Kawa.kartaMocna else Kawa.akcent
    } else {
        if (glowne || wl) Kawa.akcent else Kawa.kartaMocna
    }
    // Text uses Kawa.tekst only on the kartaMocna background. Any other background gets
    // Kawa.na(tlo).
    val kolor = if (tlo == Kawa.kartaMocna) Kawa.tekst else Kawa.na(tlo)
    // The gesture coroutine restarts only when dostepna changes. Reading coTeraz lets it send the
    // current action name rather than the one captured at start.
    val coTeraz by rememberUpdatedState(co)
    Box(
        modifier.fillMaxHeight()
            .alpha(if (dostepna) 1f else 0.4f)
            .kosteczka(tlo, Wzor.przycisk(56.dp), tlo == Kawa.kartaMocna)
            .pointerInput(dostepna) {
                awaitEachGesture {
                    awaitFirstDown().consume()
                    wcisniety = true
                    // A null result means the gesture was cancelled. The pressed look is still
                    // cleared, but no action is sent.
                    val koniec = waitForUpOrCancellation()
                    wcisniety = false
                    koniec?.let {
                        it.consume()
                        MediaUniStan.ster(coTeraz)
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null icon name marks the play/pause tile. It draws IkonaGrajPauza from
            // MediaUniStan.leci at 26 dp instead of a 20 dp Ik icon.
            if (ik == null) IkonaGrajPauza(MediaUniStan.leci, kolor, 26.dp)
            else Ik(ik, kolor, rozmiar = 20.dp)
            if (podpis != null) NapisBezCiecia(podpis, kolor, 11f)
        }
    }
}
