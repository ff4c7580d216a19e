/*
 * Builds the rows of a slot-picking dialog inside a lazy list and provides helpers for text
 * filtering, toggling a filter and adding a new slot. Extra action rows run first and either
 * change the layout and close the dialog, or change the shared state flags. Grouped slot rows
 * follow, and each calls oknoWyboruWybierz with the same set of state holders. The dialog's
 * MutableState and SnapshotStateList values are passed through every call, so all rows and helpers
 * read and write one shared selection and refresh state.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Klawisze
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
    zestaw: Zestaw,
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
        items(sloty.size, key = { "s:${sloty[it].id}" }) { i ->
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
    dyn: List<String>, wpis: MutableState<String>, zestaw: Zestaw, indeks: Int?, dodaj: Boolean,
    wybrane: SnapshotStateList<String>, zestawNazwa: MutableState<String>,
    odswiez: MutableState<Boolean>, zestawId: MutableState<Boolean>, czyPrzyciemnic: MutableState<Boolean>
) {
    val etykieta = wpis.value.trim()
    // bez wpisanej nazwy nazwa powstaje z samych klawiszy
    val nazwa = (etykieta.ifEmpty { null } ?: Klawisze.nazwa(Slot(dyn))).take(20)
    oknoWyboruWybierz(zestaw, indeks, dodaj, wybrane, zestawNazwa, odswiez, czyPrzyciemnic, zestawId,
        Slot(dyn, nazwa))
}
