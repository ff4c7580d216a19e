/*
 * Builds the editable button row above the keyboard, the "More" picker panel, and the floating
 * ghost shown while a button is dragged. Row slots and panel tiles share one pointer handler,
 * gestRzedu. It tells a tap from a hold and tracks a drag against slot rectangles that row slots
 * write into RzadKlaw.miejsca during layout; pad-button rectangles come from RzadKlaw.wyspa. On
 * release it places or swaps the button. Shared state lives in RzadKlaw, Sterowanie and Opcje: the
 * handler writes ciag, ciagPoz, nad and nadWyspa, the row and panel read them to highlight
 * candidates, and DuszekRzedu draws the ghost from them and from the zrzut fields.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Snap radius in dp: a target counts only when RzadKlaw.odleglosc from its rectangle to the finger
 * or to the ghost is below LUZ_DP times density.
 */
private const val LUZ_DP = 26f
/**
 * Vertical distance in dp from the finger to the ghost's centre. DuszekRzedu puts its 40dp-high
 * box's top 62dp above the point, so its centre sits 62 - 20 = 42dp above, matching this value.
 */
private const val DYMEK_NAD_DP = 42f

/** Gest przycisku: krótki stuk = [stuk]; przytrzymanie i przeciągnięcie = postaw na miejscu
 *  w rzędzie lub nad padem; przytrzymanie bez ruchu = [puszczonyBezRuchu].
 *  Przy zamkniętej kłódce przytrzymanie tylko drga przyciskiem Blokada. */
private fun Modifier.gestRzedu(
    klucz: Any?,
    e: () -> String,
    wspol: () -> LayoutCoordinates?,
    zRzedu: Int?,
    stuk: () -> Unit,
    puszczonyBezRuchu: () -> Unit,
): Modifier = pointerInput(klucz) {
    // awaitEachGesture reruns this block for every new touch, and returning from it ends only the
    // current gesture. Row slots (zRzedu set) use a fixed 12dp slop and consume their events from
    // the start. Panel tiles use the system touch slop and leave events unconsumed until a hold
    // begins, so other handlers still see a quick swipe.
    awaitEachGesture {
        val slop = if (zRzedu != null) density * 12f else viewConfiguration.touchSlop
        // requireUnconsumed = false lets the gesture start even when the down was already consumed
        // by another handler.
        val down = awaitFirstDown(requireUnconsumed = false)
        val start = down.position
        val trwaPrzelacznik = zRzedu != null
        if (trwaPrzelacznik) down.consume()
        var wycofal = false
        // puszczenie w ciągu 300 ms bez przeciągnięcia to stuk
        val pierwsze = withTimeoutOrNull(300L) {
            var zm = awaitPointerEvent().changes.first()
            while (true) {
                if (zRzedu != null) zm.consume()
                if ((zm.position - start).getDistance() > slop) wycofal = true
                if (!zm.pressed || wycofal) break
                zm = awaitPointerEvent().changes.first()
            }
            zm
        }
        if (pierwsze != null) {
            // Leaving the slop before 300 ms cancels the gesture entirely, giving neither a tap
            // nor a drag, e.g. a fast swipe across a panel tile.
            if (!wycofal) {
                pierwsze.consume()
                stuk()
            }
            return@awaitEachGesture
        }
        // przytrzymanie
        if (Opcje.klodka) {
            RzadKlaw.drgnij++
            Sterowanie.wibruj(30)
            while (true) {
                val ev = awaitPointerEvent()
                val zm = ev.changes.firstOrNull() ?: return@awaitEachGesture
                zm.consume()
                if (!zm.pressed) return@awaitEachGesture
            }
        }
        Sterowanie.wibruj(25)
        // The coordinates and the button string are read once when the hold starts, so the whole
        // drag uses one source. Positions are converted to root space to compare with the
        // root-space rectangles in RzadKlaw.miejsca and RzadKlaw.wyspa, falling back to local
        // coordinates when the node is detached.
        val wspolGestu = wspol()
        val przeciagany = e()
        RzadKlaw.ciag = przeciagany
        RzadKlaw.ciagPoz = wspolGestu?.takeIf { it.isAttached }?.localToRoot(start) ?: start
        // Row slots get a further 800 ms window, about 1.1 s from touch-down in all. Staying
        // unmoved past it triggers puszczonyBezRuchu without lifting the finger. Panel tiles have
        // no such timer.
        val deadline = SystemClock.uptimeMillis() + 800
        var przesunal = false
        var stuknieciePrzelaczone = false
        while (true) {
            val ev: PointerEvent?
            if (trwaPrzelacznik && !przesunal && !stuknieciePrzelaczone) {
                // The remaining budget is clamped to at least 1 ms, so a late resume still times
                // out quickly instead of receiving zero or a negative wait.
                val budzet = (deadline - SystemClock.uptimeMillis()).coerceAtLeast(1L)
                ev = withTimeoutOrNull(budzet) { awaitPointerEvent() }
            } else {
                ev = awaitPointerEvent()
            }
            // Timeout case: the drag is abandoned, hiding the ghost and clearing targets.
            // stuknieciePrzelaczone then makes every later event just wait for the lift, which
            // neither drops the button nor calls puszczonyBezRuchu again.
            if (ev == null) {
                Sterowanie.wibruj(15)
                RzadKlaw.ciag = null
                RzadKlaw.nad = null
                RzadKlaw.nadWyspa = null
                stuknieciePrzelaczone = true
                puszczonyBezRuchu()
                continue
            }
            val zm = ev.changes.firstOrNull()
            zm?.consume()
            if (zm == null || !zm.pressed) {
                // puszczenie: postaw na wskazanym miejscu i wypuść duszka
                val celRzedu = RzadKlaw.nad.takeUnless { it == zRzedu }
                val celWyspa = RzadKlaw.nadWyspa
                if (!stuknieciePrzelaczone) {
                    // The landing rectangle prefers the row target over the pad target. The search
                    // below never leaves both set, because picking a pad button clears the row
                    // candidate.
                    val miejsce =
                        celRzedu?.let { RzadKlaw.miejsca[it] } ?: celWyspa?.let { RzadKlaw.wyspa[it] }
                    if (miejsce != null) {
                        // Adding 42dp to the target centre cancels DuszekRzedu's upward shift, so
                        // the flying ghost's vertical centre lands on the target's centre.
                        RzadKlaw.zrzuc(
                            RzadKlaw.napis(przeciagany),
                            RzadKlaw.ciagPoz,
                            miejsce.center + Offset(0f, DYMEK_NAD_DP * density),
                            celRzedu,
                            celWyspa,
                        )
                    }
                }
                // Drag state is cleared before the row changes, so highlights stop following the
                // finger. DuszekRzedu shows the flight only once ciag is null.
                RzadKlaw.ciag = null
                RzadKlaw.nad = null
                RzadKlaw.nadWyspa = null
                if (!stuknieciePrzelaczone) {
                    // Pad targets are checked first. A row source swaps with the target, while a
                    // panel source is placed onto it. A hold released with no target and no
                    // movement beyond twice the slop counts as puszczonyBezRuchu, e.g. a row slot
                    // lifted 700 ms after touch-down.
                    when {
                        celWyspa != null && zRzedu != null ->
                            RzadKlaw.zamienZWyspa(zRzedu, celWyspa)
                        celWyspa != null -> RzadKlaw.naWyspe(celWyspa, przeciagany)
                        celRzedu != null && zRzedu != null ->
                            RzadKlaw.zamien(zRzedu, celRzedu)
                        celRzedu != null -> RzadKlaw.postaw(celRzedu, przeciagany)
                        !przesunal -> puszczonyBezRuchu()
                    }
                }
                break
            }
            if (!stuknieciePrzelaczone) {
                // przesunal uses twice the slop, e.g. 24dp for a row slot. Once set it stays set,
                // which also stops the row-slot timer above.
                if ((zm.position - start).getDistance() > slop * 2) przesunal = true
                val palecW = wspolGestu?.takeIf { it.isAttached }?.localToRoot(zm.position)
                    ?: zm.position
                RzadKlaw.ciagPoz = palecW
                // cel liczony od palca albo od duszka nad nim, co bliżej
                val chmurka = palecW - Offset(0f, DYMEK_NAD_DP * density)
                val prog = LUZ_DP * density
                var cel: Int? = null
                var odlCel = Float.MAX_VALUE
                // The nearest candidate below the threshold wins. E.g. slot 0 at 10 and slot 1 at
                // 20 picks slot 0; if every slot is at or beyond 26dp times density, nothing is
                // selected.
                RzadKlaw.miejsca.forEach { (nr, r) ->
                    val o = minOf(
                        RzadKlaw.odleglosc(r, palecW),
                        RzadKlaw.odleglosc(r, chmurka),
                    )
                    if (o < prog && o < odlCel) {
                        odlCel = o
                        cel = nr
                    }
                }
                var celWyspa2: Int? = null
                // Only pad rectangles with an index below the size of
                // Sterowanie.uklad.lista(Sterowanie.pisanie) are considered. A pad button wins
                // only when strictly closer than the best row slot, and it then drops the row
                // candidate.
                val liczbaWysp = Sterowanie.uklad.lista(Sterowanie.pisanie).size
                RzadKlaw.wyspa.forEach { (nr, r) ->
                    if (nr < liczbaWysp) {
                        val o = minOf(
                            RzadKlaw.odleglosc(r, palecW),
                            RzadKlaw.odleglosc(r, chmurka),
                        )
                        if (o < prog && o < odlCel) {
                            odlCel = o
                            celWyspa2 = nr
                            cel = null
                        }
                    }
                }
                // State is written only on change, so Sterowanie.tyk fires once per newly entered
                // target and a move inside the same target triggers no recomposition.
                if (cel != RzadKlaw.nad) {
                    RzadKlaw.nad = cel
                    if (cel != null) Sterowanie.tyk()
                }
                if (celWyspa2 != RzadKlaw.nadWyspa) {
                    RzadKlaw.nadWyspa = celWyspa2
                    if (celWyspa2 != null) Sterowanie.tyk()
                }
            }
        }
    }
}

/** Treść przycisku rzędu: ikona z napisem albo sam napis. */
@Composable
private fun TrescRzedu(ikona: String?, napis: String, kolor: Color) {
    // The icon branch needs Ikony.jest to accept the name, or the name "bober-logo". With an icon,
    // the label is smaller and at 80% alpha; without one, the label alone uses the larger pair of
    // sizes.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        if (ikona != null && (Ikony.jest(ikona) || ikona == "bober-logo")) {
            Ik(ikona, kolor, rozmiar = 16.dp)
            NapisBezCiecia(napis, kolor.copy(alpha = 0.8f), 9.5f, 7.5f)
        } else {
            NapisBezCiecia(napis, kolor, 13f, 9f)
        }
    }
}

/** Rząd nad klawiaturą: edytowalne miejsca z [RzadKlaw.rzad] oraz przyciski
 *  Zmień, Więcej i Blokada. Stan konstruktora jest w [RzadKlaw]. */
@Composable
fun RzadNadKlawiatura(tekst: Color, klaw: Color) {
    // The row is read from RzadKlaw on every composition. Each slot takes weight 1, and the three
    // fixed buttons take 0.8 each.
    val rzad = RzadKlaw.rzad()
    val ksztalt = Wzor.przycisk(40.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // pointerInput below is keyed only by the index, so its lambdas would otherwise keep the
        // first string they saw. rememberUpdatedState lets stuk and e read the slot's current
        // content after a swap or reset. Remembered coordinates follow the index, since
        // forEachIndexed supplies no key.
        rzad.forEachIndexed { i, s ->
            val sAkt by rememberUpdatedState(s)
            var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
            val wlaczony = RzadKlaw.wlaczony(s)
            // kandydat highlights three slots: the one under a drag, the one waiting for a
            // replacement, and the one flashed after a drop until DuszekRzedu clears blyskRzad.
            val kandydat = RzadKlaw.nad == i || RzadKlaw.zamiana == i || RzadKlaw.blyskRzad == i
            // kontur, gdy stuk w miejsce coś postawi lub zamieni
            val aktywny = RzadKlaw.zPanelu != null || (Sterowanie.edycja && !Opcje.klodka)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .onGloballyPositioned {
                        // Each layout pass publishes the slot's root bounds into RzadKlaw.miejsca.
                        // gestRzedu reads that map both for hit testing and for the ghost's
                        // landing point.
                        coords = it
                        RzadKlaw.miejsca[i] = it.boundsInRoot()
                    }
                    .background(
                        when {
                            // Order matters: an enabled button keeps full accent even while it is
                            // a candidate, and candidates blend 35% accent over the key colour.
                            wlaczony -> Kawa.akcent
                            kandydat -> Kawa.akcent.copy(alpha = 0.35f).compositeOver(klaw)
                            else -> klaw
                        },
                        ksztalt,
                    )
                    .border(2.dp, if (aktywny || kandydat) Kawa.akcent else Color.Transparent, ksztalt)
                    .gestRzedu(
                        klucz = i,
                        e = { sAkt },
                        wspol = { coords },
                        zRzedu = i,
                        stuk = {
                            val zPanelu = RzadKlaw.zPanelu
                            when {
                                // Tap priority: a tile picked in the panel is placed here and the
                                // pick is consumed. Otherwise, edit mode with the padlock open
                                // hands the tap to RzadKlaw.stukRzad, and failing both, the button
                                // is used.
                                zPanelu != null -> {
                                    RzadKlaw.postaw(i, zPanelu)
                                    RzadKlaw.zPanelu = null
                                }
                                Sterowanie.edycja && !Opcje.klodka -> RzadKlaw.stukRzad(i)
                                else -> RzadKlaw.uzyj(sAkt)
                            }
                        },
                        puszczonyBezRuchu = {
                            RzadKlaw.zamiana = i
                            RzadKlaw.wiecej = true
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                TrescRzedu(RzadKlaw.ikona(s), RzadKlaw.napis(s), if (wlaczony) Kawa.naAkcencie else tekst)
            }
        }
        // Edit toggle, shown in accent while Sterowanie.edycja is on; it changes only the edit
        // flag and the panel fields, never the row itself. The three buttons' taps are handled in
        // RzadKlawiaturyGesty.kt.
        Box(
            modifier = Modifier
                .weight(0.8f)
                .fillMaxHeight()
                .background(if (Sterowanie.edycja) Kawa.akcent else klaw, ksztalt)
                .pointerInput(Unit) { rzadNadKlawiaturaEdycjaGesture() },
            contentAlignment = Alignment.Center,
        ) {
            TrescRzedu("pencil", tr("Zmień", "Edit"), if (Sterowanie.edycja) Kawa.naAkcencie else tekst)
        }
        Box(
            modifier = Modifier
                .weight(0.8f)
                .fillMaxHeight()
                .background(if (RzadKlaw.wiecej) Kawa.akcent else klaw, ksztalt)
                .pointerInput(Unit) { rzadNadKlawiaturaWiecejGesture() },
            contentAlignment = Alignment.Center,
        ) {
            TrescRzedu("ellipsis", tr("Więcej", "More"), if (RzadKlaw.wiecej) Kawa.naAkcencie else tekst)
        }
        // Shake offset in dp, starting at 0. The effect skips drgnij == 0, so nothing moves on
        // first composition. Each increment restarts the sequence: eight 40 ms steps, about 320 ms
        // in all, with shrinking amplitude that ends at 0 so the button comes to rest.
        val drgniecie = remember { Animatable(0f) }
        LaunchedEffect(RzadKlaw.drgnij) {
            if (RzadKlaw.drgnij > 0) {
                for (x in listOf(-7f, 7f, -6f, 6f, -4f, 4f, -2f, 0f)) {
                    drgniecie.animateTo(x, tween(40))
                }
            }
        }
        // Read once, so the background, icon and label agree within one composition.
        val locked = Opcje.klodka
        Box(
            modifier = Modifier
                .weight(0.8f)
                .fillMaxHeight()
                .offset { IntOffset(drgniecie.value.dp.roundToPx(), 0) }
                .background(if (locked) Kawa.akcent else klaw, ksztalt)
                .pointerInput(Unit) { rzadNadKlawiaturaBlokadaGesture() },
            contentAlignment = Alignment.Center,
        ) {
            TrescRzedu(
                if (locked) "lock" else "lock-open",
                tr("Blokada", "Lock"),
                if (locked) Kawa.naAkcencie else tekst,
            )
        }
    }
}

/** Panel „Więcej": podpowiedź, przycisk Domyślne i siatka wszystkich przycisków do wyboru. */
@Composable
fun PanelWiecej(tekst: Color, klaw: Color, wysokosc: Dp) {
    // Reading ScenyStan.sceny ties the list to it. remember recomputes RzadKlaw.wszystkie only
    // when that value changes, not when the row changes.
    val sceny = ScenyStan.sceny
    // lista przeliczana, gdy zmienią się sceny
    val wszystkie = remember(sceny) { RzadKlaw.wszystkie() }
    // Strings currently in the row; tiles found here get the faint outline.
    val uzyte = RzadKlaw.rzad().toSet()
    // metka is a row index waiting for a replacement, and the hint quotes its current label.
    val metka = RzadKlaw.zamiana
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(wysokosc),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hints are chosen in priority order: pending replacement, pending panel pick, pending
            // pad choice, then edit, locked and default modes.
            Text(
                text = when {
                    metka != null ->
                        tr(
                            "Co ma stać w miejscu „${RzadKlaw.napis(RzadKlaw.rzad()[metka])}"
                                + "”? Stuknij.",
                            "What should go in place of “${RzadKlaw.napis(RzadKlaw.rzad()[metka])}"
                                + "”? Tap.",
                        )
                    RzadKlaw.zPanelu != null ->
                        tr(
                            "Stuknij miejsce nad klawiaturą albo przycisk nad padem.",
                            "Tap a spot above the keyboard or a button above the pad.",
                        )
                    RzadKlaw.zWyspy != null ->
                        tr(
                            "Co ma stać w wybranym miejscu nad padem? Stuknij.",
                            "What should go in the chosen spot above the pad? Tap.",
                        )
                    Sterowanie.edycja && !Opcje.klodka ->
                        tr(
                            "Ołówek: stuknij jeden przycisk, potem drugi. Zamienią się.",
                            "Pencil: tap one button, then another. They will swap.",
                        )
                    Opcje.klodka ->
                        tr(
                            "Stuknij = użyj. Zmiany rzędu: otwórz kłódkę po prawej.",
                            "Tap = use. To change the row: unlock the padlock on the right.",
                        )
                    else ->
                        tr(
                            "Stuknij = użyj. Przytrzymaj i przeciągnij do góry = postaw w rzędzie.",
                            "Tap = use. Hold and drag up = place in the row.",
                        )
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp),
                color = tekst.copy(alpha = 0.75f),
                fontSize = 12.sp,
                maxLines = 2,
            )
            // Calls RzadKlaw.domyslny; in edit mode it also closes the panel.
            Box(
                modifier = Modifier
                    .height(28.dp)
                    .background(klaw, Wzor.przycisk(28.dp))
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onTap = {
                                RzadKlaw.domyslny()
                                RzadKlaw.zamiana = null
                                if (Sterowanie.edycja) RzadKlaw.wiecej = false
                            },
                        )
                    }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = tr("Domyślne", "Default"),
                    color = tekst,
                    fontSize = 12.sp,
                )
            }
        }
        // Items are keyed by their string, so every string in wszystkie must be unique, since
        // LazyVerticalGrid rejects duplicate keys.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            items(wszystkie.size, key = { wszystkie[it] }) { ix ->
                val s = wszystkie[ix]
                // zaznaczony marks the tile picked by a hold, which waits to be tapped into a slot
                // or onto the pad.
                val zaznaczony = RzadKlaw.zPanelu == s
                var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
                // The handler is keyed by the string itself, so it restarts when this position
                // shows a different string. zRzedu null makes the tile a source only: a drop
                // places it with postaw or naWyspe and never swaps. A hold released without a
                // target makes the tile the panel pick and cancels any pending replacement.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .onGloballyPositioned { coords = it }
                        .background(if (zaznaczony) Kawa.akcent else klaw, Wzor.przycisk(44.dp))
                        .then(
                            // obrys: przycisk stoi już w rzędzie
                            if (s in uzyte) {
                                Modifier.border(1.dp, Kawa.akcent.copy(alpha = 0.6f), Wzor.przycisk(44.dp))
                            } else {
                                Modifier
                            },
                        )
                        .gestRzedu(
                            klucz = s,
                            e = { s },
                            wspol = { coords },
                            zRzedu = null,
                            stuk = {
                                val m = RzadKlaw.zamiana
                                when {
                                    // Tap priority mirrors the row. A pending replacement slot
                                    // takes this tile and is cleared. Otherwise, edit mode with
                                    // the padlock open goes to RzadKlaw.stukPanel. Failing both,
                                    // any panel pick is dropped and the button is used, and
                                    // strings starting with "m:" also close the panel.
                                    m != null -> {
                                        RzadKlaw.postaw(m, s)
                                        RzadKlaw.zamiana = null
                                    }
                                    Sterowanie.edycja && !Opcje.klodka -> RzadKlaw.stukPanel(s)
                                    else -> {
                                        RzadKlaw.zPanelu = null
                                        RzadKlaw.uzyj(s)
                                        if (s.startsWith("m:")) RzadKlaw.wiecej = false
                                    }
                                }
                            },
                            puszczonyBezRuchu = { RzadKlaw.zPanelu = s; RzadKlaw.zamiana = null },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = RzadKlaw.napis(s),
                        modifier = Modifier.padding(horizontal = 3.dp),
                        color = if (zaznaczony) Kawa.naAkcencie else tekst,
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/** Duszek przeciąganego przycisku: podąża za palcem, a po zrzucie
 *  leci na wybrane miejsce, malejąc i gasnąc. */
@Composable
fun DuszekRzedu(korzen: Offset, tekst: Color) {
    // grav converts the fixed dp offsets to pixels inside the offset lambda.
    val grav = LocalDensity.current
    // lot rests at 1 and runs from 0 to 1 only during a flight.
    val lot = remember { Animatable(1f) }
    // Restarts on every change of zrzutNr, while the null check skips runs that have no dropped
    // label, such as the first composition. Clearing the label after the 220 ms flight hides the
    // ghost, and the row and pad flash lasts 260 ms longer.
    LaunchedEffect(RzadKlaw.zrzutNr) {
        if (RzadKlaw.zrzutNapis == null) return@LaunchedEffect
        lot.snapTo(0f)
        lot.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
        RzadKlaw.zrzutNapis = null
        delay(260)
        RzadKlaw.blyskRzad = null
        RzadKlaw.blyskWyspa = null
    }
    val ciag = RzadKlaw.ciag
    // While dragging, ciag wins and the drop label is ignored; when both are null nothing is
    // drawn.
    val napis = if (ciag == null) RzadKlaw.zrzutNapis else null
    if (ciag == null && napis == null) return
    // w is 0 during a drag, so the ghost sits at the finger at full size and opacity. In flight,
    // the position moves linearly from zrzutZ to zrzutNa.
    val w = if (ciag != null) 0f else lot.value
    val poz = if (ciag != null) {
        RzadKlaw.ciagPoz
    } else {
        RzadKlaw.zrzutZ + (RzadKlaw.zrzutNa - RzadKlaw.zrzutZ) * w
    }
    // Positions are in root space; subtracting korzen gives the offset at which this box is
    // placed.
    val rel = poz - korzen
    Box(
        modifier = Modifier
            .offset {
                // The box is drawn 34dp left of the point and 62dp above it. With 40dp height, its
                // vertical centre is 42dp above the point, matching DYMEK_NAD_DP.
                IntOffset(
                    (rel.x - grav.run { 34.dp.toPx() }).toInt(),
                    (rel.y - grav.run { 62.dp.toPx() }).toInt(),
                )
            }
            .graphicsLayer {
                // Scale and fade grow with w. At w = 0.5 the scale is 0.825 and alpha 0.575; at
                // the end they are 0.65 and 0.15.
                val s = 1f - w * 0.35f
                scaleX = s
                scaleY = s
                alpha = 1f - w * 0.85f
            }
            .height(40.dp)
            .background(Kawa.akcent, Wzor.przycisk(40.dp))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // napis is non-null whenever ciag is null, because of the early return above.
        Text(
            text = ciag?.let { RzadKlaw.napis(it) } ?: napis.orEmpty(),
            color = Kawa.naAkcencie,
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}
