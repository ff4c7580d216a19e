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
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import pl.fendavia.lacze.Slot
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

/**
 * Prostokąt miejsca [m] w siatce, w pikselach od lewego górnego rogu siatki: kolumna ma [jedn],
 * rząd [h], odstęp między nimi [g]. Szeroki slot obejmuje też odstępy między swoimi kolumnami.
 */
internal fun pole(jedn: Float, g: Float, h: Float, m: Uklad.Miejsce): Rect {
    // Example: jedn 100, g 10, a slot at column 1, 3 wide: left 110, right 110 + 300 + 20 = 430.
    val lewo = m.kolumna * (jedn + g)
    val gora = m.rzad * (h + g)
    return Rect(lewo, gora, lewo + m.szerokosc * jedn + (m.szerokosc - 1) * g, gora + m.wysokosc * h + (m.wysokosc - 1) * g)
}

/**
 * Siatka przycisków w pudełku PrzyciskiNadPadem: każdy slot na swoim miejscu (w trakcie
 * przestawiania — na miejscu z podglądu), "+" na wolnym polu, a w zwykłym sterowaniu kafel
 * ustawień w ostatniej komórce pierwszego rzędu. Podaje Przestaw pola w pikselach tej siatki.
 */
@Composable
internal fun BoxWithConstraintsScope.SiatkaNadPadem(
    wypelnij: Boolean,
    wiersze: Int,
    kolLiczba: Int,
    miejsce: List<Uklad.Miejsce>,
    szereg: List<Slot>,
    z: Zestaw?,
    biez: Int?,
    podglad: Uklad.Podglad?,
    pa: Int,
    odstep: Int,
    u: Uklad,
    etyki: List<String>,
    indeksy: List<Int>,
) {
    val d = LocalDensity.current
    val g = with(d) { odstep.dp.toPx() }
    val kol = max(1, kolLiczba)
    // Columns share the width after the gaps; rows are pa dp tall, or share the height when the
    // grid fills its box.
    val jedn = (constraints.maxWidth - (kol - 1) * g) / kol
    val h = if (wypelnij && constraints.hasBoundedHeight) {
        (constraints.maxHeight - (wiersze - 1) * g) / wiersze
    } else {
        with(d) { pa.dp.toPx() }
    }
    val polePx = remember(jedn, g, h) { PolePrzyciski(jedn, g, h) }
    SideEffect { Przestaw.polaPx[kluczZ(z)] = polePx }
    val pisze = piszeZ(z)
    szereg.forEachIndexed { i, slot ->
        // The preview is indexed by the model list, which is the shown list while rearranging.
        val m = podglad?.miejsca?.getOrNull(indeksy[i]) ?: miejsce[i]
        key(etyki[i]) {
            Ruchome(pole(jedn, g, h, m), etyki[i]) { mod ->
                KomorkaSlotu(slot, indeksy[i], etyki[i], z, pisze, mod, biez == i)
            }
        }
    }
    // With "+" the place list holds one more entry than the buttons; a preview carries its own.
    val plus = if (podglad != null) podglad.plus else miejsce.getOrNull(szereg.size)
    if (plus != null) key("+") {
        Ruchome(pole(jedn, g, h, plus), null) { mod -> KomorkaPlus(mod) }
    }
    if (u.zUstawieniami) key("ustawienia") {
        Ruchome(pole(jedn, g, h, Uklad.Miejsce(0, kol - 1, 1)), null) { mod -> KomorkaUstawien(mod) }
    }
}
