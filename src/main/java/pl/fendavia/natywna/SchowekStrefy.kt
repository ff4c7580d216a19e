/*
 * Builds a Compose screen with two zones of tokens, computer and phone, each starting with a
 * clipboard token followed by one token per file, where tokens can be selected and dragged between
 * zones. The token lists are rebuilt from Pliki.lista and PlikiTelefonu.lista on every
 * recomposition. Background loops refresh those lists every 5 s and poll SchowekStan every 3 s.
 * Remembered drag state is shared by the gesture callbacks and the floating overlay, and the
 * measured positions in pozycje decide which zone lies under the finger. Keys prefixed "k:" or
 * "t:" tie selection and positions to a token across recompositions.
 */
package pl.fendavia.natywna

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.layout.size
import kotlinx.coroutines.delay
import pl.fendavia.lacze.StrefySchowka
import kotlin.math.roundToInt

/**
 * The clipboard token always comes first, then one token per computer file, keyed by "k:" plus the
 * raw file name.
 */
private fun zetonyKomputera(): List<Zeton> {
    val lista = mutableListOf<Zeton>()
    lista.add(
        Zeton(
            klucz = "k:schowek",
            strefa = StrefySchowka.Strefa.KOMPUTER,
            rodzaj = StrefySchowka.Rodzaj.SCHOWEK,
            nazwa = tr("Schowek", "Clipboard"),
            opis = "••••••"
        )
    )
    for (p in Pliki.lista) {
        lista.add(
            Zeton(
                klucz = "k:${p.nazwa}",
                strefa = StrefySchowka.Strefa.KOMPUTER,
                rodzaj = StrefySchowka.Rodzaj.PLIK,
                nazwa = StrefySchowka.czystaNazwa(p.nazwa),
                opis = Pliki.rozmiar(p.rozmiar),
                plikKomp = p
            )
        )
    }
    return lista
}

/**
 * Phone tokens are keyed by "t:" plus the file's klucz rather than its name, and the clipboard
 * token again comes first.
 */
private fun zetonyTelefonu(): List<Zeton> {
    val lista = mutableListOf<Zeton>()
    lista.add(
        Zeton(
            klucz = "t:schowek",
            strefa = StrefySchowka.Strefa.TELEFON,
            rodzaj = StrefySchowka.Rodzaj.SCHOWEK,
            nazwa = tr("Schowek", "Clipboard"),
            opis = tr("telefonu", "phone")
        )
    )
    for (p in PlikiTelefonu.lista) {
        lista.add(
            Zeton(
                klucz = "t:${p.klucz}",
                strefa = StrefySchowka.Strefa.TELEFON,
                rodzaj = StrefySchowka.Rodzaj.PLIK,
                nazwa = StrefySchowka.czystaNazwa(p.nazwa),
                opis = if (p.rozmiar >= 0) Pliki.rozmiar(p.rozmiar) else "",
                plikTel = p
            )
        )
    }
    return lista
}

/** Ekran stref schowka: żetony komputera i telefonu, przeciąganie żetonów między strefami. */
@Composable
fun StrefySchowkaEkran() {
    val context = LocalContext.current
    val density = LocalDensity.current

    // Key of the selected token, or null when nothing is selected.
    val wybrany = remember { mutableStateOf<String?>(null) }
    // A non-null value means a drag is in progress: it pauses list refreshing, drives zUpuszczenia
    // and shows the floating overlay.
    val ciagZeton = remember { mutableStateOf<Zeton?>(null) }
    // Finger position, grown by each drag delta.
    val przesuniecie = remember { mutableStateOf(Offset.Zero) }
    // Point inside the token where the grab began, subtracted so the token stays under the same
    // spot of the finger.
    val startPrzeciagniecia = remember { mutableStateOf(Offset.Zero) }
    val pozycjaRoot = remember { mutableStateOf(Offset.Zero) }
    // Zone to its measured rectangle, filled by the zone cards and the trash, read by podPalcem.
    val pozycje = remember { mutableStateMapOf<StrefySchowka.Strefa, StrefySchowka.Pole>() }
    val doUsuniecia = remember { mutableStateOf<Zeton?>(null) }
    val sekcja = remember { mutableStateOf<String?>(null) } // "komputer","telefon","wspolny"

    // Dodawanie plików z telefonu.
    val wybierz = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // dodaj yields the key of the added file or null, and the "t:" prefix makes it match
            // the key built in zetonyTelefonu.
            PlikiTelefonu.dodaj(context, uris)?.let { wybrany.value = "t:$it" }
        }
    }

    // Odświeżanie list plików komputera i telefonu co ~5 s.
    LaunchedEffect(Unit) {
        while (true) {
            // Nie odświeżaj w trakcie przeciągania.
            if (ciagZeton.value == null) { Pliki.odswiez(); PlikiTelefonu.odswiez(context) }
            delay(5000)
        }
    }
    val pobrany = Pliki.pobrany
    // Runs again whenever Pliki.pobrany changes, so the phone list is refreshed without waiting
    // for the 5 s loop.
    LaunchedEffect(pobrany) { PlikiTelefonu.odswiez(context) }

    // Schowek odpytywany co ~3 s, dopóki SchowekStan jest widoczny.
    val tuSchowka = SchowekStan.widac
    // Keyed on the value read at composition, while the loop re-reads the live value each pass.
    // Polling therefore stops within about 3 s of hiding and restarts when widac turns true again.
    LaunchedEffect(tuSchowka) {
        while (SchowekStan.widac) {
            SchowekStan.pytaj()
            delay(3000)
        }
    }

    // Żetony komputera i telefonu.
    val zKomputera = zetonyKomputera()
    val zTelefonu = zetonyTelefonu()
    val wszystkie = zKomputera + zTelefonu

    // Wybrany żeton zniknął z list → czyść zaznaczenie.
    val wybranyZeton = wszystkie.firstOrNull { it.klucz == wybrany.value }
    // Keying on the null check as well makes the effect rerun when the token vanishes while the
    // selection stays unchanged.
    LaunchedEffect(wybrany.value, wybranyZeton == null) {
        if (wybrany.value != null && wybranyZeton == null) wybrany.value = null
    }

    // Gdy schowek komputera nie jest zaznaczony, zamknij SchowekStan.
    LaunchedEffect(wybrany.value) {
        // This also runs on first composition with null, so SchowekStan is closed when the screen
        // opens.
        if (wybrany.value != "k:schowek") SchowekStan.zamknij()
    }

    // Strefa pod palcem dla przeciąganego żetonu.
    val zUpuszczenia = ciagZeton.value?.let { z ->
        val dot = przesuniecie.value
        // This is null whenever nothing is being dragged, and the last argument is the negation of
        // koszDla for the dragged token's kind.
        StrefySchowka.podPalcem(dot.x, dot.y, pozycje, !StrefySchowka.koszDla(z.rodzaj))
    }

    // Wygląd jednego bąbla + gesty (klik, przeciąganie, upuszczenie).
    val zawartoscZetonu: @Composable (Zeton) -> Unit = { z ->
        val zaznaczony = wybrany.value == z.klucz
        val wGrze = ciagZeton.value?.klucz == z.klucz
        // Wskaźnik wspólnego schowka dla żetonów schowka.
        val swiezoscMs = when (z.klucz) {
            "t:schowek" -> SchowekWspolny.zKomputera
            "k:schowek" -> SchowekWspolny.doKomputera
            else -> 0
        }
        ZetonSchowka(
            z,
            zaznaczony,
            wGrze,
            swiezoscMs,
            { przelaczKlucz(z, wybrany) },
            { dot, zeStartu ->
                zapiszStanDotyku(z, ciagZeton, przesuniecie, startPrzeciagniecia, wybrany, dot, zeStartu)
            },
            { given ->
                przesuniecie.value = przesuniecie.value + given
            },
            { zakonczPrzeciaganie(pozycje, ciagZeton, przesuniecie, doUsuniecia, it) }
        )
    }

    Box(modifier = Modifier.fillMaxSize().onGloballyPositioned { pozycjaRoot.value = it.positionInRoot() }, contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            UkladStref(zUpuszczenia, wybranyZeton, ciagZeton, pozycje, wybrany,
                { z, akcja -> obsluzAkcje(z, doUsuniecia, wybrany, akcja) },
                sekcja, zKomputera, zawartoscZetonu, wybierz, zTelefonu)
        }
        // Przeciągany żeton pod palcem, powiększony, z cieniem.
        ciagZeton.value?.let { z ->
            Box(
                modifier = Modifier.offset {
                    // Finger position minus the root position, converted to local coordinates,
                    // minus the grab point. For example, finger (300,500), root (0,80) and grab
                    // (20,10) place the overlay at (280,410).
                    val dot = przesuniecie.value
                    val poz = pozycjaRoot.value
                    val start = startPrzeciagniecia.value
                    IntOffset(
                        (dot.x - poz.x - start.x).roundToInt(),
                        (dot.y - poz.y - start.y).roundToInt()
                    )
                }.graphicsLayer { scaleX = 1.06f; scaleY = 1.06f }
                    .shadow(10.dp, Wzor.przycisk(44.dp))
            ) {
                // Drawn with the true flag so that it differs from the token left in its zone.
                ZetonWyglad(z, true)
            }
        }
    }

    // Potwierdzenie usunięcia.
    doUsuniecia.value?.let { z ->
        PotwierdzUsuniecie(z) { doUsuniecia.value = null; wybrany.value = null }
    }

    // Krótkie info do przycisków boków.
    when (sekcja.value) {
        "wspolny" -> KartaInfo(tr("Wspólny schowek", "Shared clipboard"), { sekcja.value = null },
            tr("Tekst skopiowany na komputerze albo w telefonie masz w obu, gdy appka jest otwarta (bez haseł).",
               "Text you copy on the computer or the phone is on both while the app is open (no passwords).")) {
            Icon(Icons.Default.Share, contentDescription = null)
        }
        "komputer" -> KartaInfo(tr("Komputer", "Computer"), { sekcja.value = null },
            tr("Plik dodasz na komputerze: prawy klik → „Skopiuj do BoberRemote”.",
               "Add a file on the computer: right-click → “Copy to BoberRemote”.")) {
            Icon(Icons.Default.Info, contentDescription = null)
        }
        "telefon" -> KartaInfo(tr("Telefon", "Phone"), { sekcja.value = null },
            tr("Pliki z komputera lądują w Pobrane/BoberRemote, a plusem dodasz plik z telefonu.",
               "Files from the computer land in Downloads/BoberRemote; add a phone file with plus.")) {
            Icon(Icons.Default.Phone, contentDescription = null)
        }
        else -> {}
    }
}

/** Pomocnicze żetonów stref. */
object SchowekStrefy {
    /** Link bez schematu („example.org/x”, „//example.org”) pokazany na żetonie jako https://… */
    fun linkZeton(t: String): String = "https://" + t.trim().removePrefix("//")
}

/** Miniatura żetonu w kwadracie [rozmiar]; bez obrazka ikona [def]. */
@Composable
internal fun Miniatura(obraz: android.graphics.Bitmap?, rozmiar: androidx.compose.ui.unit.Dp, def: String) {
    if (obraz == null) { IkonaPng(def, rozmiar, ""); return }
    androidx.compose.foundation.Image(obraz.asImageBitmap(), null,
        Modifier.size(rozmiar).clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp)),
        contentScale = androidx.compose.ui.layout.ContentScale.Crop)
}
