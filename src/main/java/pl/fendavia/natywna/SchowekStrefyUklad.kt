/*
 * Draws the clipboard zone screen, where tokens sit in a computer card and a phone card and can be
 * dragged between zones. Each zone card, and the trash while it is shown, writes its
 * root-coordinate rectangle into a shared map keyed by zone, so code holding that map can tell
 * which zone a point falls in. UkladStref decides the layout and the top bar from the dragged
 * token, the selected token and the highlighted zone. It draws each token through the caller's
 * odznaka lambda, and OdznakaZetonu with IkonaZeton draws a single token and its stage.
 */
package pl.fendavia.natywna

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Scena
import pl.fendavia.lacze.StrefySchowka

// ──────────────────────────────────────────────
//  Schowek z przeciąganiem ŻETONÓW między strefami
// ──────────────────────────────────────────────

/** Ikona etapu -- żeton wysłany ale jeszcze nie dotarł (balon / odhaczenie / kropka). */
@Composable
fun IkonaZeton(etap: String, rozmiar: Dp = 18.dp, kolor: Color = Kawa.tekstCichy) {
    // Every stage gets a circle outline of the given size. "balon" and "wyslane" add a faded dot
    // at 35% of the size, so 18 dp gives about 6.3 dp. "dostarczone" puts the green PNG inside at
    // 85%. Any other value leaves the ring empty.
    when (etap) {
        "balon", "wyslane" -> Box(Modifier.size(rozmiar).clip(CircleShape)
            .border(1.5.dp, kolor, CircleShape), Alignment.Center) {
            // The dot uses the outline colour at alpha 0.33, so it stays tied to whatever kolor
            // the caller passes.
            Box(Modifier.size(rozmiar * 0.35f).clip(CircleShape)
                .background(kolor.copy(alpha = 0.33f)))
        }
        "dostarczone" -> Box(Modifier.size(rozmiar).clip(CircleShape)
            .border(1.5.dp, kolor, CircleShape), Alignment.Center) {
            IkonaPng("kolej-zielona", rozmiar * 0.85f, "")
        }
        else -> Box(Modifier.size(rozmiar).clip(CircleShape)
            .border(1.5.dp, kolor, CircleShape))
    }
}

/** Żeton (miniatura/PNG) z obrysem kolejowym + ikona wysłania/dostarczenia.
 *  [onClick] = zaznaczenie ze strzałkami (albo otwarcie, dla linków). W podglądzie hosta żetony
 *  działają bez osobnych callbacków -- zaznaczenie/akcje idą ze stanu globalnego. */
@Composable
internal fun OdznakaZetonu(zeton: Zeton, modifier: Modifier = Modifier, zaznaczona: Boolean = false,
                  onClick: (() -> Unit)? = null) {
    // A selected token gets the accent outline at 3 dp. Others get a faded 1.5 dp outline, so the
    // selection stands out without changing the row's content.
    val obrys = if (zaznaczona) Kawa.akcent else Kawa.tekstCichy.copy(alpha = 0.45f)
    val szer = if (zaznaczona) 3.dp else 1.5.dp
    // With no onClick the row takes no clicks at all, rather than an empty click handler.
    val klik = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    Row(modifier.clip(RoundedCornerShape(8.dp)).background(Kawa.kartaMocna)
        .border(szer, obrys, RoundedCornerShape(8.dp)).padding(7.dp)
        .then(klik),
        Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
        when {
            // Only a file with no thumbnail falls back to a type icon, picked from its text by
            // StrefySchowka.kindDla. A file that has obraz drops to the else branch and shows the
            // thumbnail.
            zeton.rodzaj == StrefySchowka.Rodzaj.PLIK && zeton.obraz == null ->
                IkonaPng("${StrefySchowka.kindDla(zeton.tekst)}.png", 32.dp, "")
            // A colour token shows a 22 dp swatch parsed from its text as hex. If kolorZeHex
            // returns null, the swatch uses tekst3 while the raw text is still shown.
            zeton.rodzaj == StrefySchowka.Rodzaj.KOLOR -> {
                Box(Modifier.size(22.dp).clip(CircleShape)
                    .background(Kawa.kolorZeHex(zeton.tekst) ?: Kawa.liniaMocna))
                Text(zeton.tekst, color = Kawa.tekst, fontSize = 11.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            }
            else -> {
                if (zeton.obraz != null) Miniatura(zeton.obraz, 30.dp, def = Scena.PIOR_miniatura)
                // Link text that does not start with "http" is passed through
                // SchowekStrefy.linkZeton before display. Text already starting with "http" is
                // shown unchanged.
                val tekst = if (zeton.rodzaj == StrefySchowka.Rodzaj.LINK
                                && !zeton.tekst.startsWith("http"))
                        SchowekStrefy.linkZeton(zeton.tekst) else zeton.tekst
                Text(tekst, color = Kawa.tekst, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
            }
        }
        // The stage icon always closes the row at 16 dp, after the content, whatever the token
        // kind.
        if (zeton.etap != "dostarczone") IkonaZeton(zeton.etap, 16.dp) else IkonaZeton("dostarczone", 16.dp)
    }
}

/** Wiersz etykiety strefy; na wąskim-indicator przełącza na węższy padding. */
@Composable
fun NaglowekStrefy(ikona: String, tytul: String,
                   akcja: (@Composable () -> Unit)? = null) {
    BoxWithConstraints {
        // The width comes from the parent's constraints, not the screen. At 400 dp the row uses
        // 2/4 dp padding, and at 480 dp or more it uses 6/8 dp.
        val waski = maxWidth < 480.dp
        Row(Modifier.fillMaxWidth().then(if (waski) Modifier.padding(horizontal = 2.dp, vertical = 4.dp)
                                          else Modifier.padding(horizontal = 6.dp, vertical = 8.dp)),
            Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Text(ikona, fontSize = 15.sp)
            Text(tytul, color = Kawa.tekstCichy, fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The optional action is placed last, after the title, which takes weight 1f and
            // pushes it to the right edge.
            if (akcja != null) akcja()
        }
    }
}

/** Treść ekranu stref: pasek nad kartami (kosz w trakcie przeciągania, akcje zaznaczonego
 *  żetonu albo przełącznik wspólnego schowka), karty komputera i telefonu -- obok siebie,
 *  gdy ekran jest szerszy niż wyższy, inaczej jedna pod drugą -- a pod nimi stan plików. */
@Composable
internal fun BoxWithConstraintsScope.UkladStref(
    strefa: StrefySchowka.Strefa?,
    zaznaczony: Zeton?,
    przeciagany: MutableState<Zeton?>,
    map: SnapshotStateMap<StrefySchowka.Strefa, StrefySchowka.Pole>,
    zaznaczenie: MutableState<String?>,
    naAkcje: (Zeton, StrefySchowka.Akcja) -> Unit,
    cel: MutableState<String?>,
    zetonyKomputera: List<Zeton>,
    odznaka: @Composable (Zeton) -> Unit,
    wyborPlikow: ManagedActivityResultLauncher<Array<String>, *>,
    zetonyTelefonu: List<Zeton>,
) {
    // The cards go side by side only when width exceeds height, for example 800×400 dp. A square
    // 500×500 area stacks them.
    val poziomo = maxWidth > maxHeight
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The bar keeps a fixed 56 dp height whatever it holds, so the cards below do not move
        // when it switches between trash, actions and toggle.
        Box(Modifier.fillMaxWidth().height(56.dp)) {
            val niesiony = przeciagany.value
            // The branches are checked in order: a dragged token takes precedence over a selected
            // one, and only with neither does the shared-clipboard toggle appear.
            when {
                niesiony != null && StrefySchowka.koszDla(niesiony.rodzaj) ->
                    Kosz(strefa == StrefySchowka.Strefa.KOSZ, Modifier.onGloballyPositioned {
                        val r = it.boundsInRoot()
                        // The trash reports its bounds on every layout pass, only while a token
                        // for which koszDla is true is being dragged.
                        map[StrefySchowka.Strefa.KOSZ] = StrefySchowka.Pole(r.left, r.top, r.right, r.bottom)
                    })
                // żeton bez kosza: pasek zostaje pusty na czas przeciągania
                niesiony != null -> {}
                // The dismiss callback clears the selection id, which lets the bar fall back to
                // the toggle on the next recomposition.
                zaznaczony != null ->
                    AkcjeZetonu(zaznaczony, { zaznaczenie.value = null }) { akcja -> naAkcje(zaznaczony, akcja) }
                else -> PrzelacznikWspolnego { cel.value = "wspolny" }
            }
        }
        val kartaKomputera: @Composable (Modifier) -> Unit = { m ->
            StrefaKarta(StrefySchowka.Strefa.KOMPUTER, tr("Komputer", "Computer"), "monitor",
                strefa == StrefySchowka.Strefa.KOMPUTER, m, map, { cel.value = "komputer" }, {}) {
                // The clipboard preview is drawn above the computer's tokens only while
                // SchowekStan.widac is set.
                if (SchowekStan.widac) PodgladSchowka()
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying each badge by klucz keeps its composition state tied to the token
                    // when the list changes order.
                    for (z in zetonyKomputera) key(z.klucz) { odznaka(z) }
                }
            }
        }
        val kartaTelefonu: @Composable (Modifier) -> Unit = { m ->
            StrefaKarta(StrefySchowka.Strefa.TELEFON, tr("Telefon", "Phone"), "smartphone",
                strefa == StrefySchowka.Strefa.TELEFON, m, map, { cel.value = "telefon" },
                {
                    // The phone card's header ends with a plus button that adds phone files.
                    PrzyciskKostka(null, "plus", Modifier.size(40.dp), wysokosc = 40.dp) {
                        try {
                            wyborPlikow.launch(arrayOf("*/*"))
                        } catch (e: Exception) {
                            Sterowanie.pokaz(tr("Brak wyboru plik\u00f3w", "No file picker"), true)
                        }
                    }
                }) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (z in zetonyTelefonu) key(z.klucz) { odznaka(z) }
                }
            }
        }
        if (poziomo) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // In the row layout each card takes half the width and the full height.
                kartaKomputera(Modifier.weight(1f).fillMaxSize())
                kartaTelefonu(Modifier.weight(1f).fillMaxSize())
            }
        } else {
            // Stacked cards share the height left after the 56 dp bar and the status text equally.
            kartaKomputera(Modifier.fillMaxWidth().weight(1f))
            kartaTelefonu(Modifier.fillMaxWidth().weight(1f))
        }
        // The status line exists only while Pliki.stan is non-empty. Its colour follows Pliki.zly,
        // and it is cut to two lines.
        if (Pliki.stan.isNotEmpty()) {
            Text(Pliki.stan, Modifier.padding(horizontal = 6.dp),
                color = if (Pliki.zly) Kawa.blad else Kawa.ok,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}
