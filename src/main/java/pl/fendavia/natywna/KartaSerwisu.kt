/*
 * The card of one media service tab (and of the "media" tab through KartaMedia): the now-playing
 * header with the service's tiles, the pad, and a bottom row with the pointer/search pill, the
 * mute circle, Spotify's full-screen circle and, in fan mode, the fan of tabs. The tiles sit above
 * the pad or below it (MediaStan.padGora). The pill's second segment either searches the service
 * (search field, or typing live into the computer's own search box when the computer can focus
 * it) or, for services without search, types live into whatever is focused on the computer. With
 * the app's own keyboard the text goes through MediaStan.klawCel and only an echo is shown here.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Serwis

/** Karta serwisu [sl] na zakładce [zakladka]; [wachlarz] = zakładki wachlarza (null = karuzela). */
@Composable
fun KartaSerwisu(sl: Serwis, poziom: Boolean, wachlarz: List<String>?, zakladka: String = sl.id) {
    // Leaving the card (or switching to another service) ends typing and drops the query.
    DisposableEffect(sl.id) { MediaDisposeEffect() }
    val szuka = MediaStan.pisze || MediaStan.poleQ != null

    val plytki: @Composable () -> Unit = { KartaTerazGra(sl, zakladka) }
    val pad: @Composable ColumnScope.() -> Unit = {
        if (szuka) PisanieSerwisu(sl, Modifier.weight(1f).fillMaxWidth())
        else Pad(Modifier.weight(1f).fillMaxWidth())
    }
    val dol: @Composable () -> Unit = { DolKarty(sl, szuka) }

    // The fan lies over the card at the bottom left, as on the sliders panel, so opening it
    // does not push the pad around; the bottom row keeps that corner free.
    Box(Modifier.fillMaxSize()) {
        if (poziom) {
            // Na boku: płytki i dolny rząd po lewej, pad po prawej.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    plytki()
                    Box(Modifier.weight(1f))
                    dol()
                }
                Column(Modifier.weight(1f).fillMaxSize()) { pad() }
            }
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // padGora: płytki pod padem.
                if (!MediaStan.padGora) plytki()
                pad()
                if (MediaStan.padGora) plytki()
                dol()
            }
        }
        if (wachlarz != null) Wachlarz(wachlarz, zakladka, Modifier.align(Alignment.BottomStart))
    }
    if (MediaStan.otw) ArkuszWiecej(sl, zakladka)
}

/** Pole szukania albo pisanie na żywo w miejscu pada. */
@Composable
private fun PisanieSerwisu(sl: Serwis, modifier: Modifier) {
    val bober = Opcje.klawiatura == "bober"
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val q = MediaStan.poleQ
        if (q != null) {
            // With the app's keyboard the query lives in poleQ and is only shown here; Enter
            // comes through the hook PoleSzukania installs.
            PoleSzukania(sl, compact = bober)
            if (bober) EchoPisania(q.ifEmpty { sl.szukaj ?: "" }, q.isEmpty())
        } else if (MediaStan.pisze) {
            val podpowiedz = sl.szukaj ?: tr("Pisz na komputerze", "Type on the computer")
            if (bober) EchoPisania(MediaStan.zywoQ.ifEmpty { podpowiedz }, MediaStan.zywoQ.isEmpty())
            else PoleNaZywo(podpowiedz) { MediaStan.pisze = false }
        }
    }
}

@Composable
private fun EchoPisania(tekst: String, podpowiedz: Boolean) {
    Text(
        tekst,
        Modifier.fillMaxWidth().kosteczka(Kawa.karta, Wzor.karta).padding(14.dp),
        color = if (podpowiedz) Kawa.tekstCichy else Kawa.tekst,
        fontSize = 16.sp,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Dolny rząd (od prawej): wyciszenie, pełny ekran Spotify, pastylka kursor/szukaj. */
@Composable
private fun DolKarty(sl: Serwis, szuka: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(Modifier.weight(1f))
        PastylkaMedia(sl, szuka) { przelaczSzukanie(sl, szuka) }
        if (sl.id == "spotify") KoleczkoMedia("maximize", false) { MediaStan.spotifyPelny() }
        KoleczkoMedia(if (Pilot.wyciszony) "volume-x" else "volume-2", Pilot.wyciszony) { MediaStan.wycisz() }
    }
}

/**
 * Drugi segment pastylki. Włączony: koniec pisania. Serwis z szukaniem: komputer najpierw
 * próbuje ustawić kursor w polu szukania otwartego serwisu (wtedy pisanie idzie na żywo),
 * a gdy serwis nie jest otwarty, zostaje pole zapytania, które otworzy serwis z wynikami.
 * Serwis bez szukania: pisanie na żywo w to, co na komputerze ma fokus.
 */
private fun przelaczSzukanie(sl: Serwis, szuka: Boolean) {
    if (szuka) {
        MediaStan.pisze = false
        MediaStan.poleQ = null
        return
    }
    if (sl.szukaj == null) {
        MediaStan.zacznijPisac(false)
        return
    }
    MediaStan.lupa(sl) { ok -> if (ok) MediaStan.zacznijPisac(true) else MediaStan.poleQ = "" }
}
