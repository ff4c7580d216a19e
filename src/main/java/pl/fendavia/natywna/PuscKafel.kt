/*
 * Draws the Compose UI for music playback: a grid tile, a status icon and label, a full-screen
 * overlay with recent entries, a service switch and a keyboard hookup. Every composable reads its
 * state directly from the Pusc object (trwa, koniec, dobrze, serwis, poleQ, ostatnie) and sends
 * user actions back through Pusc methods. State is always checked in the same order: searching,
 * then finished with success (playing), then finished without success (error), then idle. The tile
 * and the icon call Pusc.wczytaj when they first appear. The overlay shows only while poleQ is
 * non-null, and closing it goes through Pusc.zamknijPole.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.PuscLogika

// Puszczanie muzyki: kafel na siatce, nakładka z ostatnimi, przełącznik serwisu
// i klawiatura. Stan trzyma obiekt Pusc.

/** Kafel na siatce; przy pokazaniu wczytuje stan Pusc. */
@Composable
fun KafelPusc(modifier: Modifier, przestawiany: Boolean) {
    val context = LocalContext.current
    // LaunchedEffect keyed on Unit runs once each time the tile enters composition, not on every
    // recomposition, so wczytaj is not repeated while the tile stays on screen.
    LaunchedEffect(Unit) { Pusc.wczytaj(context) }
    KolkoOstatnich(modifier, przestawiany)
}

/** Ikona Puszczania: słupki, gdy gra, "x" przy błędzie, a poza tym bober z nutami. */
@Composable
fun IkonaPusc(kolor: Color, zNapisem: Boolean, mala: Boolean) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { Pusc.wczytaj(context) }
    when {
        // When the caller passes plain Kawa.tekst, the bars switch to the accent colour. Any other
        // colour is used as given. With no error, the size rule is: mala wins with 20.dp, then
        // zNapisem gives 24.dp, otherwise 30.dp.
        Pusc.koniec && Pusc.dobrze -> SlupkiGra(true, if (kolor == Kawa.tekst) Kawa.akcent else kolor)
        // koniec without dobrze means a finished attempt that failed. The red "x" uses
        // Wyglad.IKONA when a label follows it and 26.dp when it stands alone.
        Pusc.koniec -> Ik("x", Kawa.blad, rozmiar = if (zNapisem) Wyglad.IKONA else 26.dp)
        else -> BobrMuzyka(kolor, if (mala) 20.dp else if (zNapisem) 24.dp else 30.dp)
    }
}

/** Napis stanu Puszczania: szukanie, granie, błąd albo "Bober Music" w spoczynku. */
fun napisPusc(): String = when {
    // trwa is checked first, so while a search runs the label reads "Searching" even if koniec and
    // dobrze are still set from an earlier run.
    Pusc.trwa -> tr("Szukam", "Searching")
    Pusc.koniec && Pusc.dobrze -> tr("Gra", "Playing")
    Pusc.koniec -> tr("Błąd", "Error")
    else -> "Bober Music"
}

/** Tekst z udawanym kursorem. Pusty tekst pokazuje przygaszoną podpowiedź.
 *  Kursor miga, chyba że włączono "Mniej ruchu". */
@Composable
fun TekstZKursorem(q: String, podpowiedz: String, rozmiar: Int, kolor: Color,
                   modifier: Modifier = Modifier, linie: Int = 1) {
    // The Animatable starts at 1, so the cursor is visible from the first frame. Its value becomes
    // the alpha of the cursor bar below.
    val kursor = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        // The option is read only once, when the effect starts. Changing it later does not start
        // or stop the blinking until this composable re-enters composition.
        if (Opcje.mniejRuchu) return@LaunchedEffect  // nieruchomy kursorek
        // 0.53 s widać, 0.53 s zgaszony
        while (true) {
            // snapTo jumps between values with no fade, giving a hard on/off blink with a full
            // cycle of 1060 ms. The loop ends only when leaving composition cancels the effect's
            // coroutine at a delay.
            delay(530); kursor.snapTo(0f)
            delay(530); kursor.snapTo(1f)
        }
    }
    // The cursor height follows the font size plus 4. For example, rozmiar 18 gives an 18.sp text
    // next to a 22.dp bar.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f, false) lets the text shrink and ellipsize instead of pushing the cursor out,
        // without stretching to fill the row, so the cursor sits right after the last character.
        // The hint is always one line, while typed text may take up to linie lines.
        if (q.isEmpty()) Text(podpowiedz, modifier = Modifier.weight(1f, false),
            color = kolor.copy(alpha = 0.45f), fontSize = rozmiar.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        else Text(q, modifier = Modifier.weight(1f, false),
            color = kolor, fontSize = rozmiar.sp, fontWeight = FontWeight.Bold,
            maxLines = linie, overflow = TextOverflow.Ellipsis)
        // zawsze pionowa kreska -- znak miejsca pisania
        Box(Modifier.padding(start = 1.dp).width(2.dp).height((rozmiar + 4).dp)
            .alpha(kursor.value).background(Kawa.akcent))
    }
}

/** Kółko kafla: tło w akcencie, gdy gra; kręciołek, gdy trwa szukanie;
 *  pod ikoną napis stanu, o ile nie wybrano "Bez napisów". */
@Composable
private fun KolkoOstatnich(modifier: Modifier, przestawiany: Boolean) {
    val gra = Pusc.koniec && Pusc.dobrze
    // tlo stays null unless playing. ink picks naAkcencie for contrast on the accent background
    // and plain text colour otherwise.
    val tlo = if (gra) Kawa.akcent else null
    val ink = if (gra) Kawa.naAkcencie else Kawa.tekst

    val base = modifier.kafelNadPadem(przestawiany, tlo)
    Box(base, contentAlignment = Alignment.Center) {
        // The Box draws children in order, so the progress ring, inset 4.dp from the tile edge,
        // lies beneath the icon column.
        if (Pusc.trwa) CircularProgressIndicator(Modifier.fillMaxSize().padding(4.dp),
            color = Kawa.akcent, strokeWidth = 2.dp)
        // Without labels the icons grow (26.dp instead of Wyglad.IKONA for the error, 30.dp
        // instead of 24.dp for the beaver) to fill the space the label would take.
        val bezNapisow = Wyglad.bezNapisow
        Column(Modifier.padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            when {
                gra -> SlupkiGra(true, ink)
                Pusc.koniec -> Ik("x", Kawa.blad, rozmiar = if (!bezNapisow) Wyglad.IKONA else 26.dp)
                else -> BobrMuzyka(ink, if (!bezNapisow) 24.dp else 30.dp)
            }
            if (!bezNapisow) NapisBezCiecia(napisPusc(), ink, 11f, 8f)
        }
    }
}

/** Ekran pola Puszczania: zapytanie z kursorem i przyciskiem zamknięcia,
 *  wiersz serwisów, lista ostatnich i przełącznik historii. */
@Composable
fun EkranOstatnich(modifier: Modifier) {
    val context = LocalContext.current
    // A closed field (null poleQ) is treated as an empty query, so the hint branch of
    // TekstZKursorem is used.
    val q = Pusc.poleQ ?: ""
    Pusc.ostatnieWersja // odczyt wersji, by lista przerysowała się po zmianie
    val pozycje = Pusc.ostatnie.pozycje
    Column(modifier
        .background(Kawa.tlo)
        // połyka dotyk, żeby nie przechodził pod spód
        .clickable(interactionSource = remember { MutableInteractionSource() },
        indication = null) {}
        .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Pole zapytania + zamknij.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(kosteczka(Modifier.weight(1f).height(52.dp), Kawa.karta,
                Wzor.przycisk(52.dp)).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Ik("search", Kawa.tekstCichy, rozmiar = 20.dp)
                TekstZKursorem(q, "", 18, Kawa.tekst, Modifier.weight(1f))
            }
            // The close button gives an 8 ms vibration and then asks Pusc to close the field. The
            // overlay disappears because NakladkaPusc checks poleQ.
            Box(kosteczka(Modifier.size(52.dp), Kawa.kartaMocna,
                Wzor.przycisk(52.dp)).clickable { Sterowanie.wibruj(8); Pusc.zamknijPole() },
                contentAlignment = Alignment.Center) { Ik("x", Kawa.tekst, rozmiar = 22.dp) } // zamknij
        }
        // Wiersz serwisów.
        Row(Modifier.fillMaxWidth().height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (s in PuscLogika.SERWISY) {
                val aktywny = Pusc.serwis == s
                Row(kosteczka(Modifier.weight(1f).fillMaxHeight(),
                    if (aktywny) Kawa.akcent else Kawa.karta,
                    Wzor.przycisk(48.dp), !aktywny).clickable {
                    // A tap does nothing on the service that is already active, or while a search
                    // is running, so the service never changes in the middle of a search.
                    if (!aktywny && !Pusc.trwa) { Sterowanie.wibruj(8); Pusc.ustawSerwis(context, s) }
                }, horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically) {
                    Ik(ikonaSerwisu(s),
                        if (aktywny) Kawa.naAkcencie else Kawa.akcent, rozmiar = 20.dp)
                    Text(PuscLogika.nazwa(s), color = if (aktywny) Kawa.naAkcencie else Kawa.tekst,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
        // Lista ostatnich, przewijana.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NaglowekGrupy(tr("Ostatnio puszczane", "Recently played"), ikona = "history") {
                // The Clear button is shown only when there is at least one recent entry.
                if (pozycje.isNotEmpty()) {
                    Box(kosteczka(Modifier.height(36.dp), Kawa.kartaMocna, Wzor.przycisk(36.dp))
                        .clickable { Sterowanie.wibruj(8); Pusc.wyczyscOstatnie() }
                        .padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                        Text(tr("Wyczyść", "Clear"), color = Kawa.tekst, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
            }
            for (poz in pozycje) {
                val etykieta = PuscLogika.nazwa(poz.serwis)
                // The subtitle is the service's display name. Tapping an entry calls pusc only
                // when no search is running. The field closes only if pusc returns true, so after
                // a failure the overlay stays open with its query. Success gets a longer 12 ms
                // vibration.
                WierszPusc(poz.q, etykieta, poz.serwis) {
                    // Gdy udało się puścić, pole się zamyka.
                    if (!Pusc.trwa && Pusc.pusc(poz.q, poz.serwis)) { Sterowanie.wibruj(12); Pusc.zamknijPole() }
                }
            }
            // Przełącznik historii.
            Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Historia", "History"), color = Kawa.tekst, fontSize = 15.sp,
                    modifier = Modifier.weight(1f))
                // The switch shows Pusc.historia, and every change goes through ustawHistoria
                // rather than being stored here.
                PrzelacznikWl(Pusc.historia) { Pusc.ustawHistoria(it) }
            }
        }
    }
}

/** Wiersz listy ostatnich: znak serwisu, tytuł z podpisem i ikona odtwarzania. */
@Composable
private fun WierszPusc(tytul: String, podpis: String, serwis: String, akcja: () -> Unit) {
    // The whole row is the tap target. akcja comes from the caller, and the entry list passes its
    // play-and-close logic here.
    Row(kosteczka(Modifier.fillMaxWidth(), Kawa.karta, Wzor.karta).clickable(onClick = akcja)
        .padding(horizontal = 10.dp, vertical = 8.dp), // wiersz: padding 8/10
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        ZnakPusc(serwis, 40.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(tytul, color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(podpis, color = Kawa.tekstCichy, fontSize = 12.sp, maxLines = 1)
        }
        Ik("play", Kawa.akcent, rozmiar = 18.dp)
    }
}

/** Przełącznik serwisu: aktywny w akcencie; podczas Puszczania nie przełącza. */
@Composable
fun PrzelacznikPusc() {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp).height(40.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Uses the same tap rule as the service row in EkranOstatnich, but with a kartaMocna
        // background for inactive buttons and a 40.dp height.
        for (s in PuscLogika.SERWISY) {
            val aktywny = Pusc.serwis == s
            Row(kosteczka(Modifier.weight(1f).fillMaxHeight(),
                if (aktywny) Kawa.akcent else Kawa.kartaMocna,
                Wzor.przycisk(40.dp), !aktywny).clickable {
                if (!aktywny && !Pusc.trwa) { Sterowanie.wibruj(8); Pusc.ustawSerwis(context, s) }
            }, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Ik(ikonaSerwisu(s),
                    if (aktywny) Kawa.naAkcencie else Kawa.akcent, rozmiar = 20.dp)
                Text(PuscLogika.nazwa(s), modifier = Modifier.padding(start = 8.dp),
                    color = if (aktywny) Kawa.naAkcencie else Kawa.tekst,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Klawiatura Puszczania; klawisz Enter w barwie aktywnego serwisu. */
@Composable
fun KlawiaturaPusc(modifier: Modifier, zawszePrzelacznik: Boolean = false) {
    // Klawiatura pisze tam, gdzie wskazuje Pusc.klawCel.
    DisposableEffect(Unit) {
        // Sets the keyboard's target once on entry; leaving releases it while it is still Pusc's.
        KlawBober.cel = Pusc.klawCel
        KlawCelZwolnienie()
    }
    // SideEffect runs after every successful recomposition and copies Pusc.klawCel again if it has
    // changed since the first assignment. The comparison skips writes when they are already equal.
    SideEffect { if (KlawBober.cel != Pusc.klawCel) KlawBober.cel = Pusc.klawCel }
    // Unless zawszePrzelacznik is set, the service switch appears above the keys only while the
    // field is closed (poleQ null), because the open overlay already has its own service row.
    // Enter shows a play icon coloured for the current service.
    KlawiaturaBober(modifier,
        przelacznik = if (zawszePrzelacznik) { { PrzelacznikPusc() } }
        else { { if (Pusc.poleQ == null) PrzelacznikPusc() } },
        ikonaEnter = "play", kolorEnter = barwaSerwisu(Pusc.serwis))
}

/** Nakładka z ekranem ostatnich, gdy pole Puszczania jest otwarte poza oknem. */
@Composable
fun NakladkaPusc() {
    // When wOknie is true nothing is drawn here. Otherwise the full-screen list appears only while
    // poleQ is non-null.
    if (Pusc.wOknie) return
    if (Pusc.poleQ != null) EkranOstatnich(Modifier.fillMaxSize())
}

/** Bober z obrazka zabarwiony na kolor, obok dwie nuty połączone belką. */
@Composable
fun BobrMuzyka(kolor: Color, rozmiar: Dp, modifier: Modifier = Modifier) {
    // The golden image is used only when Opcje.motyw is exactly "zloty".
    val obraz = ImageBitmap.imageResource(
        if (Opcje.motyw == "zloty") R.drawable.pad_bobr_zloty_samob else R.drawable.pad_bobr_samob)
    Canvas(modifier.size(rozmiar)) {
        // rysunek w siatce 24 x 24
        val s = size.width / 24f
        val barwa = kolor.copy(alpha = 1f)
        val szer = 17.4f * s
        val gora = 1.2f * s
        // Draws a 319 x 250 px crop of the image, starting at x 198, tinted with barwa. Alpha is
        // forced to 1, so a translucent kolor still draws opaque. The width is 17.4 units and the
        // height keeps the 250:319 ratio. With s = 4: width 69.6 → 69, height 250 × 69.6 / 319 ≈
        // 54.5 → 54, x offset gora 4.8 → 4, y offset 29.6 → 29.
        drawImage(obraz, srcOffset = IntOffset(198, 0), srcSize = IntSize(319, 250),
            dstOffset = IntOffset(gora.toInt(), (7.4f * s).toInt()),
            dstSize = IntSize(szer.toInt(), (250f * szer / 319f).toInt()),
            colorFilter = ColorFilter.tint(barwa))
        // główki nut: przechylone owale
        for ((x, y) in listOf(17.3f to 7f, 20.9f to 6f)) {
            // Each head is rotated −25° around its own centre (x, y). The topLeft offsets of half
            // the width (1.3) and half the height (0.925) centre the 2.6 × 1.85 oval on that
            // point.
            rotate(-25f, Offset(x * s, y * s)) {
                drawOval(barwa, topLeft = Offset((x - 1.3f) * s, (y - 0.925f) * s),
                    size = Size(2.6f * s, 1.85f * s))
            }
        }
        // laski nut
        val laskaSzer = s * 0.75f
        val laskaWys = s * 4.5f
        // The left stem spans x 18.025–18.775 and y 2.4–6.9, ending just above the head centred at
        // y 7. The right stem is shifted 3.6 units right and 1 unit up, matching the higher second
        // head at y 6.
        drawRect(barwa, topLeft = Offset(18.025f * s, 2.4f * s), size = Size(laskaSzer, laskaWys))
        drawRect(barwa, topLeft = Offset(21.625f * s, 1.4f * s), size = Size(laskaSzer, laskaWys))
        // belka łącząca
        val belka = Path()
        val lewo = 18.03f * s
        belka.moveTo(lewo, 2.2f * s)
        val prawo = 22.37f * s
        belka.lineTo(prawo, gora)
        belka.lineTo(prawo, 2.5f * s)
        belka.lineTo(lewo, 3.5f * s)
        belka.close()
        drawPath(belka, barwa)
    }
}
