/*
 * Builds the settings screens for the pill under the pad, the bottom tab menu and the Media
 * services list. Each option writes its new value to a field in Opcje and then persists it, so the
 * next recomposition reads the new value. The three reorderable lists (services, menu tabs, pill
 * icons) use the same drag pattern. Each row keeps its own offset and dragging flag. Once the drag
 * passes 60% of a row height, the row asks its model to move one step and subtracts a whole row
 * from the offset. UstKolejnoscIkon reads Ust.doKolejnosci to scroll itself into view, then clears
 * it.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex
import kotlin.math.abs
import kotlinx.coroutines.delay
import pl.fendavia.lacze.Klawisze
import pl.fendavia.lacze.KolejnoscPastylki
import pl.fendavia.lacze.MediaDane
import pl.fendavia.lacze.MenuDolne
import pl.fendavia.lacze.Serwis

/**
 * Wraps WierszZPrzelacznikiem with an info dialog. The info callback is passed only when info is
 * non-null, so rows without info get null. The open flag is remembered per nazwa, so a row that
 * receives a different name starts with its dialog closed.
 */
@Composable
private fun WierszZIkona(ikona: String?, nazwa: String, wl: Boolean, info: Info?, uchwyt: (@Composable () -> Unit)? = null, modifier: Modifier = Modifier, ustaw: (Boolean) -> Unit) {
    val oInfo = remember(nazwa) { mutableStateOf(false) }
    WierszZPrzelacznikiem(nazwa, ikona, wl, info?.let { ({ oInfo.value = true }) }, modifier = modifier, uchwyt = uchwyt, ustaw = ustaw)
    if (oInfo.value && info != null) OknoInfo(nazwa, info) { oInfo.value = false }
}

@Composable
fun UstPastylka() {
    // Only the tab bar style picker depends on this; every profile other than "prosty" counts as
    // full.
    val pelny = Pilot.profil != "prosty"
    // The subsection opens when Ust.doKolejnosci is set, which is how a jump to the icon order
    // reaches content inside it.
    Podsekcja(tr("Pastylka i zakładki", "Pill and tabs"), "columns-2", otwarte = Ust.doKolejnosci) {
        OpcjaWl(tr("Koło szybkich akcji", "Quick-action wheel"), Opcje.kolo,
            Info(tr("Okrągły guzik przy krawędzi pada otwiera koło: ekrany, okna, narzędzia, zrzut.",
                "A round button at the pad's edge opens a wheel: screens, windows, tools, screenshot."), ikona = "ellipsis")) { koloZapis(it) }
        // Values are the strings "1".."3". Each handler sets the Opcje field first and then
        // persists it under its own key, and the other options follow the same order.
        OpcjaPola(tr("Przesuwanie", "Swiping"), listOf("1" to "ver 1", "2" to "ver 2", "3" to "ver 3"), Opcje.tasmaRuch,
            Info(tr("Jak ikony pastylki jadą za palcem: ver 1 wybiera to, co pod palcem, ver 2 ma rozpęd jak myszka, ver 3 stały krok.",
                "How the pill icons follow your finger: ver 1 picks what's under it, ver 2 accelerates like a mouse, ver 3 uses a fixed step."),
                ikona = "arrow-left-right")) {
            Opcje.tasmaRuch = it
            Opcje.zapisz("tasmaRuch", it)
        }
        // The Behavior group exists only while the bottom menu is on. Switching "Show bottom menu"
        // below adds or removes this whole group above it.
        if (Opcje.wyspaDolna) {
            GrupaUst(tr("Zachowanie", "Behavior"))
            OpcjaWl(tr("Chowaj przy przewijaniu", "Hide while scrolling"), Opcje.wyspaChowaj,
                Info(tr("Przewijasz w dół Media albo Schowek, a pasek zakładek zjeżdża.",
                    "Scroll down in Media or Clipboard and the tab bar slides away."), ikona = "arrow-up-down")) {
                Opcje.wyspaChowaj = it
                Opcje.zapisz("wyspaChowaj", it)
            }
            OpcjaWl(tr("Przygaszaj przy padzie", "Dim while using the pad"), Opcje.przygaszanie,
                Info(tr("Gdy jeździsz palcem po padzie, pasek zakładek blednie.",
                    "While you use the pad, the tab bar fades."), ikona = "sun-dim")) {
                Opcje.przygaszanie = it
                Opcje.zapisz("przygaszanie", it)
            }
            if (pelny) {
                OpcjaPola(tr("Wygląd paska", "Tab bar style"), listOf("1" to "ver 1", "2" to "ver 2", "3" to "ver 3"), Opcje.wyspaWyglad,
                    Info(tr("Trzy próby wyglądu dolnego paska.", "Three tab bar style trials."), ikona = "flask-conical")) {
                    Opcje.wyspaWyglad = it
                    Opcje.zapisz("wyspaWyglad", it)
                }
            }
        }
        GrupaUst(tr("Dolne menu", "Bottom menu"))
        OpcjaWl(tr("Pokaż dolne menu", "Show bottom menu"), Opcje.wyspaDolna,
            Info(tr("Pasek z zakładkami pod padem.", "A tab bar under the pad."), ikona = "columns-2")) {
            Opcje.wyspaDolna = it
            Opcje.zapisz("wyspaDolna", it)
        }
        // Slot counts are Ints from 3 to 6, and the label is the number itself. They are saved
        // through zapiszMenuPola instead of the generic zapisz.
        OpcjaPola(tr("Pola w menu", "Menu slots"), (3..6).map { it to it.toString() }, Opcje.menuPola,
            Info(tr("Ile miejsc ma pasek, razem z Pilotem i Ustawieniami.",
                "How many slots the bar has, including Remote and Settings."), ikona = "layout-grid")) {
            Opcje.zapiszMenuPola(it)
        }
        UstMenuDolne()
        GrupaUst(tr("Pastylka", "Pill"))
        UstKolejnoscIkon()
    }
}

/**
 * Same two-step pattern as the options above: set Opcje.koloZapis, then persist it under the key
 * "kolo".
 */
private fun koloZapis(v: Boolean) {
    Opcje.koloZapis = v
    Opcje.zapisz("kolo", v)
}

@Composable
fun UstSerwisy() {
    // In the "prosty" profile, services marked tylkoMarek are dropped before grouping.
    val prosty = Pilot.profil == "prosty"
    val serwisy = MediaDane.SERWISY.filter { !(it.tylkoMarek && prosty) }
    TytulZInfo(tr("Serwisy w zakładkach", "Services in tabs"),
        Info(tr("Włącz serwisy, które chcesz mieć w Media; za ≡ przeciągasz, żeby zmienić kolejność.",
            "Turn on the services you want in Media; drag ≡ to change the order."), ikona = "clapperboard"))
    // The service with id "media" forms an untitled first group. The others go by rodzaj, and a
    // service whose rodzaj is in none of these sets is not listed at all.
    val grupy = listOf<Pair<String?, List<Serwis>>>(
        null to serwisy.filter { it.id == "media" },
        tr("Filmy i seriale", "Films and series") to serwisy.filter { it.rodzaj in setOf("youtube", "netflix", "wideo") },
        tr("Muzyka", "Music") to serwisy.filter { it.rodzaj in setOf("spotify", "muzyka") },
    )
    for ((tytul, lista) in grupy) {
        // Empty groups produce neither a header nor rows.
        if (lista.isEmpty()) continue
        if (tytul != null) GrupaUst(tytul)
        // Each group receives only its own ids, so any reordering inside GrupaSerwisow stays
        // within that group.
        GrupaSerwisow(lista.map { it.id }, lista.associate { it.id to it.nazwa })
    }
}

@Composable
private fun GrupaSerwisow(ids: List<String>, nazwy: Map<String, String>) {
    // The Media tab list decides which services are on and in what order.
    val widoczne = MediaStan.zakladki()
    // Włączone w kolejności zakładek, wyłączone za nimi.
    val wlaczone = ids.filter { it in widoczne }.sortedBy { widoczne.indexOf(it) }
    val wylaczone = ids.filter { it !in widoczne }
    val wysWiersza = 56.dp
    for (id in wlaczone + wylaczone) {
        // key(id) ties the remembered offset and dragging flag to the service, so they follow it
        // when rows swap places.
        key(id) {
            val wl = id in widoczne
            val przes = remember(id) { mutableFloatStateOf(0f) }
            val ciagnie = remember(id) { mutableStateOf(false) }
            val uchwyt: @Composable () -> Unit = {
                Box(
                    Modifier.size(44.dp)
                        .semantics { contentDescription = tr("Przeciągnij, żeby zmienić kolejność", "Drag to reorder") }
                        .pointerInput(id, wl) {
                            // The gesture handler restarts when wl changes. For a disabled service
                            // it returns without listening, so only enabled rows can be dragged.
                            if (!wl) return@pointerInput
                            val h = wysWiersza.toPx()
                            detectVerticalDragGestures(
                                onDragStart = { ciagnie.value = true; Sterowanie.wibruj(10) },
                                onDragEnd = { ciagnie.value = false; przes.floatValue = 0f },
                                onDragCancel = { ciagnie.value = false; przes.floatValue = 0f },
                                onVerticalDrag = { zmiana, dy ->
                                    zmiana.consume(); przes.floatValue += dy
                                    if (abs(przes.floatValue) > h * 0.6f) {
                                        // Example with a 100 px row: the threshold is 60 px. At
                                        // +65 the direction is 1. If the move succeeds, the offset
                                        // becomes 65 - 100 = -35, so the row, now one slot lower,
                                        // is still drawn under the finger. If the move fails, the
                                        // offset is clamped to ±60 and the row cannot be pulled
                                        // further.
                                        val kier = if (przes.floatValue > 0) 1 else -1
                                        // The move stays inside the group: the neighbour it
                                        // would swap with must be one of the group's ids. A false
                                        // result is treated as no move.
                                        val teraz = MediaStan.zakladki()
                                        val sasiad = teraz.getOrNull(teraz.indexOf(id) + kier)
                                        if (sasiad in ids && MediaStan.przesun(id, kier)) {
                                            przes.floatValue -= kier * h
                                            Sterowanie.wibruj(8)
                                        } else przes.floatValue = przes.floatValue.coerceIn(-h * 0.6f, h * 0.6f)
                                    }
                                })
                        }, contentAlignment = Alignment.Center) {
                    // A disabled row shows its handle at 35% alpha to signal that it cannot be
                    // dragged.
                    Ik("menu", if (wl) Kawa.tekstCichy else Kawa.tekstCichy.copy(alpha = 0.35f), rozmiar = 20.dp)
                }
            }
            // If the map has no name, the id itself is shown. The dragged row gets a higher zIndex
            // and a shadow, so it draws above the rows it slides over.
            WierszZIkona(null, nazwy[id] ?: id, wl, null, uchwyt,
                Modifier.height(wysWiersza).zIndex(if (ciagnie.value) 1f else 0f)
                    .graphicsLayer { translationY = przes.floatValue; if (ciagnie.value) shadowElevation = 8.dp.toPx() }) {
                // The switch's new value is ignored; MediaStan.przelacz flips the service on its
                // own.
                MediaStan.przelacz(id)
            }
        }
    }
}

@Composable
private fun UstKolejnoscIkon() {
    // Gdy wchodzi się z nagłówka sekcji, strona przewija się na kolejność ikon.
    val reqSzuflady = remember { BringIntoViewRequester() }
    val gestosc = LocalDensity.current
    // Height of the scroll target in pixels: a 48 dp title plus ten 56 dp rows. At density 2 that
    // is (48 + 560) × 2 = 1216 px, measured from the title's top.
    val celudo = with(gestosc) { (48.dp + 56.dp * 10).toPx() }
    val kolejnoscDo = Ust.doKolejnosci
    // Keyed on the flag's value, so the effect runs again each time the flag changes. It acts only
    // when the flag is true.
    LaunchedEffect(kolejnoscDo) {
        if (Ust.doKolejnosci) {
            val cel = Rect(0f, 0f, 1f, celudo)
            // The 700 ms wait is skipped when reduced motion is on.
            if (!Opcje.mniejRuchu) delay(700)
            reqSzuflady.bringIntoView(cel)
            // The same request is sent again after 800 ms. The flag is then cleared, so it stays
            // false until something sets it again.
            delay(800)
            reqSzuflady.bringIntoView(cel)
            Ust.doKolejnosci = false
        }
    }
    // Tytuł + info na linii samej sekcji (nie w osobnej podsekcji).
    TytulZInfo(tr("Kolejność ikon", "Icon order"),
        Info(tr("Tak stoją ikony w pastylce na dole pada, od lewej.", "This is how the icons sit in the pill under the pad, from the left."),
            ikona = "arrow-left-right"),
        Modifier.padding(top = 8.dp).bringIntoViewRequester(reqSzuflady))
    // Holds which side's dialog is open: 0 is left, 1 is right, and null means no dialog.
    val ktory = remember { mutableStateOf<Int?>(null) }
    val wys = 56.dp
    // Items that are unavailable or already placed on a side are filtered out, so none of them
    // appears both as a side and as a row.
    val pozycje = KolejnoscPastylki.widok(Opcje.pastylkaKolej) {
        Reszta.dostepne(it) && it !in Reszta.boki()
    }
    // "#" to wiersz samej pastylki z bokami.
    pozycje.forEach { id ->
        key(id) {
            if (id == "#")
                WierszPastylki(wys) { ktory.value = it }
            else WierszKolejnosci(id, wys)
        }
    }
    // Okno wyboru akcji dla lewego (0) albo prawego (1) boku.
    ktory.value?.let { OknoBoku(it) { ktory.value = null } }
}

@Composable
private fun OknoBoku(ktory: Int, zamknij: () -> Unit) {
    // Every side offers "pisz" and "mow" first, then each known action that Reszta reports as
    // available.
    val opcje = listOf("pisz", "mow") + Reszta.ZNANE.filter { Reszta.dostepne(it) }
    Dialog(onDismissRequest = zamknij) {
        Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).kosteczka(Kawa.karta, Wzor.karta)
            .padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(tr(if (ktory == 0) "Lewy bok" else "Prawy bok", if (ktory == 0) "Left side" else "Right side"),
                color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The side's current action is highlighted among the buttons.
            val wybrany = Reszta.boki()[ktory]
            opcje.forEach { id ->
                PrzyciskSzeroki(Reszta.napis(id), Reszta.ikona(id), Modifier.fillMaxWidth(),
                    wl = id == wybrany) {
                    Reszta.ustawBok(ktory, id); zamknij()
                }
            }
            // Custom buttons are stored with a "k:" prefix, so this entry is active whenever the
            // side holds any custom button.
            PrzyciskSzeroki(tr("Przycisk", "Button"), "plus", Modifier.fillMaxWidth(),
                wl = wybrany.startsWith("k:")) {
                // The dialog closes before the picker opens. The picker's callback stores "k:"
                // plus the chosen id and returns true.
                zamknij()
                Wybor.otworzDla { t -> Reszta.ustawBok(ktory, "k:" + t.id); true }
            }
        }
    }
}

@Composable
private fun WierszKolejnosci(id: String, wysWiersza: Dp) {
    // Uses the same drag and 60% step as the service rows. Here pointerInput is keyed only on id,
    // so hidden icons can be dragged too, and Reszta.przesun gets no group scope.
    val przes = remember(id) { mutableFloatStateOf(0f) }
    val ciagnie = remember(id) { mutableStateOf(false) }
    // A hidden icon stays in the list, but its icon and label are dimmed.
    val wl = Reszta.dozwolone(id)
    Row(
        Modifier.fillMaxWidth().height(wysWiersza).zIndex(if (ciagnie.value) 1f else 0f)
            .graphicsLayer { translationY = przes.floatValue; if (ciagnie.value) shadowElevation = 8.dp.toPx() },
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(44.dp)
                .semantics { contentDescription = tr("Przeciągnij, żeby zmienić kolejność", "Drag to reorder") }
                .pointerInput(id) {
                    val h = wysWiersza.toPx()
                    detectVerticalDragGestures(
                        onDragStart = { ciagnie.value = true; Sterowanie.wibruj(10) },
                        onDragEnd = { ciagnie.value = false; przes.floatValue = 0f },
                        onDragCancel = { ciagnie.value = false; przes.floatValue = 0f },
                        onVerticalDrag = { zmiana, dy ->
                            zmiana.consume(); przes.floatValue += dy
                            if (abs(przes.floatValue) > h * 0.6f) {
                                val kier = if (przes.floatValue > 0) 1 else -1
                                if (Reszta.przesun(id, kier)) {
                                    przes.floatValue -= kier * h
                                    Sterowanie.wibruj(8)
                                } else przes.floatValue = przes.floatValue.coerceIn(-h * 0.6f, h * 0.6f)
                            }
                        })
                }, contentAlignment = Alignment.Center) { Ik("menu", Kawa.tekstCichy, rozmiar = 20.dp) }
        Ik(Reszta.ikona(id), if (wl) Kawa.tekst else Kawa.tekstCichy, rozmiar = 20.dp)
        Spacer(Modifier.width(10.dp))
        Text(Reszta.napis(id), color = if (wl) Kawa.tekst else Kawa.tekstCichy, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f))
        // "wiecej" has no switch. For all other icons, switching on means not hidden, so
        // pastylkaUkryj gets the negated value.
        if (id == "wiecej") Text(tr("zawsze", "always"), color = Kawa.tekstCichy, fontSize = 14.sp, modifier = Modifier.padding(end = 6.dp))
        else PrzelacznikWl(wl) { Opcje.pastylkaUkryj(id, !it) }
    }
}

@Composable
private fun WierszPastylki(wys: Dp, wybierzBok: (Int) -> Unit) {
    // boki holds the left (index 0) and right (index 1) side actions.
    val boki = Reszta.boki()
    Row(
        Modifier.fillMaxWidth().height(wys),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(44.dp))   // kolumna uchwytu: ten wiersz jej nie ma
        Text(tr("Pastylka", "Pill"), color = Kawa.tekstCichy, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f))
        // Three boxes in pill order: left side, the fixed "mysz" centre, right side. Box index 0
        // opens side 0 and index 2 opens side 1; the centre has no click handler.
        listOf(boki[0], "mysz", boki[1]).forEachIndexed { i, id ->
            val srodek = i == 1
            // Środek (mysz) stoi na stałe; boki otwierają okno wyboru.
            Box(
                Modifier.padding(start = 6.dp).size(width = 48.dp, height = 44.dp)
                    .kosteczka(if (srodek) Kawa.akcent else Kawa.kartaMocna, Wzor.przycisk(44.dp), obrys = !srodek)
                    .then(if (srodek) Modifier else Modifier.clickable(role = Role.Button,
                        onClickLabel = Reszta.napis(id)) { Sterowanie.wibruj(8); wybierzBok(if (i == 0) 0 else 1) }),
                contentAlignment = Alignment.Center
            ) { Ik(Reszta.ikona(id), if (srodek) Kawa.naAkcencie else Kawa.tekst, rozmiar = 20.dp) }
        }
    }
}

/** Wiersz bez przełącznika: ta pozycja jest w menu zawsze. */
@Composable
private fun WierszZawsze(ikona: String, nazwa: String) {
    // The 44 dp spacer lines the icon up with the rows that have a drag handle.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(44.dp))
        Ik(ikona, Kawa.tekst, rozmiar = 20.dp)
        Spacer(Modifier.width(10.dp))
        Text(nazwa, color = Kawa.tekst, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(tr("zawsze", "always"), color = Kawa.tekstCichy, fontSize = 14.sp, modifier = Modifier.padding(end = 6.dp))
    }
}

@Composable
private fun UstMenuDolne() {
    // Tabs that MenuDolne rejects for this profile are left out of the unselected list.
    val prosty = Pilot.profil == "prosty"
    val wybrane = Opcje.menuWybrane()
    val pozostale = MenuDolne.MOZNA.filter { MenuDolne.dozwolone(it, prosty) && it !in wybrane }
    val wysWiersza = 56.dp
    // Pilot is always shown first and Ustawienia always last; neither can be dragged or switched
    // off.
    WierszZawsze(Wyglad.ikonaZakladki("pilot"), tr("Pilot", "Remote"))
    // Selected tabs come first in their saved order, then the allowed unselected ones. Only
    // selected tabs can be dragged, and moves go through Opcje.przesunMenu.
    for (id in wybrane + pozostale) {
        key(id) {
            val wl = id in wybrane
            val przes = remember(id) { mutableFloatStateOf(0f) }
            val ciagnie = remember(id) { mutableStateOf(false) }
            val uchwyt: @Composable () -> Unit = {
                Box(
                    Modifier.size(44.dp)
                        .semantics { contentDescription = tr("Przeciągnij, żeby zmienić kolejność", "Drag to reorder") }
                        .pointerInput(id, wl) {
                            if (!wl) return@pointerInput
                            val h = wysWiersza.toPx()
                            detectVerticalDragGestures(
                                onDragStart = { ciagnie.value = true; Sterowanie.wibruj(10) },
                                onDragEnd = { ciagnie.value = false; przes.floatValue = 0f },
                                onDragCancel = { ciagnie.value = false; przes.floatValue = 0f },
                                onVerticalDrag = { zmiana, dy ->
                                    zmiana.consume(); przes.floatValue += dy
                                    if (abs(przes.floatValue) > h * 0.6f) {
                                        val kier = if (przes.floatValue > 0) 1 else -1
                                        if (Opcje.przesunMenu(id, kier)) {
                                            przes.floatValue -= kier * h
                                            Sterowanie.wibruj(8)
                                        } else przes.floatValue = przes.floatValue.coerceIn(-h * 0.6f, h * 0.6f)
                                    }
                                })
                        }, contentAlignment = Alignment.Center) {
                    Ik("menu", if (wl) Kawa.tekstCichy else Kawa.tekstCichy.copy(alpha = 0.35f), rozmiar = 20.dp)
                }
            }
            WierszZIkona(Wyglad.ikonaZakladki(id), napisMenu(id), wl, null, uchwyt,
                Modifier.height(wysWiersza).zIndex(if (ciagnie.value) 1f else 0f)
                    .graphicsLayer { translationY = przes.floatValue; if (ciagnie.value) shadowElevation = 8.dp.toPx() }) { on ->
                val nowe = MenuDolne.przelacz(Opcje.menuWybrane(), id, on, Opcje.menuPola, prosty)
                // null: brak wolnego pola w menu
                if (nowe == null) Sterowanie.pokaz(tr("Najwyżej ${Opcje.menuPola} pól", "${Opcje.menuPola} slots max"))
                else Opcje.zapiszMenu(nowe)
            }
        }
    }
    WierszZawsze("settings", tr("Ustawienia", "Settings"))
}

/**
 * Picks a tab label. "tv" and "power" have fixed labels. Ids without an "@" prefix are looked up
 * in Klawisze.EKRANY first. Anything else, or a miss, falls back to Reszta.napis.
 */
private fun napisMenu(id: String): String {
    if (id == "tv") return "TV"
    if (id == "power") return "Boards"
    if (!id.startsWith("@")) Klawisze.EKRANY[id]?.let { return it }
    return Reszta.napis(id)
}
