/*
 * Builds the button grid shown above the pad for one button set, taken from LocalZestaw, or for
 * the default grid when it is null. It reads the current layout, hides TV slots the current TV
 * brand cannot handle, and fits the longest leading run of buttons into the grid. It then works
 * out the box height and any drag-rearrange preview, and hands everything to SiatkaNadPadem.
 * Shared state lives in Sterowanie, Przestaw and Opcje, and the box writes its position back into
 * Przestaw after each layout pass.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import pl.fendavia.lacze.TvSloty
import pl.fendavia.lacze.Uklad

// Uklad przyciskow nad padem: ile rzedow i kolumn sie miesci, wysokosc siatki
// i podglad przestawiania, potem rysuje przyciski w pudelku.

@Composable
fun PrzyciskiNadPadem(modifier: Modifier, wypelnij: Boolean = false, kolumnyWymus: Int = 0, maxRzedow: Int = 99) {
    Sterowanie.wersjaUkladu // przerysuj gdy zmieni sie uklad
    val z = LocalZestaw.current
    val piszeZ = piszeZ(z)
    // The layout object is mutated on every recomposition, so the forced column count always
    // matches the latest argument.
    val u = ukladZ(z).also { it.wymus = kolumnyWymus }
    if (z == null) u.rzedyMysz = if (Opcje.uklad == "rosnie") 40 else 5
    val lista = u.lista(piszeZ).toList()
    // Sloty TV, ktorych biezaca marka nie umie, znikaja - poza edycja i przestawianiem tego zestawu.
    val filtrujTv = z != null && z.tv && !Sterowanie.edycja && (Przestaw.z == null || Przestaw.zestaw != z)
    // indeksy keeps each shown button's position in the full list, so the grid can map a shown
    // slot back to its original place.
    val indeksy = if (filtrujTv) {
        lista.indices.filter { i ->
            val s = lista[i]
            !TvSloty.jestTv(s) || TvSloty.umie(Tv.marka, s)
        }
    } else {
        lista.indices.toList()
    }
    val um = indeksy.map { lista[it] }
    val modyLive = um
    val maPlus = !Opcje.klodka && u.jestPlus(piszeZ)
    // Gdy wszystko sie nie miesci, bierzemy najdluzszy poczatek listy, ktory sie miesci.
    val miejsce = u.miejsca(modyLive, piszeZ, maPlus)
        ?: u.miejsca(modyLive, piszeZ, false)
        ?: run {
            var got: List<Uklad.Miejsce>? = null
            // Drops one button at a time from the end. For example, with 10 buttons of which only
            // 7 fit, it tries 9, then 8, then 7 and stops.
            for (n in modyLive.size - 1 downTo 1) {
                got = u.miejsca(modyLive.take(n), piszeZ, false)
                if (got != null) break
            }
            got ?: emptyList()
        }
    val szereg = modyLive.take(miejsce.size)
    // The plus slot adds a column only if the trimmed row still fits with it.
    val kolLiczba = u.kolumny(szereg, piszeZ, maPlus && u.miejsca(szereg, piszeZ, true) != null)
    // The grid height is the lowest bottom edge of any slot. A slot at row 2 with height 2 gives 4
    // rows, and an empty grid gives 1.
    val wysGlow = miejsce.maxOfOrNull { it.rzad + it.wysokosc } ?: 1
    val wiersze = max(1, wysGlow)
    val pa = if (z != null) 56 else Wzor.wysRzedu(wiersze)
    val dostepge = miejsce.filter { it.rzad == 0 }.maxOfOrNull { it.wysokosc } ?: 1
    // At least as many rows as the tallest top-row slot stay visible, so it is never cut off. With
    // 4 rows, maxRzedow 2 and a top slot of height 3, 3 rows are visible.
    val widoczneWiersze = min(wiersze, max(maxRzedow, dostepge))
    // Przestawiany indeks liczy sie tylko w tym zestawie i w granicach widocznej siatki.
    val biez = Przestaw.z?.takeIf { Przestaw.zestaw == z && it in szereg.indices }
    val na = Przestaw.na
    // A preview is only computed once the drag target differs from the dragged slot.
    val podglad = if (biez != null && na != null && na != biez) u.podglad(biez, na, piszeZ) else null
    val etyki = klucze(szereg)
    val panel = Opcje.ksztalt == "panel"
    val odstep = if (panel || Opcje.ksztalt == "czysty") 0 else 6 // odstep miedzy rzedami w dp
    val rozmiar = if (wypelnij) {
        modifier.fillMaxHeight()
    } else {
        // With a row height of 56, 3 rows and a gap of 6, the height is 56*3+2*6 = 180 dp. Rows
        // past that are clipped.
        modifier.height((pa * widoczneWiersze + (widoczneWiersze - 1) * odstep).dp).clipToBounds()
    }
    val tlo = if (panel) {
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Kawa.karta)
            .border(1.dp, Kawa.linia, RoundedCornerShape(20.dp))
    } else {
        Modifier
    }
    // Zapamietuje polozenie i ramke siatki dla przestawiania.
    val zapiszPolozenie = remember(z) {
        { wsp: LayoutCoordinates ->
            val polozenie = wsp.positionInRoot()
            // Each set stores its position under its own key. The default grid is also stored as
            // the main siatka.
            Przestaw.siatki[kluczZ(z)] = polozenie
            if (z == null) {
                Przestaw.siatka = polozenie
            }
            Przestaw.ramki[kluczZ(z)] = wsp.boundsInRoot()
        }
    }
    BoxWithConstraints(rozmiar.then(tlo).onGloballyPositioned(zapiszPolozenie)) {
        SiatkaNadPadem(
            wypelnij,
            wiersze,
            kolLiczba,
            miejsce,
            szereg,
            z,
            biez,
            podglad,
            pa,
            odstep,
            u,
            etyki,
            indeksy
        )
    }
}
