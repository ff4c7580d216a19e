/*
 * The settings screen ("wiecej"): a scrolling column of accordion cards, one per section, of which
 * at most one is open (Ust.otwarta). While a shutdown is pending, a row to cancel or hide it stays
 * above the cards. The app's own keyboard for the active settings field sits below the list, so
 * the list shrinks instead of being covered. Leaving the screen closes the field and the button
 * order mode.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Ekran ustawień: karty sekcji i klawiatura aktywnego pola. */
@Composable
fun EkranUstawien() {
    val prosty = Pilot.profil == "prosty"
    DisposableEffect(Unit) { EkranUstawienDispose() }
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (Ust.wylaczDo > 0) RzadPrzyciskow(tresc = ComposableSingletonsUstawienia.rzadPrzyciskow)
            Sekcja("komputer", tr("Komputer", "Computer"), ComposableSingletonsUstawienia.ustKomputer)
            Sekcja("polaczenie", tr("Połączenie", "Connection"), ComposableSingletonsUstawienia.ustPolaczenie)
            Sekcja("wyglad", tr("Wygląd", "Look"), ComposableSingletonsUstawienia.sekcjaWygladu)
            Sekcja("pad", "Pad", ComposableSingletonsUstawienia.sekcjaPada)
            Sekcja("pisanie", tr("Pisanie", "Typing"), ComposableSingletonsUstawienia.sekcjaPisania)
            Sekcja("przyciski", tr("Przyciski", "Buttons"), ComposableSingletonsUstawienia.sekcjaPrzyciskow)
            Sekcja("media", "Media") {
                ComposableSingletonsUstawienia.sekcjaMediow()
                ComposableSingletonsUstawienia.zakladkiSerwisow()
            }
            Sekcja("tv", tr("Telewizor", "TV"), ComposableSingletonsUstawienia.ustTelewizor)
            Sekcja("telefon", tr("Telefon", "Phone"), ComposableSingletonsUstawienia.sekcjaTelefonu)
            // Próby materiału działają tylko poza profilem "prosty".
            if (!prosty) Sekcja("proby", tr("Materiał", "Material"), ComposableSingletonsUstawienia.sekcjaMaterialu)
            Sekcja("pomoc", tr("Pomoc", "Help")) { UstPomoc(prosty) }
            Sekcja("zglos", tr("Zgłoś błąd", "Report a problem"), ComposableSingletonsUstawienia.ustZglos)
        }
        KlawiaturaUstawien()
    }
}
