/*
 * Renders a "now playing" card for one service. It first decides whether the shared player data in
 * Odtwarzacz belongs to this service. It then derives the playing flag, title, subtitle and
 * progress from that data, or falls back to MediaUniStan and MediaStan when it does not match.
 * While playback runs, a LaunchedEffect bumps Odtwarzacz.tik every second, and the progress row
 * adds that count to the reported position so the bar moves between updates. Under the header sit
 * an optional "also playing" switch, shown only on the media tab, and a row of tiles: RzadUni for
 * media services, or the first tile set from MediaDane for any other kind.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.MediaDane
import pl.fendavia.lacze.MediaUni
import pl.fendavia.lacze.Serwis
import pl.fendavia.lacze.TerazGraLogika

/** Karta „Tera Gra” dla serwisu [s] na zakładce [zakladka]: tytuł, wykonawca,
 *  postęp odtwarzania, przełącznik „Też gra” i rząd płytek serwisu. */
@Composable
internal fun KartaTerazGra(s: Serwis, zakladka: String) {
    // uni marks a service of kind "media" and naUni marks the "media" tab; together they choose
    // between the uni state and the per-service state in the branches below.
    val uni = s.rodzaj == "media"
    val naUni = zakladka == "media"
    val d = Odtwarzacz.dane
    // Co sekundę przesuwa licznik pozycji, dopóki odtwarzanie trwa
    LaunchedEffect(d) {
        // Keyed on d, so a new player object cancels this loop and starts a fresh one; the loop
        // stops once d is null or not playing.
        while (d != null && d.gra) {
            delay(1000L)
            Odtwarzacz.tik++
        }
    }
    // Dane odtwarzacza dotyczą tego serwisu (albo przeglądarki dla wideo/muzyki)
    val pasuje = d != null && d.jest && (uni && naUni ||
        d.serwis == s.id ||
        setOf("wideo", "muzyka").contains(s.rodzaj) && d.serwis == "przegladarka")
    // When the data does not match, a uni service reads MediaUniStan.leci, and any other service
    // reads MediaStan.leci, where a missing id counts as not playing.
    val gra = if (pasuje) {
        d!!.gra
    } else if (uni) {
        MediaUniStan.leci
    } else {
        MediaStan.leci[s.id] == true
    }
    val program = MediaUniStan.program()
    // A matched title comes from TerazGraLogika; otherwise the card shows the uni program name or
    // just the service name.
    val tytul = if (pasuje) {
        TerazGraLogika.tytul(d!!)
    } else if (uni) {
        MediaUni.nazwa(program)
    } else {
        s.nazwa
    }
    val podtytul = if (!pasuje) {
        ""
    } else {
        // Joins the artist and the service or program name with a middle dot, dropping blanks,
        // duplicates and any part equal to the title. For example, artist "X" with name "Y" gives
        // "X · Y", while an empty artist with a name equal to the title gives "", which hides the
        // second line.
        listOf(d!!.wykonawca, if (uni) MediaUni.nazwa(program) else s.nazwa)
            .filter { !it.isBlank() && it != tytul }
            .distinct()
            .joinToString(" \u00b7 ")
    }
    // Computed only on the media tab; null hides the switch row further down.
    val tezGra = if (naUni) MediaUni.tezGra(MediaUniStan.stan) else null

    Column(
        modifier = Modifier.fillMaxWidth().kosteczka(Kawa.karta, Wzor.karta).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                modifier = Modifier.size(44.dp).kosteczka(Kawa.kartaMocna, Wzor.przycisk(44.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Shows animated bars while playing; otherwise the service icon, where uni
                // services use the "media" icon.
                if (gra) {
                    SlupkiGra(true, Kawa.akcent)
                } else {
                    Ik(ikonaSerwisu(if (uni) "media" else s.id), Kawa.akcent, rozmiar = 22.dp)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = tytul,
                    modifier = Modifier.przewijanyTytul(),
                    color = Kawa.tekst,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = przewijanyOverflow(),
                    maxLines = 1,
                )
                if (podtytul.isNotEmpty()) {
                    Text(
                        text = podtytul,
                        color = Kawa.tekstCichy,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The ellipsis button flips MediaStan.otw, and both its fill and its icon colour
            // switch to the accent pair while it is open.
            if (s.maWiecej()) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .kosteczka(
                            if (MediaStan.otw) Kawa.akcent else Kawa.kartaMocna,
                            Wzor.przycisk(44.dp),
                            !MediaStan.otw,
                        )
                        .klikMedii { MediaStan.otw = !MediaStan.otw },
                    contentAlignment = Alignment.Center,
                ) {
                    Ik("ellipsis", if (MediaStan.otw) Kawa.naAkcencie else Kawa.tekst, rozmiar = 20.dp)
                }
            }
        }

        if (pasuje) {
            // The ticks are added only while playing, and a null position stays null. For example,
            // poz 30 with tik 5 gives 35.
            val poz = d!!.poz?.let { it + if (d.gra) Odtwarzacz.tik else 0 }
            // When postep returns null, no progress row is drawn; otherwise p is the fraction used
            // as the width of the accent bar.
            TerazGraLogika.postep(poz, d.dl)?.let { p ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(4.dp)
                            .clip(Wyglad.R_PELNY)
                            .background(Kawa.kartaMocna),
                    ) {
                        Box(
                            Modifier.fillMaxWidth(p).fillMaxHeight().background(Kawa.akcent, Wyglad.R_PELNY),
                        )
                    }
                    Text(
                        text = TerazGraLogika.czas(minOf(poz!!, d.dl!!)) + " / " + TerazGraLogika.czas(d.dl!!),
                        color = Kawa.tekstCichy,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        // Tapping the row calls MediaUniStan.zamien.
        if (tezGra != null) {
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .kosteczka(Kawa.kartaMocna, Wzor.przycisk(36.dp))
                    .klikMedii { MediaUniStan.zamien() }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Ik("arrow-left-right", Kawa.tekstCichy, rozmiar = 16.dp)
                Text(
                    text = tr("Te\u017c gra: ", "Also playing: ") + MediaUni.nazwa(tezGra),
                    color = Kawa.tekst,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }

        if (uni) {
            RzadUni(program)
        } else {
            // Only the first tile set for the service kind is shown.
            val plytki = MediaDane.plytki(s.rodzaj).first()
            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                plytki.forEachIndexed { i, plytka ->
                    // Środkowa z trzech płytek jest szersza
                    val glowna = plytki.size == 3 && i == 1
                    PlytkaWidok(
                        s.id,
                        plytka,
                        Modifier.weight(if (glowna) 1.4f else 1f).fillMaxHeight(),
                        Wzor.przycisk(56.dp),
                        glowna,
                    ) { napis, kolor ->
                        TrescPlytki(napis, kolor, glowna)
                    }
                }
            }
        }
    }
}
