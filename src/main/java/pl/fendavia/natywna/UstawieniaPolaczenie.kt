/*
 * Draws the connection part of the settings screen from the state held in Pilot and Ust, and
 * changes that state only by calling their methods. UstPolaczenie shows a status row, then works
 * out a StanDrogi value for each of the two routes and passes it to DrogaNaMapie, which turns it
 * into colours, a label, dashed or solid lines and whether the card can be tapped. Below the
 * routes come the pairing confirmation, the speed panel, the list of tunnel devices with two-tap
 * removal, and the details. The only state kept here is the remembered report and measuring flag
 * in SzybkoscDrog and one arm flag for each device.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.UstawieniaLogika
import pl.fendavia.lacze.Wynik

// Główne połączenie: stan punktu + adres, drogi na schemacie, szybkość, szczegóły.

@Composable
fun UstPolaczenie() {
    // Keyed on the key flag and the route, so Ust.tunelPytaj() runs on the first composition and
    // again whenever either value changes, for example when a key appears after pairing. Other
    // changes in Pilot do not restart it.
    val czysto = Pilot.maKlucz
    val droga = Pilot.droga
    LaunchedEffect(czysto, droga) { Ust.tunelPytaj() }

    // Connection is decided by an exact comparison with the Polish label. Any other value of
    // Pilot.polaczenie, including an empty one, counts as not connected.
    val polaczono = Pilot.polaczenie == "Połączono"
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot uses the same two colours as the status text on the right, so both always agree.
        Box(
            Modifier
                .size(12.dp)
                .background(if (polaczono) Kawa.ok else Kawa.ostrzezenie, CircleShape)
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the name all the free width, which pushes the status text to the right
        // edge. An empty name falls back to a generic label.
        Text(
            text = Pilot.nazwaKomputera.ifEmpty { tr("Komputer", "Computer") },
            color = Kawa.tekst,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        // When not connected, the raw Pilot.polaczenie text is shown in lowercase, or a connecting
        // label if that text is empty.
        Text(
            if (polaczono) tr("połączono", "connected") else Pilot.polaczenie.ifEmpty { tr("łączę…", "connecting…") }.lowercase(),
            color = if (polaczono) Kawa.ok else Kawa.ostrzezenie,
            fontSize = 14.sp
        )
    }

    // Zmiana urządzenia (ekran wyboru) albo rozłączenie.
    RzadPrzyciskow(tresc = ComposableSingletonsUstawieniaPolaczenie.przyciskiZmienRozlacz)

    TytulZInfo(
        tr("Drogi do komputera", "Routes to the computer"),
        Info(
            tr(
                "W domu telefon łączy się przez Wi-Fi, poza domem przez internet; appka wybiera drogę sama.",
                "At home the phone connects over Wi-Fi, away over the internet; the app picks the route itself."
            ),
            ikona = "link"
        )
    )
    // The home route can only be DZIALA or GOTOWA. It works only while the current route is DOM
    // and the connection is up, so its card can never be tapped.
    val tuDrogaWDomu = if (Pilot.droga == Droga.DOM && polaczono) StanDrogi.DZIALA else StanDrogi.GOTOWA
    // Checked in order: with a key and a live TUNEL connection the route works, and with a key
    // alone it is ready. Without a key, the three-state Ust.tunelWlaczony decides, and null means
    // no answer yet. Example: maKlucz false with tunelWlaczony true gives WLACZ, the only state
    // DrogaNaMapie makes tappable.
    val tuDrogaNaZewnatrz =
        if (Pilot.maKlucz && Pilot.droga == Droga.TUNEL && polaczono) StanDrogi.DZIALA
        else if (Pilot.maKlucz) StanDrogi.GOTOWA
        else when (Ust.tunelWlaczony) {
            true -> StanDrogi.WLACZ
            false -> StanDrogi.NA_KOMPUTERZE
            null -> StanDrogi.NIE_WIEM
        }
    DrogaNaMapie(
        nazwa = tr("W domu", "At home"), srodek = "wifi",
        stan = tuDrogaWDomu,
        wlacz = null
    )
    // Tapping starts pairing only on the home route; elsewhere it shows a message styled as an
    // error. DrogaNaMapie also ignores taps while Pilot.trwa is set.
    DrogaNaMapie(
        nazwa = tr("Poza domem", "Away from home"),
        srodek = "cloud",
        stan = tuDrogaNaZewnatrz,
        wlacz = {
            if (Pilot.droga == Droga.DOM) Pilot.paruj()
            else Sterowanie.pokaz(tr("Tylko z domu", "Only from home"), zly = true)
        }
    )
    // A non-empty pairing address takes priority over the plain pairing message, so the user must
    // accept or reject the address first.
    if (Pilot.parowanieAdres.isNotEmpty()) {
        Column(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .kosteczka(Kawa.kartaMocna, Wzor.karta)
                .padding(14.dp)
        ) {
            Text(tr("Komputer podał adres:", "The computer gave this address:"), color = Kawa.tekstCichy, fontSize = 14.sp)
            Text(
                Pilot.parowanieAdres.removePrefix("https://"),
                color = Kawa.tekst, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 2.dp)
            )
            Text(tr("Zgadza się z adresem na komputerze?", "Does it match the one on the computer?"), color = Kawa.tekstCichy, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            RzadPrzyciskow {
                PrzyciskSzeroki(tr("Zgadza się", "Matches"), "check") { Pilot.parujPotwierdz() }
                PrzyciskSzeroki(tr("Nie zgadza", "No match"), "circle-x") { Pilot.parujAnuluj() }
            }
        }
    } else if (Pilot.parowanie.isNotEmpty()) {
        Text(Pilot.parowanie, color = Kawa.tekstCichy, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
    }

    Podsekcja(tr("Szybkość", "Speed"), "gauge") { SzybkoscDrog() }
    // The 8 is only text in the title; nothing here limits the length of the list.
    if (Ust.urzadzenia.isNotEmpty()) {
        Podsekcja(tr("Telefony poza domem (${Ust.urzadzenia.size} z 8)", "Phones away from home (${Ust.urzadzenia.size} of 8)"), "smartphone") { UrzadzeniaTunelu() }
    }
    Podsekcja(tr("Szczegóły", "Details"), "info") {
        WierszSzczegolu(tr("Wersja", "Version"), "appka " + BuildConfig.VERSION_NAME)
        WierszSzczegolu(tr("Adres w domu", "Home address"), Pilot.adresZapisany.ifEmpty { "-" })
        if (Ust.tunelAdres.isNotEmpty()) {
            WierszSzczegolu(tr("Adres z zewnątrz", "From outside"), Ust.tunelAdres)
        }
        // The raw Pilot.karta text is hidden in the prosty profile. The same check hides the
        // clipboard button in SzybkoscDrog.
        if (Pilot.profil != "prosty") {
            Text(
                Pilot.karta, color = Kawa.tekst, fontSize = 12.sp,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .kosteczka(Kawa.tlo, Wzor.karta)
                    .padding(10.dp)
            )
        }
    }
    RzadPrzyciskow(Modifier.padding(top = 4.dp)) {
        PrzyciskSzeroki(tr("Sprawdź", "Check"), "refresh-cw") { Pilot.sonda() }
        PrzyciskSzeroki(tr("Wyloguj", "Sign out"), "log-out") { Pilot.rozlacz() }
    }
}

/**
 * One label and value row. The label takes the remaining width through weight, which right-aligns
 * the value, and the 36 dp minimum height keeps rows even.
 */
@Composable
internal fun WierszSzczegolu(nazwa: String, wartosc: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(nazwa, color = Kawa.tekstCichy, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(wartosc, color = Kawa.tekst, fontSize = 14.sp)
    }
}

// Jedna droga na schemacie: telefon — ikona drogi — komputer. Linia ciągła = działa,
// przerywana = jeszcze nie działa; zielona, gdy droga działa albo jest gotowa.
// Gdy drogę trzeba włączyć, cała karta jest przyciskiem do wciśnięcia.
@Composable
private fun DrogaNaMapie(
    nazwa: String, srodek: String, stan: StanDrogi, wlacz: (() -> Unit)?
) {
    // Both dziala and gotowa count as green. Only dziala also gives the stronger card background
    // and solid lines, so a ready route is drawn with green dashes.
    val dziala = stan == StanDrogi.DZIALA
    val gotowa = stan == StanDrogi.GOTOWA
    val kolor = if (dziala || gotowa) Kawa.ok else Kawa.liniaMocna
    val podpis = when (stan) {
        StanDrogi.DZIALA -> tr("działa", "working")
        StanDrogi.GOTOWA -> tr("gotowa", "ready")
        StanDrogi.WLACZ -> tr("stuknij, żeby włączyć", "tap to turn on")
        StanDrogi.NA_KOMPUTERZE -> tr("włącz na komputerze", "turn on at the computer")
        StanDrogi.NIE_WIEM -> tr("sprawdzam…", "checking…")
    }
    // Tappable only in the WLACZ state, when a callback was given and Pilot.trwa is false. In
    // every other case the modifier is empty and the card ignores taps.
    val klikalna = stan == StanDrogi.WLACZ && wlacz != null && !Pilot.trwa
    // The whole card is the button.
    val dotknij = if (klikalna) Modifier.clickable(
        remember { MutableInteractionSource() }, null, role = Role.Button
    ) { Sterowanie.wibruj(10); wlacz?.invoke() } else Modifier

    // dotknij is applied after the background and before the inner padding, so the touch area
    // covers the whole card including its padding. A null indication means no ripple, and a tap
    // vibrates for 10 before calling wlacz.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .kosteczka(if (dziala) Kawa.kartaMocna else Kawa.karta, Wzor.karta)
            .then(dotknij)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(nazwa, color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(
                podpis, fontSize = 13.sp,
                color = when {
                    // klikalna is true only in WLACZ, so it never overlaps the green states. The
                    // accent colour and semibold weight mark the one state the user can act on.
                    dziala || gotowa -> Kawa.ok
                    klikalna -> Kawa.akcent
                    else -> Kawa.tekstCichy
                },
                fontWeight = if (klikalna) FontWeight.SemiBold else FontWeight.Normal
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Three nodes joined by two weighted lines that share the free width equally. The
            // lines are dashed whenever the route is not DZIALA.
            Wezel("smartphone", kolor)
            Linia(kolor, !dziala, Modifier.weight(1f))
            Wezel(srodek, kolor)
            Linia(kolor, !dziala, Modifier.weight(1f))
            Wezel("monitor", kolor)
        }
    }
}

/**
 * Fixed 40 dp node with a 22 dp icon inside, tinted in the route colour.
 */
@Composable
private fun Wezel(kod: String, kolor: Color) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .kosteczka(Kawa.kartaMocna, Wzor.przycisk(40.dp), false),
        contentAlignment = Alignment.Center
    ) { Ik(kod, kolor, rozmiar = 22.dp) }
}

/**
 * Draws one horizontal line through the vertical middle of a 4 dp tall canvas, 3 dp thick with
 * round caps. The 4 dp side padding keeps it clear of the nodes, and dashed mode uses 6 dp dashes
 * with 6 dp gaps.
 */
@Composable
private fun Linia(kolor: Color, przerywana: Boolean, modifier: Modifier) {
    Canvas(modifier = modifier
        .height(4.dp)
        .padding(horizontal = 4.dp)) {
        drawLine(
            color = kolor,
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
            pathEffect = if (przerywana) PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 6.dp.toPx())) else null
        )
    }
}

// Szybkość dróg. „Zmierz” odpala pomiar; „Na komputer” rzuca raport do schowka komputera.
@Composable
internal fun SzybkoscDrog() {
    // The report is read once, on first composition, and afterwards replaced only by the
    // measurement callback. Later changes to Pilot.raportDrog() are not shown until the next
    // measurement started here.
    var raport by remember { mutableStateOf(Pilot.raportDrog()) }
    var mierze by remember { mutableStateOf(false) }
    // The rows are parsed from the report text on every recomposition. An empty list shows the
    // nothing-measured text instead.
    val uklad = UstawieniaLogika.szybkosc(raport)
    if (uklad.isEmpty()) {
        Text(tr("Jeszcze nic nie zmierzono.", "Nothing measured yet."), color = Kawa.tekstCichy, fontSize = 14.sp)
    }
    uklad.forEach { wiersz ->
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (wiersz.dom) tr("W domu", "At home") else tr("Poza domem", "Away"),
                color = Kawa.tekst, fontSize = 15.sp,
                modifier = Modifier.width(96.dp)
            )
            // The number of bars comes from UstawieniaLogika.kreski applied to the typical time,
            // which may be null.
            Kreski(UstawieniaLogika.kreski(wiersz.zwykle))
            Spacer(Modifier.width(10.dp))
            // With no typical time the row says not measured. Otherwise it shows the typical and
            // slowest times, and adds the no-answer count only when it is above zero. Example:
            // zwykle 40, najwolniej 120, bezOdp 2 gives usually 40 ms, slowest 120 ms, no answer
            // 2.
            Text(
                if (wiersz.zwykle == null) tr("brak pomiaru", "not measured")
                else tr("zwykle ${wiersz.zwykle} ms, najwolniej ${wiersz.najwolniej} ms", "usually ${wiersz.zwykle} ms, slowest ${wiersz.najwolniej} ms") +
                    if (wiersz.bezOdp > 0) tr(", bez odpowiedzi ${wiersz.bezOdp}", ", no answer ${wiersz.bezOdp}") else "",
                color = Kawa.tekstCichy, fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
        }
    }
    RzadPrzyciskow {
        PrzyciskSzeroki(if (mierze) tr("Mierzę…", "Measuring…") else tr("Zmierz", "Measure"), "gauge",
            Modifier.weight(1f), mierze) {
            // mierze stops a second measurement from starting while one is running. The callback
            // stores the new report and clears the flag, which recomposes the rows and the button
            // label.
            if (!mierze) {
                mierze = true
                Pilot.zmierzDrogi { raport = it; mierze = false }
            }
        }
        if (Pilot.profil != "prosty") {
            PrzyciskSzeroki(tr("Na komputer", "To computer"), "send", Modifier.weight(1f)) {
                // The clipboard text is a fixed header line followed by the report currently held
                // in this composable.
                val tekst = "SZYBKOŚĆ DRÓG appka 0.16.0, taśma 454-d5c8d78a-znajomi\n$raport"
                // Sends the text as the JSON field text with POST to /api/clipboard. Any result
                // other than Wynik.Ok counts as a failure and shows the error-styled message.
                Pilot.obok("POST", "/api/clipboard", JSONObject().put("text", tekst)) { w ->
                    val ok = w is Wynik.Ok
                    Sterowanie.pokaz(
                        if (ok) tr("Wynik w schowku", "Result in clipboard") else tr("Nie udało się", "Couldn't send"),
                        zly = !ok
                    )
                }
            }
        }
    }
}

@Composable
private fun Kreski(ile: Int) {
    // Four bottom-aligned bars whose heights grow by 4 dp from 9 dp (5 + i * 4). Bars with an
    // index up to ile are green, so ile 2 fills the two shortest, 0 or less fills none, and 4 or
    // more fills all.
    Row(
        modifier = Modifier.height(20.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        for (i in 1..4) {
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .height((5 + i * 4).dp)
                    .background(if (i <= ile) Kawa.ok else Kawa.linia, Wzor.kapsula)
            )
        }
    }
}

// Telefony dopuszczone do tunelu i przycisk usunięcia każdego z osobna. Zawsze dwa stuknięcia:
// pierwsze uzbraja przycisk na kilka sekund („Na pewno?"), drugie usuwa.
@Composable
internal fun UrzadzeniaTunelu() {
    // remember is keyed on the id, so if a different device appears at this position in the list,
    // its flag starts again as false.
    Ust.urzadzenia.forEach { urz ->
        val uzbrojone = remember(urz.id) { mutableStateOf(false) }
        // Restarts whenever the flag changes. When armed, it waits 3000 ms and then disarms.
        // Disarming by a tap changes the key, which cancels the pending wait.
        LaunchedEffect(uzbrojone.value) {
            if (uzbrojone.value) {
                delay(3000)
                uzbrojone.value = false
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The current phone is marked when its id equals Ust.toUrzadzenie.
                Text(
                    urz.nazwa + if (urz.id == Ust.toUrzadzenie) tr(" (ten)", " (this one)") else "",
                    color = Kawa.tekst, fontSize = 15.sp
                )
                if (urz.data.isNotEmpty()) {
                    Text(urz.data, color = Kawa.tekstCichy, fontSize = 12.sp)
                }
            }
            // The forget button appears only on the home route; on any other route the note below
            // the list explains why.
            if (Pilot.droga == Droga.DOM) {
                PrzyciskSzeroki(
                    if (uzbrojone.value) tr("Na pewno?", "Sure?") else tr("Zapomnij", "Forget"),
                    "trash-2",
                    Modifier.width(140.dp),
                    uzbrojone.value,
                    44.dp
                ) {
                    // A tap while armed disarms the flag and forgets the device; a tap while not
                    // armed only arms it.
                    if (uzbrojone.value) {
                        uzbrojone.value = false
                        Ust.zapomnij(urz.id)
                    } else uzbrojone.value = true
                }
            }
        }
    }
    if (Pilot.droga != Droga.DOM) {
        Text(
            tr("Zapominać można tylko z domu.", "You can forget only from home."),
            color = Kawa.tekstCichy, fontSize = 13.sp
        )
    }
}
