/*
 * Wraps reads and writes of Compose state holders for a clipboard screen and turns a finished drag
 * into an action. A drag starts in zapiszStanDotyku, which stores the dragged item and its
 * positions. zakonczPrzeciaganie later reads the stored touch position, asks StrefySchowka which
 * zone lies under it and what that zone means for the item, and passes the result to wykonajAkcje.
 * Selection is a separate key string toggled by przelaczKlucz.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import pl.fendavia.lacze.StrefySchowka

// Top-level functions for the clipboard zone screen: reading and writing its UI state,
// and running the action chosen for a clipboard item.

private fun odczytajKlucz(state: MutableState<String?>) = state.value

private fun ustawKlucz(state: MutableState<String?>, wartosc: String?) {
    state.value = wartosc
}

private fun odczytajZeton(state: MutableState<Zeton?>) = state.value

private fun ustawZeton(state: MutableState<Zeton?>, wartosc: Zeton?) {
    state.value = wartosc
}

private fun odczytajPozycjeDotyku(state: MutableState<Offset>) = state.value

private fun ustawPozycjeDotyku(state: MutableState<Offset>, wartosc: Offset) {
    state.value = wartosc
}

private fun odczytajPozycjePrzeciagania(state: MutableState<Offset>) = state.value

private fun ustawPozycjePrzeciagania(state: MutableState<Offset>, wartosc: Offset) {
    state.value = wartosc
}

private fun odczytajPozycjeKoncowej(state: MutableState<Offset>) = state.value

private fun ustawPozycjeKoncowej(state: MutableState<Offset>, wartosc: Offset) {
    state.value = wartosc
}

private fun odczytajZetonPodgladu(state: MutableState<Zeton?>) = state.value

private fun odczytajWybrany(state: MutableState<String?>) = state.value

// Deleting asks first: the item waits in doUsuniecia until the confirmation dialog closes.
private fun usun(doUsuniecia: MutableState<Zeton?>, zeton: Zeton) {
    doUsuniecia.value = zeton
}

// Runs the action picked by dropping a clipboard item on a zone.
internal fun wykonajAkcje(
    zetonPrzeciagania: MutableState<Zeton?>,
    zeton: Zeton,
    akcja: StrefySchowka.Akcja,
) {
    when (akcja) {
        StrefySchowka.Akcja.POBIERZ -> zeton.plikKomp?.let { Pliki.pobierz(it.nazwa, it.rozmiar) }

        // Does nothing when the item has no phone file or while Pliki.zajete is true.
        StrefySchowka.Akcja.WYSLIJ ->
            zeton.plikTel?.takeUnless { Pliki.zajete }?.let { Pliki.wyslij(listOf(it.uri)) }

        StrefySchowka.Akcja.NA_TELEFON -> schowekNaTelefon()
        StrefySchowka.Akcja.NA_KOMPUTER -> schowekNaKomputer()
        StrefySchowka.Akcja.USUN -> usun(zetonPrzeciagania, zeton)

        // BRAK, returned when the zone and item give no action, does nothing.
        StrefySchowka.Akcja.BRAK -> Unit
    }
}

/**
 * Tapping the item that is already selected clears the selection; tapping any other item selects
 * it by its key.
 */
internal fun przelaczKlucz(zeton: Zeton, wybrany: MutableState<String?>) =
    ustawKlucz(wybrany, if (odczytajKlucz(wybrany) == zeton.klucz) null else zeton.klucz)

internal fun zapiszStanDotyku(
    zeton: Zeton,
    zetonPrzeciagania: MutableState<Zeton?>,
    pozycjaDotyku: MutableState<Offset>,
    pozycjaPrzeciagania: MutableState<Offset>,
    wybrany: MutableState<String?>,
    poczatekPrzeciagania: Offset,
    dotyk: Offset,
) {
    ustawZeton(zetonPrzeciagania, zeton)
    ustawPozycjeDotyku(pozycjaDotyku, poczatekPrzeciagania)
    ustawPozycjePrzeciagania(pozycjaPrzeciagania, dotyk)
    // Starting a drag clears any selection, so a drag begins with nothing selected.
    ustawKlucz(wybrany, null)
    Sterowanie.wibruj(12)
}

internal fun zakonczPrzeciaganie(
    zasieg: SnapshotStateMap<StrefySchowka.Strefa, StrefySchowka.Pole>,
    zetonPrzeciagania: MutableState<Zeton?>,
    pozycjaDotyku: MutableState<Offset>,
    zetonPodgladu: MutableState<Zeton?>,
    anulowane: Boolean,
) {
    val zeton = odczytajZeton(zetonPrzeciagania)
    // The dragged item is cleared before the early return, so every drag end, cancelled or not,
    // leaves no item being dragged.
    ustawZeton(zetonPrzeciagania, null)
    if (anulowane || zeton == null) return
    val cel = odczytajPozycjeDotyku(pozycjaDotyku)
    // The last argument is the negation of StrefySchowka.koszDla for the item's kind.
    val strefa = StrefySchowka.podPalcem(cel.x, cel.y, zasieg, !StrefySchowka.koszDla(zeton.rodzaj))
    val akcja = StrefySchowka.akcja(zeton.strefa, zeton.rodzaj, strefa)
    // This vibrates only when a real action was chosen, and slightly longer than the 12 used at
    // drag start.
    if (akcja != StrefySchowka.Akcja.BRAK) Sterowanie.wibruj(15)
    wykonajAkcje(zetonPodgladu, zeton, akcja)
}
