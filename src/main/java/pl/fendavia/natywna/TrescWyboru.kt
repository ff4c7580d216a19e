/*
 * Builds the rows of a slot-picking dialog inside a lazy list and provides helpers for text
 * filtering, toggling a filter and adding a new slot. Extra action rows run first and either
 * change the layout and close the dialog, or change the shared state flags. Grouped slot rows
 * follow, and each calls oknoWyboruWybierz with the same set of state holders. The dialog's
 * MutableState and SnapshotStateList values are passed through every call, so all rows and helpers
 * read and write one shared selection and refresh state.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Klawisze
import pl.fendavia.lacze.Makra
import pl.fendavia.lacze.Slot
import pl.fendavia.lacze.TvSloty
import java.text.Normalizer

/**
 * Zawartość listy okna wyboru: akcje dodatkowe, grupy skrótów, komunikat o braku wyników i dolny odstęp.
 */
private fun LazyListScope.oknoWyboruWiersze(
    dyn: List<Triple<String, String, String>>,
    grupy: List<Pair<String, List<Slot>>>,
    indeks: Int?,
    dodaj: Boolean,
    zestaw: Zestaw?,
    zestawId: MutableState<Boolean>,
    odswiez: MutableState<Boolean>,
    wybrane: SnapshotStateList<String>,
    zestawNazwa: MutableState<String>,
    czyPrzyciemnic: MutableState<Boolean>,
    dostepne: Set<String>
) {
    if (dyn.isNotEmpty()) {
        // Each row key gets a prefix ("d:", "g:", "s:"), which keeps action keys from clashing
        // with group or slot keys that hold the same text, because lazy list keys must be unique.
        items(dyn.size, key = { "d:${dyn[it].third}" }) { i ->
            val (nazwa, opis, akcja) = dyn[i]
            val kolor = if (akcja == "usun") Kawa.blad else Kawa.tekst
            // The click lambda is rebuilt only when the action, position, add mode or set changes,
            // so a recomposition keeps the same handler.
            val klik = remember(akcja, indeks, dodaj, zestaw) {
                {
                    when (akcja) {
                        "usun" -> {
                            val u = ukladZ(zestaw)
                            // Both "usun" and "przenies" need a non-null indeks. The set is saved
                            // only when the removal reports a change, but the dialog closes in
                            // either case.
                            if (u.usun(indeks!!, dodaj)) zapiszZ(zestaw)
                            oknoWyboruZamknij(wybrane, zestawNazwa, odswiez, czyPrzyciemnic, zestawId)
                        }
                        "przenies" -> {
                            val u = Tv.uklad
                            // When the move fails, the dialog stays open and only a message is
                            // shown.
                            if (TvSloty.przeniesNaDruga(u, indeks!!, dodaj)) {
                                Tv.zapiszUklad()
                                oknoWyboruZamknij(wybrane, zestawNazwa, odswiez, czyPrzyciemnic, zestawId)
                            } else {
                                Sterowanie.pokaz(tr("Tam si\u0119 ju\u017c nie zmie\u015bci", "It won't fit there"), true)
                            }
                        }
                        "wlasny" -> {
                            zestawId.value = false
                            odswiez.value = true
                        }
                        else -> {}
                    }
                }
            }
            WierszWyboru(i, dyn.size, opis, null, nazwa, kolor, null, klik)
        }
    }
    grupy.forEach { (nazwaGrupy, sloty) ->
        item(key = "g:$nazwaGrupy") {
            Text(nazwaGrupy.uppercase(), color = Kawa.tekstCichy, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp,
                modifier = Modifier.padding(start = 14.dp, top = 18.dp, bottom = 6.dp))
        }
        items(sloty.size, key = { "s:$nazwaGrupy:${sloty[it].id}" }) { i ->
            val s = sloty[i]; val jest = s.id in wybrane
            // The marker prefers a check mark for a selected slot. "already there" appears only
            // for a slot that is available but not selected, and otherwise no marker is shown.
            WierszWyboru(i, sloty.size, Wyglad.ikonaSlotu(s), s.nazwa, s.pelnaNazwa, Kawa.tekst,
                when { jest -> "\u2713"; s.id in dostepne -> tr("ju\u017c jest", "already there"); else -> null },
                remember(s, zestaw, indeks, dodaj) { { oknoWyboruWybierz(zestaw, indeks, dodaj, wybrane, zestawNazwa, odswiez, czyPrzyciemnic, zestawId, s) } })
        }
    }
    // The empty message depends only on there being no groups, so action rows can still appear
    // above it.
    if (grupy.isEmpty()) {
        item(key = "pusto") {
            Text(tr("Nic nie pasuje do filtra", "Nothing matches the filter"), color = Kawa.tekstCichy,
                modifier = Modifier.padding(14.dp))
        }
    }
    item(key = "dol") { Spacer(Modifier.height(16.dp)) }
}

/**
 * Uproszczenie do porównania: małe litery, bez ogonków, tylko litery i cyfry.
 */
private fun prosty(s: String): String {
    // NFD splits accented letters into a base letter and a combining mark, which the
    // letter-or-digit filter then drops. The letter ł has no decomposition, so it is replaced by
    // hand first: "Głośność" becomes "glosnosc".
    val bezOgonkow = Normalizer.normalize(
        s.lowercase().replace('ł', 'l'),
        Normalizer.Form.NFD
    ).filter { it.isLetterOrDigit() }
    return bezOgonkow
}

private fun przelaczFiltr(k: String, filtr: MutableState<String>) {
    // Choosing the active filter again clears it. With filter "a", choosing "a" gives "", and
    // choosing "b" gives "b".
    filtr.value = if (filtr.value == k) "" else k
}

private fun dodajNowySlot(
    dyn: List<String>, wpis: MutableState<String>, zestaw: Zestaw?, indeks: Int?, dodaj: Boolean,
    wybrane: SnapshotStateList<String>, zestawNazwa: MutableState<String>,
    odswiez: MutableState<Boolean>, zestawId: MutableState<Boolean>, czyPrzyciemnic: MutableState<Boolean>
) {
    val etykieta = wpis.value.trim()
    // bez wpisanej nazwy nazwa powstaje z samych klawiszy
    val nazwa = (etykieta.ifEmpty { null } ?: Klawisze.nazwa(Slot(dyn))).take(20)
    oknoWyboruWybierz(zestaw, indeks, dodaj, wybrane, zestawNazwa, odswiez, czyPrzyciemnic, zestawId,
        Slot(dyn, nazwa))
}

/**
 * Treść okna wyboru: pole szukania (pisane klawiaturą Bober do [komenda]), filtry grup, akcje
 * dla wskazanego miejsca i lista slotów w grupach; "Własny przycisk" otwiera składanie slotu
 * z klawiszy ([wyniki]) z własnym napisem ([opis]).
 */
@Composable
internal fun TrescWyboru(
    wpisana: String,
    tv: Boolean,
    zestaw: Zestaw?,
    pisze: Boolean,
    dodaneWSesji: SnapshotStateList<String>,
    indeks: Int?,
    info: MutableState<Boolean>,
    komenda: MutableState<String>,
    potwierdzId: MutableState<Boolean>,
    tylkoWybor: MutableState<Boolean>,
    prosty: Boolean,
    klaw: WyborKlaw,
    wyniki: SnapshotStateList<String>,
    filtr: MutableState<String>,
    opis: MutableState<String>,
) {
    Sterowanie.wersjaUkladu // po każdej zmianie układu odśwież "już jest"
    val dostepne = ukladZ(zestaw).lista(pisze).map { it.id }.toSet()
    val wszystkie = grupyWyboru(tv, prosty)
    // Szukanie bez ogonków i wielkości liter, po nazwie, pełnej nazwie i id.
    val q = prosty(wpisana)
    val grupy = wszystkie
        .filter { filtr.value.isEmpty() || it.first == filtr.value }
        .map { (n, l) ->
            n to if (q.isEmpty()) l else l.filter { s ->
                prosty(s.nazwa).contains(q) || prosty(s.pelnaNazwa).contains(q) || prosty(s.id).contains(q)
            }
        }
        .filter { it.second.isNotEmpty() }
    val dyn = buildList {
        if (indeks != null) {
            add(Triple(tr("Usuń ten przycisk", "Remove this button"), "trash-2", "usun"))
            if (tv) add(Triple(tr("Przenieś do drugiego rzędu", "Move to the other row"), "arrow-up-down", "przenies"))
        }
        if (!tv && q.isEmpty()) add(Triple(tr("Własny przycisk", "Custom button"), "plus", "wlasny"))
    }
    val lista = rememberLazyListState()
    LaunchedEffect(wpisana, filtr.value) { przyciskiOknoWyboruPrzewin(lista) }
    // Klawiatura Bober pisze do pola szukania tylko, gdy jest otwarta.
    if (tylkoWybor.value) {
        DisposableEffect(klaw) {
            val trybBylo = KlawBober.trybCel
            KlawBober.cel = klaw
            // Mode keys only close the keyboard here.
            KlawBober.trybCel = { tylkoWybor.value = false }
            PrzyciskiOknoWyboruDispose(klaw, trybBylo)
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (indeks != null) tr("Zmień przycisk", "Change button") else tr("Dodaj przycisk", "Add button"),
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                color = Kawa.tekst,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            TextButton(
                onClick = { oknoWyboruZamknij(dodaneWSesji, komenda, info, potwierdzId, tylkoWybor) },
                content = ComposableSingletonsPrzyciski.napisZamknij,
            )
        }
        if (info.value) {
            WlasnyPrzycisk(zestaw, indeks, pisze, dodaneWSesji, komenda, info, potwierdzId, tylkoWybor, wyniki, opis)
            return@Column
        }
        PoleSzukajWyboru(
            wpisana, tylkoWybor.value, Modifier.fillMaxWidth(),
            stuk = { tylkoWybor.value = true },
            wyczysc = { komenda.value = "" },
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for ((nazwa, _) in wszystkie) Chip(nazwa, filtr.value == nazwa) { przelaczFiltr(nazwa, filtr) }
        }
        if (potwierdzId.value) {
            Text(
                tr("Nie ma już miejsca — usuń albo podmień któryś przycisk", "No room left — remove or replace a button"),
                color = Kawa.blad,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = lista) {
            oknoWyboruWiersze(dyn, grupy, indeks, pisze, zestaw, tylkoWybor, info, dodaneWSesji, komenda,
                potwierdzId, dostepne)
        }
        if (tylkoWybor.value) KlawiaturaBober(Modifier.fillMaxWidth())
    }
}

/** Grupy slotów do wyboru: dla TV przyciski telewizora, inaczej skróty, akcje, ekrany, suwaki,
 *  makra, sceny i pojedyncze klawisze; tylko sloty poprawne w danym profilu. */
private fun grupyWyboru(tv: Boolean, prosty: Boolean): List<Pair<String, List<Slot>>> {
    if (tv) return listOf(tr("Telewizor", "TV") to TvSloty.WSZYSTKIE.filter { TvSloty.ok(it) })
    val akcje = Klawisze.AKCJE.keys.filter { it !in Klawisze.UKRYTE }.map { Slot(listOf(it)) } + Slot(listOf(Klawisze.PUSC)) +
        Slot(listOf(Klawisze.ODTWARZACZ)) + Slot(listOf(Klawisze.ODTWARZACZ, "duzy"))
    return listOf(
        tr("Nowości", "New") to Klawisze.NOWOSCI.map { Slot(it.split("+")) },
        tr("Skróty", "Shortcuts") to Klawisze.SKROTY,
        tr("Akcje", "Actions") to akcje,
        tr("Ekrany", "Screens") to Klawisze.EKRANY.keys.map { Slot(listOf(Klawisze.EKRAN, it)) },
        tr("Suwaki", "Sliders") to Klawisze.SUWAKI.keys.map { Slot(listOf(Klawisze.SUWAK, it)) },
        tr("Makra", "Macros") to Makra.GOTOWE.map { Slot(listOf(Klawisze.MAKRO, it.id)) },
        tr("Sceny", "Scenes") to ScenyStan.sceny.map { Slot(listOf(Klawisze.SCENA, it.id)) },
        tr("Klawisze", "Keys") to (Klawisze.MODY + Klawisze.DO_WYBORU).map { Slot(listOf(it)) },
    ).map { (n, l) -> n to l.filter { Klawisze.ok(it, prosty) }.distinctBy { it.id } }
        .filter { it.second.isNotEmpty() }
}

/** Składanie własnego przycisku: klawisze (najwyżej 5) i napis, potem Dodaj. */
@Composable
private fun WlasnyPrzycisk(
    zestaw: Zestaw?, indeks: Int?, pisze: Boolean, dodaneWSesji: SnapshotStateList<String>,
    komenda: MutableState<String>, info: MutableState<Boolean>, potwierdzId: MutableState<Boolean>,
    tylkoWybor: MutableState<Boolean>, wyniki: SnapshotStateList<String>, opis: MutableState<String>,
) {
    // Each opening starts from an empty combination.
    LaunchedEffect(Unit) { wyniki.clear(); opis.value = "" }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text(
            if (wyniki.isEmpty()) tr("Wybierz klawisze", "Pick the keys")
            else Klawisze.nazwa(Slot(wyniki.toList())),
            color = Kawa.tekst,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(4.dp),
        )
        OutlinedTextField(
            value = opis.value,
            onValueChange = { opis.value = it.take(20) },
            label = ComposableSingletonsPrzyciski.etykietaNazwy,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // A second tap on a chosen key takes it out again.
        Grupa(tr("Modyfikatory", "Modifiers"), Klawisze.MODY.map { Slot(listOf(it)) }, wyniki) { s -> przelaczKlawisz(wyniki, s.id) }
        Grupa(tr("Klawisze", "Keys"), Klawisze.DO_WYBORU.map { Slot(listOf(it)) }, wyniki) { s -> przelaczKlawisz(wyniki, s.id) }
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TextButton(
                onClick = { info.value = false },
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsPrzyciski.napisWstecz,
            )
            Button(
                onClick = {
                    dodajNowySlot(wyniki.toList(), opis, zestaw, indeks, pisze, dodaneWSesji, komenda, info,
                        tylkoWybor, potwierdzId)
                },
                enabled = wyniki.isNotEmpty(),
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsPrzyciski.napisDodaj,
            )
        }
    }
}

private fun przelaczKlawisz(wyniki: SnapshotStateList<String>, k: String) {
    if (k in wyniki) wyniki.remove(k) else if (wyniki.size < 5) wyniki.add(k)
}
