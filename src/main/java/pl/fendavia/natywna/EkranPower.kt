/*
 * The Boards screen (narzedzie "power"): tabs for the saved boards and a six-column grid of their
 * elements. Buttons run their slot through Sterowanie.wykonaj, wide slider buttons and knobs drag
 * a computer value through suwakPower, MIDI elements send control changes or notes through
 * PowerMidi, and the pad element sends the user to the remote's pad to type or move the mouse,
 * with PowerPowrot to come back. In edit mode a tap selects an element, a tap on an empty cell
 * moves it there (a tap on an empty cell with nothing selected picks the cell for a new element),
 * and the bar below edits the selection or the board; every edit goes through
 * PowerStan.zmien and PowerEdycja, so a change that does not fit is refused with a message.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import pl.fendavia.lacze.Power
import pl.fendavia.lacze.PowerEdycja
import pl.fendavia.lacze.PowerElem
import pl.fendavia.lacze.Slot

/** Ekran Boards: zakładki ekranów i siatka ich elementów; [zamknij] wraca do pilota. */
@Composable
fun EkranPower(zamknij: () -> Unit) {
    // Keyed on Unit, so PowerStan.gotowe runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { PowerStan.gotowe() }
    // Leaving the screen always ends editing.
    DisposableEffect(Unit) { EkranPowerDispose() }
    // Back works in two steps. While editing it only ends edit mode, and only a back press outside
    // editing calls zamknij.
    BackHandler { if (PowerStan.edycja) PowerStan.koniecEdycji() else zamknij() }
    val uklady = PowerStan.uklady
    // When nr is not a valid index into uklady, nothing is drawn, not even the tabs or the close
    // button, until a change to PowerStan recomposes the screen.
    val u = uklady.getOrNull(PowerStan.nr) ?: return
    Column(
        Modifier.fillMaxSize().background(Kawa.tlo).safeDrawingPadding().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The top bar has a fixed height of 48 dp. The tab strip takes the width left over, and
        // the edit and close buttons sit at its right end.
        Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the tabs whatever the two buttons leave, and the horizontal scroll
            // lets a long list of boards run past that width.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                uklady.forEachIndexed { i, uk ->
                    val wl = i == PowerStan.nr
                    // The tab whose index equals PowerStan.nr is drawn in the accent colours.
                    // Tapping any tab hands its index to PowerStan.ustaw.
                    Text(uk.nazwa, color = if (wl) Kawa.naAkcencie else Kawa.tekst, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (wl) Kawa.akcent else Kawa.karta)
                            .clickable { PowerStan.ustaw(i) }.padding(horizontal = 14.dp, vertical = 9.dp))
                }
            }
            // A single button toggles editing. Its icon and label show the action a tap performs
            // now, for example "check"/Done while editing.
            PrzyciskGry(if (PowerStan.edycja) "check" else "pencil",
                if (PowerStan.edycja) tr("Gotowe", "Done") else tr("Edytuj", "Edit")) {
                if (PowerStan.edycja) PowerStan.koniecEdycji() else PowerStan.zacznijEdycje()
            }
            PrzyciskGry("x", tr("Zamknij", "Close")) { zamknij() }
        }
        // BoxWithConstraints supplies maxWidth for the cell size. The vertical scroll lets a board
        // taller than the screen scroll instead of shrinking.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // Cells are square and their side is the width divided by the column count. For
            // example, 360 dp and 6 columns give 60 dp cells.
            val kom = maxWidth / Power.KOLUMNY
            // Outside edit mode the board's own row count is used, but never fewer than RZEDY_MIN,
            // so a short board still fills a minimum height. Edit mode uses
            // PowerEdycja.rzedyEdycji instead.
            val rzedy = if (PowerStan.edycja) PowerEdycja.rzedyEdycji(u) else maxOf(u.rzedy, Power.RZEDY_MIN)
            // The box height is exactly rows × cell, and every cell and element is placed inside
            // it by absolute offsets.
            Box(Modifier.fillMaxWidth().height(kom * rzedy)) {
                if (PowerStan.edycja) {
                    // Puste komórki: stuknięcie przenosi tu wybrany element.
                    for (y in 0 until rzedy) for (x in 0 until Power.KOLUMNY) {
                        // naPolu gives a non-negative index when some element covers cell (x, y).
                        // Only uncovered cells get a tappable placeholder.
                        if (PowerEdycja.naPolu(u, x, y) >= 0) continue
                        // The placeholder for the chosen empty cell (PowerStan.pusty) gets a 3 dp
                        // accent border, and every other empty cell gets a 1 dp line border.
                        Box(Modifier.offset(kom * x, kom * y).size(kom).padding(3.dp).clip(RoundedCornerShape(10.dp))
                            .border(if (PowerStan.pusty == x to y) 3.dp else 1.dp,
                                if (PowerStan.pusty == x to y) Kawa.akcent else Kawa.linia, RoundedCornerShape(10.dp))
                            .clickable {
                                // With an element selected, the tap moves it through
                                // PowerStan.zmien, and the selection index is kept. With nothing
                                // selected, the cell is remembered for the bar's add buttons.
                                val i = PowerStan.wybrany
                                if (i >= 0) PowerStan.zmien { PowerEdycja.przenies(it, i, x, y, PowerStan.prosty) }
                                else PowerStan.pusty = x to y
                            })
                    }
                }
                // Elements are drawn after the empty cells, so they sit on top. An element at (2,
                // 1) sized 2×2 with 60 dp cells spans x 120–240 dp and y 60–180 dp.
                u.elementy.forEachIndexed { i, e ->
                    Box(Modifier.offset(kom * e.x, kom * e.y).size(kom * e.w, kom * e.h).padding(3.dp)) {
                        // The index is passed so ElementPower can compare it with
                        // PowerStan.wybrany.
                        ElementPower(e, i, kom)
                    }
                }
            }
        }
        // The edit bar sits below the scrolling grid, so it stays visible however long the board
        // is.
        if (PowerStan.edycja) PasekEdycjiPower()
    }
}

/** Jeden element Boards; w edycji tylko wybór stuknięciem. */
@Composable
private fun ElementPower(e: PowerElem, i: Int, kom: Dp) {
    val ksztalt = RoundedCornerShape(14.dp)
    val wybrany = PowerStan.edycja && PowerStan.wybrany == i
    // This is the shared background modifier. Its accent colour marks only the element selected in
    // edit mode.
    val tlo = Modifier.fillMaxSize().clip(ksztalt).background(if (wybrany) Kawa.akcent else Kawa.karta)
    if (PowerStan.edycja) {
        // Tapping the selected element clears the selection (-1), and tapping another selects it.
        // Each tap clears pusty, so the bar switches away from the add-element actions.
        Box(tlo.clickable { PowerStan.wybrany = if (wybrany) -1 else i; PowerStan.pusty = null }, contentAlignment = Alignment.Center) {
            NapisElementu(e, if (wybrany) Kawa.naAkcencie else Kawa.tekst)
        }
        // The early return means no control gesture is attached while editing, so elements can be
        // selected without firing.
        return
    }
    // wcis holds one element's pressed or toggled state across recompositions. It drives the
    // highlight of buttons, note pads and toggles.
    val wcis = remember { mutableStateOf(false) }
    val midi = Power.midi(e.cel)
    val slot = e.slot
    // The branches are tried in order. The slider case must come before the plain button case,
    // because both match a BTN with a slot.
    when {
        // The slider drags the computer value named by the slot's second key, or "vol" when it is
        // missing. For example, Slot(listOf("@suwak", "vol")) gives "vol".
        e.typ == Power.BTN && slot != null && slot.suwak -> Box(
            tlo.pointerInput(slot) { awaitPointerEventScope { while (true) suwakPower(slot.k.getOrNull(1) ?: "vol") } },
            contentAlignment = Alignment.Center,
        ) { NapisElementu(e, Kawa.tekst) }
        e.typ == Power.BTN && slot != null -> Box(
            Modifier.fillMaxSize().clip(ksztalt).background(if (wcis.value) Kawa.akcent else Kawa.karta)
                .pointerInput(slot) {
                    // onPress handles the press feedback through wcis. The slot runs with source
                    // "power" only when the gesture completes as a tap.
                    detectTapGestures(onPress = { przyciskPowerPress(it, wcis) }) { Sterowanie.wykonaj(slot, "power") }
                },
            contentAlignment = Alignment.Center,
        ) { NapisElementu(e, if (wcis.value) Kawa.naAkcencie else Kawa.tekst) }
        // A knob drags the value named by cel, or "vol" when cel is null. Keying on cel restarts
        // the loop when the target changes.
        e.typ == Power.GALKA -> Box(
            tlo.pointerInput(e.cel) { awaitPointerEventScope { while (true) suwakPower(e.cel ?: "vol") } },
            contentAlignment = Alignment.Center,
        ) { NapisElementu(e, Kawa.tekst) }
        // The pad is split into two equal halves, one for each remote mode.
        e.typ == Power.PAD -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Pad: przejście na pilota, żeby pisać albo ruszać myszą; PowerPowrot wraca tutaj.
            for ((tryb, napis) in listOf("mysz" to tr("Mysz tutaj", "Mouse here"), "pisz" to tr("Pisz tutaj", "Type here"))) {
                // The tap vibrates for 10 ms and hands "mysz" or "pisz" to PowerStan.pisz.
                Box(Modifier.weight(1f).fillMaxSize().clip(ksztalt).background(Kawa.kartaMocna)
                    .clickable { Sterowanie.wibruj(10); PowerStan.pisz(tryb) }, contentAlignment = Alignment.Center) {
                    Text(napis, color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
        }
        // A MIDI element whose cel does not parse matches no branch, so its cell stays empty.
        e.typ == Power.MIDI && midi != null -> {
            // forma picks the control: 's' gives a horizontal drag, 'p' or 'g' a vertical drag,
            // 'n' a note pad, and any other value a toggle.
            val (forma, n) = midi
            val mod = when (forma) {
                's' -> tlo.pointerInput(n) { awaitPointerEventScope { while (true) suwakMidiDrag(n) } }
                'p', 'g' -> tlo.pointerInput(n) { awaitPointerEventScope { while (true) suwakMidiPionDrag(n) } }
                'n' -> Modifier.fillMaxSize().clip(ksztalt).background(if (wcis.value) Kawa.akcent else Kawa.karta)
                    .pointerInput(n) { detectTapGestures(onPress = { padNutyPress(it, n, wcis) }) }
                // 't': przełącznik — każde stuknięcie zmienia wartość 0 ↔ 127.
                else -> Modifier.fillMaxSize().clip(ksztalt).background(if (wcis.value) Kawa.akcent else Kawa.karta)
                    .clickable { wcis.value = !wcis.value; Sterowanie.wibruj(8); PowerMidi.cc(n, if (wcis.value) 127 else 0) }
            }
            // The drag forms never set wcis, so their label keeps the normal text colour.
            Box(mod, contentAlignment = Alignment.Center) { NapisElementu(e, if (wcis.value) Kawa.naAkcencie else Kawa.tekst) }
        }
    }
}

/** Napis elementu: etykieta slotu, nazwa gałki albo cel MIDI. */
@Composable
private fun NapisElementu(e: PowerElem, kolor: androidx.compose.ui.graphics.Color) {
    val napis = when (e.typ) {
        // A button without a slot gets an empty label.
        Power.BTN -> e.slot?.let { Wyglad.napisSlotu(it) } ?: ""
        // A knob shows its display name from GALKI, or the raw cel when that map has no entry, or
        // nothing when cel is null.
        Power.GALKA -> Power.GALKI[e.cel] ?: (e.cel ?: "")
        Power.PAD -> tr("Pad", "Pad")
        else -> Power.midi(e.cel)?.let { (f, n) ->
            when (f) { 'n' -> tr("Nuta $n", "Note $n"); 't' -> "CC $n ⏻"; else -> "CC $n" }
        } ?: ""
    }
    // The label is centred and capped at three lines, so long slot labels cannot overflow small
    // cells.
    Text(napis, color = kolor, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 3,
        modifier = Modifier.padding(4.dp))
}

/**
 * Pasek edycji. Z wybranym elementem: usunięcie, powiększenie, pomniejszenie i zmiana celu; z
 * wybranym pustym polem: nowy suwak, gałka albo element MIDI w tym miejscu; bez wyboru: nowy
 * ekran, nazwa i usunięcie ekranu.
 */
@Composable
private fun PasekEdycjiPower() {
    // The bar has three exclusive modes, tested in order: element selected, then empty cell
    // chosen, then neither.
    val i = PowerStan.wybrany
    val pusty = PowerStan.pusty
    val u = PowerStan.uklady.getOrNull(PowerStan.nr) ?: return
    Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The same prosty flag is passed to every PowerEdycja call in this bar.
        val p = PowerStan.prosty
        when {
            i >= 0 -> {
                val e = u.elementy.getOrNull(i)
                // The selection is cleared only when zmien reports that the delete was accepted. A
                // refused delete keeps it.
                PrzyciskGryNapis(tr("Usuń", "Delete"), Modifier.weight(1f), "trash-2", wys = 44.dp) {
                    if (PowerStan.zmien { PowerEdycja.usun(it, i, p) }) PowerStan.wybrany = -1
                }
                // e is null when wybrany no longer indexes an element. Only Delete and Target are
                // offered then.
                if (e != null) {
                    PrzyciskGryNapis("+", Modifier.weight(1f), wys = 44.dp) {
                        // Growing tries one more column first, and falls back to one more row if
                        // that is refused (null). For example, a 2×1 element at the right edge
                        // becomes 2×2.
                        PowerStan.zmien { PowerEdycja.rozmiar(it, i, e.w + 1, e.h, p) ?: PowerEdycja.rozmiar(it, i, e.w, e.h + 1, p) }
                    }
                    PrzyciskGryNapis("−", Modifier.weight(1f), wys = 44.dp) {
                        // Shrinking tries width − 1 (floored at 1) first. If that is refused or
                        // leaves the board unchanged, as with width already 1, it shrinks the
                        // height instead, so a 1×2 element becomes 1×1.
                        PowerStan.zmien { PowerEdycja.rozmiar(it, i, maxOf(1, e.w - 1), e.h, p)
                            ?.takeIf { n -> n != it } ?: PowerEdycja.rozmiar(it, i, e.w, maxOf(1, e.h - 1), p) }
                    }
                }
                PrzyciskGryNapis(tr("Cel", "Target"), Modifier.weight(1f), "refresh-cw", wys = 44.dp) {
                    // nastepnyCel receives the full list of boards, not only the current one.
                    PowerStan.zmien { PowerEdycja.nastepnyCel(it, i, p, PowerStan.uklady) }
                }
            }
            pusty != null -> {
                val (x, y) = pusty
                PrzyciskGryNapis(tr("Suwak", "Slider"), Modifier.weight(1f), wys = 44.dp) {
                    // The new slider is a BTN with the "@suwak" slot on "vol". It is SZEROKI_MIN
                    // columns wide and one row high.
                    PowerStan.zmien { PowerEdycja.dodaj(it, PowerElem(Power.BTN, x, y, Power.SZEROKI_MIN, 1, Slot(listOf("@suwak", "vol"))), p) }
                }
                PrzyciskGryNapis(tr("Gałka", "Knob"), Modifier.weight(1f), wys = 44.dp) {
                    PowerStan.zmien { PowerEdycja.dodaj(it, PowerElem(Power.GALKA, x, y, 2, 2, cel = "vol"), p) }
                }
                PrzyciskGryNapis("MIDI", Modifier.weight(1f), wys = 44.dp) {
                    // A free note number is looked up across all boards. When there is none, the
                    // message is shown and the board is not changed.
                    val nr = PowerEdycja.wolnyMidi(PowerStan.uklady, 'n')
                    if (nr == null) Sterowanie.pokaz(tr("Brak wolnych numerów MIDI", "No free MIDI numbers"), true)
                    else PowerStan.zmien { PowerEdycja.dodaj(it, PowerElem(Power.MIDI, x, y, 1, 1, cel = "n:$nr"), p) }
                }
            }
            else -> {
                PrzyciskGryNapis(tr("Nowy ekran", "New board"), Modifier.weight(1f), "plus", wys = 44.dp) {
                    // nowy returns null when the board limit is reached. On success the list is
                    // saved and the new last board becomes current.
                    val l = PowerEdycja.nowy(PowerStan.uklady)
                    if (l == null) Sterowanie.pokaz(tr("Najwyżej ${Power.MAX} ekranów", "At most ${Power.MAX} boards"), true)
                    else { PowerStan.zapisz(l); PowerStan.ustaw(l.size - 1) }
                }
                PrzyciskGryNapis(tr("Nazwa", "Name"), Modifier.weight(1f), "pencil", wys = 44.dp) { PowerStan.nazwaOkno = true }
                PrzyciskGryNapis(tr("Usuń ekran", "Delete board"), Modifier.weight(1f), "trash-2", wys = 44.dp) {
                    // usunUklad returns null for the only board, which is why one board always
                    // remains.
                    val l = PowerEdycja.usunUklad(PowerStan.uklady, PowerStan.nr)
                    if (l == null) Sterowanie.pokaz(tr("Zostaje co najmniej jeden ekran", "At least one board stays"), true)
                    else PowerStan.zapisz(l)
                }
            }
        }
    }
    // The dialog is composed next to the bar while nazwaOkno is set, and it starts from the
    // current board's name.
    if (PowerStan.nazwaOkno) OknoNazwyPower(u.nazwa)
}

/** Okno zmiany nazwy bieżącego ekranu (1–14 znaków, jak w Power.ok). */
@Composable
private fun OknoNazwyPower(teraz: String) {
    // This state has no key. It resets to teraz on each opening, because closing the dialog
    // removes it from composition.
    var nazwa by remember { mutableStateOf(teraz) }
    Dialog(onDismissRequest = { PowerStan.nazwaOkno = false }) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Kawa.kartaMocna).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(tr("Nazwa ekranu", "Board name"), color = Kawa.tekst, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Input is cut to 14 characters while typing. An empty name can still be typed, and it
            // is refused on save.
            OutlinedTextField(nazwa, { nazwa = it.take(14) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            PrzyciskGryNapis(tr("Zapisz", "Save"), Modifier.fillMaxWidth(), "check", wl = true, wys = 48.dp) {
                // The dialog closes only when zmien accepts the rename. Otherwise the given
                // message is shown and the dialog stays open.
                if (PowerStan.zmien(tr("Nazwa musi mieć 1–14 znaków", "The name needs 1–14 characters")) {
                        PowerEdycja.nazwij(it, nazwa, PowerStan.prosty) }) PowerStan.nazwaOkno = false
            }
        }
    }
}
