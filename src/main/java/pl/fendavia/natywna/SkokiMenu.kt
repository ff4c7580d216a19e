/*
 * Draws the ski-jump contest menu as a Compose screen. It has a header with close, two screen tabs
 * and a controls button, then a scrolling body, an optional status line and a start button. The
 * body shows either the setup (jumpers, suit colour and hill) or the results for the chosen hill.
 * Every choice goes out through one callback as a short string code plus an integer, wrapped so
 * keyboard focus is cleared first; only name edits use the separate `imie` callback. The
 * composables only read `MenuSkoki` and never change it, so what is shown changes only when the
 * caller passes a new `m`.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.MenuSkoki
import pl.fendavia.lacze.SkokiKanal

/** Skocznie: obrazek, nazwa (po polsku i angielsku) i punkt K. */
private val SKOCZNIE = listOf(
    Triple(R.drawable.skocznia_0, "Leśna skocznia" to "Forest Hill", 90),
    Triple(R.drawable.skocznia_1, "Miasteczko bobrów" to "Beaver Town", 120),
    Triple(R.drawable.skocznia_2, "Misiowa Góra" to "Bear Mountain", 185),
)

/** Paleta strojów zawodników. */
val KOLORY_SKOKI = listOf(
    0xFF3B82F6L, 0xFFEF4444L, 0xFF22C55EL, 0xFFF59E0BL, 0xFFA855F7L,
    0xFFEC4899L, 0xFF14B8A6L, 0xFFF97316L, 0xFF1F2937L, 0xFFE5E7EBL,
).map { Color(it) }

/**
 * Menu konkursu skoków: nagłówek, przewijana część (gra albo wyniki) z
 * `weight(1f)`, status i przycisk startu.
 */
@Composable
fun SkokiMenu(
    m: MenuSkoki,
    status: String,
    polecenie: (String, Int) -> Unit,
    imie: (String) -> Unit,
    jak: () -> Unit,
    zamknij: () -> Unit,
) {
    val manager = LocalFocusManager.current
    // Remembered with `manager` and `polecenie` as keys, so the same lambda survives
    // recompositions and is rebuilt only when one of them changes. Clearing focus first also makes
    // the name field in `Gra` report it is no longer focused, so its buffer can resync.
    val wybierz: (String, Int) -> Unit = remember(manager, polecenie) {
        { kod: String, i: Int ->
            // Chowa klawiaturę przed wyborem.
            manager.clearFocus()
            // Codes sent from this file are "e" (0, 1 or 2), "wz", "ko" and "sk" with an index,
            // and "dz" and "uz" with 0.
            polecenie(kod, i)
        }
    }

    // `imePadding` comes after `safeDrawingPadding`, so it adds only the part of the keyboard
    // inset that is not already consumed. This keeps the start button above the keyboard while a
    // name is typed.
    Column(
        Modifier
            .fillMaxSize()
            .background(Kawa.tlo)
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // --- nagłówek ---
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Kolko("x", tr("Zamknij", "Close"), zamknij)
            // Tab highlighting and body choice both come from `m.ekran`: 1 highlights "Play" and 2
            // highlights "Results".
            Pigulka(tr("Gra", "Play"), m.ekran == 1) { wybierz("e", 1) }
            Pigulka(tr("Wyniki", "Results"), m.ekran == 2) { wybierz("e", 2) }
            Kolko("book-open", tr("Sterowanie", "Controls"), jak)
        }

        // `weight(1f)` gives this column only the height left after the header, status and button.
        // Only it scrolls, and the start button stays pinned at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Any `ekran` other than 2 shows the setup body. For example, 0 shows `Gra` with
            // neither tab highlighted.
            if (m.ekran == 2) Wyniki(m, wybierz) else Gra(m, wybierz, imie)
        }

        // An empty status takes no space at all, rather than leaving a blank line.
        if (status.isNotEmpty()) {
            Text(
                status,
                color = Kawa.tekstCichy,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        PrzyciskGryNapis(
            tr("Na skocznię", "To the hill"),
            klik = { wybierz("e", 0) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            ikona = "play",
            wl = true,
            wys = 60.dp,
        )
    }
}

@Composable
private fun Gra(skoki: MenuSkoki, wybierz: (String, Int) -> Unit, imie: (String) -> Unit) {
    // This requires a non-empty `zawodnicy` with `wybrany` in range, or the indexing throws. The
    // delete button below is hidden for a single jumper, so the list is never emptied from this
    // screen.
    val aktywny = skoki.zawodnicy[skoki.wybrany]

    Tytul(tr("Zawodnicy", "Jumpers"))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A jumper without a name is labelled by position, e.g. index 2 shows "Jumper 3". The
        // avatar then shows "3" instead of an initial.
        skoki.zawodnicy.forEachIndexed { i, zawodnik ->
            val nazwa =
                zawodnik.imie.ifEmpty { "${tr("Zawodnik", "Jumper")} ${i + 1}" }
            val wybrany = i == skoki.wybrany
            // `kolor` is an index into the ten-entry palette and must lie in 0..9.
            val kolor = KOLORY_SKOKI[zawodnik.kolor]
            Osoba(nazwa, wybrany, kolor, { wybierz("wz", i) }) {
                val litera = zawodnik.imie.take(1).uppercase()
                // Suits with luminance above 0.6 get dark text, and darker suits get white, so the
                // letter stays readable on every palette entry.
                Text(
                    litera.ifEmpty { "${i + 1}" },
                    color = if (kolor.luminance() > 0.6f) Color(0xFF1F2937) else Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Najwyżej czterech zawodników.
        if (skoki.zawodnicy.size < 4) {
            // The "Add" tile appears only while fewer than four jumpers exist, so at most four
            // avatars are ever shown.
            Osoba(tr("Dodaj", "Add"), false, Kawa.kartaMocna, { wybierz("dz", 0) }) {}
        }
    }

    // Lokalny bufor imienia; odświeżany z zawodnika tylko wtedy, gdy pole nie
    // ma fokusu, żeby nie nadpisać tekstu, który właśnie się wpisuje.
    val indeks = skoki.wybrany
    val liczba = skoki.zawodnicy.size
    // The buffer is recreated whenever the selected index or the jumper count changes, so
    // switching, adding or removing a jumper loads that jumper's name.
    val tekst = remember(indeks, liczba) { mutableStateOf(aktywny.imie) }
    val pisze = remember { mutableStateOf(false) }
    // External name changes are copied into the buffer only while the field is unfocused.
    // Otherwise a value echoed back mid-typing could overwrite newer keystrokes.
    LaunchedEffect(aktywny.imie) {
        if (!pisze.value) tekst.value = aktywny.imie
    }
    val manager = LocalFocusManager.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The value returned by `imieOk` replaces the raw input in the field at once, and the same
        // value is passed to `imie`. The field therefore never shows text the caller did not
        // receive.
        BasicTextField(
            value = tekst.value,
            // Wpisany tekst przechodzi przez `imieOk`, zanim trafi do bufora i dalej.
            onValueChange = {
                tekst.value = SkokiKanal.imieOk(it)
                imie(tekst.value)
            },
            singleLine = true,
            textStyle = TextStyle(color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.Bold),
            cursorBrush = SolidColor(Kawa.akcent),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { manager.clearFocus() }),
            decorationBox = { srodek ->
                Box {
                    // The placeholder is drawn under the inner field only while the buffer is
                    // empty. `srodek()` must still be called every time, or the field would
                    // neither render nor accept input.
                    if (tekst.value.isEmpty()) {
                        Text(tr("Wpisz imię", "Enter a name"), color = Kawa.tekstCichy, fontSize = 18.sp)
                    }
                    srodek()
                }
            },
            modifier = Modifier
                .weight(1f)
                // Zapamiętuje, czy użytkownik właśnie pisze.
                .onFocusChanged { pisze.value = it.isFocused }
                .clip(R16)
                .background(Kawa.karta)
                .border(1.dp, Kawa.linia, R16)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        )
        if (skoki.zawodnicy.size > 1) {
            // This sends 0, not the jumper index, so the removal target is whatever the receiver
            // treats as selected.
            Kolko("trash-2", tr("Usuń zawodnika", "Remove jumper"), { wybierz("uz", 0) })
        }
    }

    Tytul(tr("Strój", "Suit"))
    // With ten colours and at most five per row, the swatches form two rows of five, spread edge
    // to edge by `SpaceBetween`.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        maxItemsInEachRow = 5,
    ) {
        // Modifier order matters here. The ring is drawn at the full 52 dp before the 6 dp
        // padding, and the colour is clipped inside it, so the selection ring floats around the
        // swatch.
        KOLORY_SKOKI.forEachIndexed { i, kolor ->
            Box(
                Modifier
                    .size(52.dp)
                    .border(3.dp, if (i == aktywny.kolor) Kawa.tekst else Color.Transparent, CircleShape)
                    .padding(6.dp)
                    .clip(CircleShape)
                    .background(kolor)
                    .border(1.dp, Kawa.linia, CircleShape)
                    .clickable { wybierz("ko", i) },
            )
        }
    }

    Tytul(tr("Skocznia", "Hill"))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each triple is unpacked into an image resource, a Polish/English name pair and the K
        // point.
        SKOCZNIE.forEachIndexed { i, (skocznia_id, nazwy, punkt) ->
            Column(
                Modifier
                    .weight(1f)
                    .clip(R16)
                    .background(Kawa.kartaMocna)
                    .border(3.dp, if (i == skoki.skocznia) Kawa.akcent else Color.Transparent, R16)
                    .clickable { wybierz("sk", i) },
                verticalArrangement = Arrangement.Top,
            ) {
                // The image is cropped to a 4:3 box (160 by 120), so pictures of different sizes
                // give cards of equal height.
                Image(
                    painter = painterResource(skocznia_id),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(160f / 120f)
                        .clip(R16),
                )
                Column(
                    Modifier.padding(horizontal = 9.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // `minLines = 2` keeps one-line names as tall as two-line ones, so the K and
                    // record lines stay aligned across the three cards.
                    Text(
                        tr(nazwy.first, nazwy.second),
                        color = Kawa.tekst,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 17.sp,
                        minLines = 2,
                    )
                    Text("K$punkt", color = Kawa.tekstCichy, fontSize = 13.sp)
                    // `rekordy` is indexed by hill and must hold at least three entries. Values
                    // are tenths of a metre, and 0 or below means no record yet.
                    val rekord = skoki.rekordy[i]
                    Text(
                        if (rekord > 0) "${tr("Rekord", "Record")} ${metry(rekord)}"
                        else tr("Brak rekordu", "No record"),
                        color = Kawa.tekstCichy,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun Wyniki(skoki: MenuSkoki, wybierz: (String, Int) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // On the results screen, the hill tabs are labelled only by K point and send the same "sk"
        // code as the setup cards.
        SKOCZNIE.forEachIndexed { i, (_, _, punkt) ->
            Pigulka("K$punkt", i == skoki.skocznia) { wybierz("sk", i) }
        }
    }
    // When the list is empty, only this message appears below the tabs.
    if (skoki.wyniki.isEmpty()) {
        Text(
            tr("Nikt jeszcze nie ustał tu skoku.", "Nobody has landed a jump here yet."),
            color = Kawa.tekst,
            fontSize = 17.sp,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    // Entries are shown in list order, ranked `i + 1`. Only the first one gets the gold band,
    // larger distance text and extra padding.
    skoki.wyniki.forEachIndexed { i, (zawodnik, metr) ->
        val wyrozniony = i == 0
        // Dark text is used on the gold band, and the normal theme text colour on the rest.
        val kolor = if (wyrozniony) Color(0xFF1F1A10) else Kawa.tekst
        Row(
            Modifier
                .fillMaxWidth()
                .clip(R16)
                .background(if (wyrozniony) Color(0xFFF5C542) else Color.Transparent)
                .padding(horizontal = 14.dp, vertical = if (wyrozniony) 14.dp else 5.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Kropka w kolorze stroju zawodnika.
            Box(
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(KOLORY_SKOKI[zawodnik.kolor])
                    .border(1.dp, Color(0x55FFFFFF), CircleShape),
            )
            Text(
                "${i + 1}. ${zawodnik.imie}",
                color = kolor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Distances are tenths, so 1205 is shown as "120,5 m".
            Text(
                metry(metr),
                color = kolor,
                fontSize = if (wyrozniony) 27.sp else 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Section heading, with a little top padding to separate it from the block above.
 */
@Composable
private fun Tytul(tekst: String) {
    Text(
        tekst,
        color = Kawa.tekst,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** Pigułka wyboru; wybrana ma tło w kolorze akcentu, niewybrana neutralne tło z obrysem. */
@Composable
private fun RowScope.Pigulka(tekst: String, wybrana: Boolean, klik: () -> Unit) {
    // `weight(1f)` makes pills share the row equally, while the `Kolko` buttons keep their own
    // size. An outline is drawn only on unselected pills.
    Box(
        Modifier
            .weight(1f)
            .height(48.dp)
            .kosteczka(
                if (wybrana) Kawa.akcent else Kawa.kartaMocna,
                Wzor.przycisk(48.dp),
                obrys = !wybrana,
            )
            .clickable { Sterowanie.wibruj(8); klik() }
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        NapisBezCiecia(tekst, if (wybrana) Kawa.naAkcencie else Kawa.tekst, 16f, weight = FontWeight.Bold)
    }
}

@Composable
private fun Osoba(
    nazwa: String,
    wybrany: Boolean,
    tlo: Color,
    klik: () -> Unit,
    litera: @Composable () -> Unit,
) {
    // The fixed 72 dp width keeps avatars evenly spaced. Long names are cut with an ellipsis on
    // one line.
    Column(
        Modifier
            .width(72.dp)
            .clickable { klik() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // This uses the same ring-then-padding-then-clip order as the colour swatches, so the
        // selection ring sits 6 dp outside the 52 dp coloured disc.
        Box(
            Modifier
                .size(64.dp)
                .border(3.dp, if (wybrany) Kawa.tekst else Color.Transparent, CircleShape)
                .padding(6.dp)
                .clip(CircleShape)
                .background(tlo),
            contentAlignment = Alignment.Center,
        ) {
            litera()
        }
        Text(
            nazwa,
            color = Kawa.tekst,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Przycisk z ikoną i opisem. */
@Composable
private fun Kolko(ikona: String, opis: String, klik: () -> Unit) {
    // Delegates to `PrzyciskGry`, forwarding the icon name, label and click handler unchanged.
    PrzyciskGry(ikona, opis, klik = klik)
}

/** Dziesiąte części metra -> "98,7 m". */
private fun metry(x10: Int): String = "${x10 / 10},${x10 % 10} m"

/**
 * One shared 16 dp corner shape is used for clipping and borders, so outlines match the clipped
 * corners exactly.
 */
private val R16 = RoundedCornerShape(16.dp)
