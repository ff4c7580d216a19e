/*
 * Renders the row of action buttons for one Zeton, picking the buttons from its strefa and rodzaj.
 * Most buttons report a StrefySchowka.Akcja through akcja. Open instead opens plikTel on the
 * device, and the show/hide toggle changes SchowekStan directly. A square close button always ends
 * the row.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import pl.fendavia.lacze.StrefySchowka

@Composable
internal fun AkcjeZetonu(
    zeton: Zeton,
    zamknij: () -> Unit,
    akcja: (StrefySchowka.Akcja) -> Unit
) {
    val context = LocalContext.current
    // One height is shared by every button and used for both sides of the close button, so that
    // button is square and level with the others.
    val high = 52.dp
    // The close button after the when calls SchowekStan.zamknij() before the caller's zamknij.
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) splits the width left after the close button and the 8 dp gaps evenly: two
        // buttons take half each, three take a third each.
        val wiersz = Modifier.weight(1f).height(high)
        // The KOMPUTER and SCHOWEK pair must be tested before the plain KOMPUTER case. The SCHOWEK
        // case therefore only catches zetons outside KOMPUTER.
        when {
            zeton.strefa == StrefySchowka.Strefa.KOMPUTER &&
                zeton.rodzaj == StrefySchowka.Rodzaj.SCHOWEK -> {
                // Hiding goes through SchowekStan.zamknij(), while showing only sets widac to
                // true. The label and icon follow widac.
                PrzyciskKostka(
                    tr(if (SchowekStan.widac) "Schowaj" else "Pokaż", if (SchowekStan.widac) "Hide" else "Show"),
                    if (SchowekStan.widac) "eye-off" else "eye", wiersz, SchowekStan.widac,
                    wysokosc = high
                ) { if (SchowekStan.widac) SchowekStan.zamknij() else SchowekStan.widac = true }
                // Here Get sends NA_TELEFON, not POBIERZ.
                PrzyciskKostka(tr("Pobierz", "Get"), "download", wiersz,
                    wysokosc = high) { akcja(StrefySchowka.Akcja.NA_TELEFON) }
            }
            zeton.strefa == StrefySchowka.Strefa.KOMPUTER -> {
                PrzyciskKostka(tr("Pobierz", "Get"), "download", wiersz,
                    wysokosc = high) { akcja(StrefySchowka.Akcja.POBIERZ) }
                PrzyciskKostka(tr("Usuń", "Delete"), "trash-2", wiersz,
                    wysokosc = high) { akcja(StrefySchowka.Akcja.USUN) }
            }
            zeton.rodzaj == StrefySchowka.Rodzaj.SCHOWEK -> {
                PrzyciskKostka(tr("Wyślij", "Send"), "upload", wiersz,
                    wysokosc = high) { akcja(StrefySchowka.Akcja.NA_KOMPUTER) }
            }
            else -> {
                PrzyciskKostka(tr("Wyślij", "Send"), "upload", wiersz,
                    wysokosc = high) { akcja(StrefySchowka.Akcja.WYSLIJ) }
                // Does nothing when plikTel is null.
                PrzyciskKostka(tr("Otwórz", "Open"), "folder-open", wiersz,
                    wysokosc = high) { zeton.plikTel?.let { PlikiTelefonu.otworz(context, it) } }
                PrzyciskKostka(tr("Usuń", "Delete"), "trash-2", wiersz,
                    wysokosc = high) { akcja(StrefySchowka.Akcja.USUN) }
            }
        }
        // zamykanie: kwadratowy znak, bez podpisu, ta sama wysokość co przyciski
        PrzyciskKostka(null, "x", Modifier.size(high), wysokosc = high) { SchowekStan.zamknij(); zamknij() }
    }
}
