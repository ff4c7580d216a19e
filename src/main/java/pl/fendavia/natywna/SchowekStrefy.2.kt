/*
 * Draws the clipboard zone screen, where tokens sit in a computer card and a phone card and can be
 * dragged between zones. Each zone card, and the trash while it is shown, writes its
 * root-coordinate rectangle into a shared map keyed by zone, so code holding that map can tell
 * which zone a point falls in. UkladStref decides the layout and the top bar from the dragged
 * token, the selected token and the highlighted zone. It draws each token through the caller's
 * odznaka lambda.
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
import pl.fendavia.lacze.StrefySchowka

// ──────────────────────────────────────────────
//  Schowek z przeciąganiem ŻETONÓW między strefami
// ──────────────────────────────────────────────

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
