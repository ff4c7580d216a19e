/*
 * Builds the TV part of the settings screen: a card naming the connected TVs, a button that opens
 * pairing, picture options, pad options, and two collapsible subsections. All shown state is read
 * from Tv, Pilot and RzutnikBt during composition, and every change goes back through their
 * methods. Only the typed pairing codes and the LG address live in local remembered state. Blocks
 * that add or pair a TV through the computer appear only on the Droga.DOM route.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.EkranTvDane

@Composable
fun UstTelewizor() {
    // Przy wejściu, gdy zalogowany, odświeżamy stan Android TV i obrazu.
    LaunchedEffect(Unit) { if (Pilot.zalogowany) { Tv.atvSprawdz(); Tv.obrazOdswiez() } }
    // Each element is a pair whose second value is the name shown in the card. The same list is
    // the option list of the "TV button" picker below.
    val tvy = Tv.polaczone()
    GrupaUst(tr("Mój telewizor", "My TV"), "tv-minimal")
    val ma = tvy.isNotEmpty()
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp)
            .kosteczka(Kawa.kartaMocna, Wzor.karta).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik("tv", kolor = if (ma) Kawa.akcent else Kawa.tekstCichy, rozmiar = 28.dp)
        Spacer(Modifier.width(12.dp))
        // joinToString uses its default ", " separator, so two TVs show as "Living, Bedroom".
        Text(
            if (!ma) tr("Brak telewizora", "No TV yet")
            else tvy.joinToString { it.second },
            color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
    }
    // Etykieta zależy od tego, czy jest już jakiś telewizor.
    DuzyPrzycisk(
        if (tvy.isEmpty()) tr("Znajdź telewizor", "Find a TV")
        else tr("Dodaj telewizor", "Add a TV")
    ) { ParowanieTv.otworz() }
    // The picker appears only with two or more TVs. With one TV there is nothing to choose.
    if (tvy.size > 1) {
        OpcjaPola(
            tr("Przycisk TV steruje", "The TV button controls"), tvy,
            Tv.marka,
            Info(
                tr("Który telewizor słucha, gdy stukasz przycisk TV.", "Which TV listens when you tap the TV button."),
                ikona = "tv-minimal",
            ),
        ) { Tv.ustawMarke(it) }
    }

    // Grupa obrazu tylko, gdy komputer podał stan obrazu.
    if (Tv.obraz != null) {
        GrupaUst(tr("Obraz", "Picture"), "cast")
        OpcjaWl(
            tr("Obraz na TV", "Picture on TV"), Tv.obrazLeci,
            Info(
                tr("Telewizor z appką BoberRemote TV pokazuje obraz komputera.",
                   "A TV with the BoberRemote TV app shows the computer picture."),
                ikona = "cast",
            ),
        ) { Tv.obrazPrzelacz() }
        // Jakość albo fps ustawione ręcznie (nie Auto).
        val reczna = Tv.jakosc != "auto" || Tv.fps != 0
        OpcjaPola(
            tr("Tryb obrazu", "Picture mode"),
            listOf("auto" to "Auto", "gra" to tr("Gra", "Game"),
                "praca" to tr("Praca", "Work"), "kino" to tr("Kino", "Movie")),
            Tv.obrazTryb,
            Info(
                tr("Gra = płynnie, Praca = ostro, Kino = filmy, Auto = dobiera sam.",
                   "Game = smooth, Work = sharp, Movie = films, Auto = picks by itself."),
                ikona = "monitor",
            ),
        ) {
            // Wybór trybu przywraca automatyczną jakość i fps.
            Tv.obrazUstaw("tryb", it)
            // The mode is sent first. Quality and fps are reset only when they differ from auto,
            // so no needless update is sent when they are already automatic.
            if (Tv.jakosc != "auto") Tv.obrazUstaw("jakosc", "auto")
            if (Tv.fps != 0) Tv.obrazUstaw("fps", 0)
        }
        // The note reflects the values read at composition time, not the result of a click made in
        // the same frame.
        if (reczna) Text(tr("Jakość ustawiona ręcznie.", "Quality set by hand."),
            color = Kawa.tekstCichy, fontSize = 13.sp)
    }

    GrupaUst(tr("Pilot TV", "TV remote"), "touchpad")
    OpcjaPola(
        tr("Pad", "Pad"),
        listOf("touchpad" to tr("Kursor", "Cursor"), "strzalki" to tr("Strzałki", "Arrows")),
        Tv.padTryb,
        Info(
            tr("Kursor = jak myszka; Strzałki = machnięcie to strzałka pilota.",
               "Cursor = like a mouse; Arrows = a swipe is a remote arrow."),
            ikona = "touchpad",
        ),
    ) { Tv.ustawPad(it) }
    // Sposób przewijania na padzie — tylko LG.
    if (Tv.marka == "lg") OpcjaPola(
        tr("Przewijanie na LG", "Scrolling on LG"),
        listOf("palce" to tr("Dwa palce", "Two fingers"), "przyciski" to tr("Przyciski", "Buttons")),
        Tv.lgPrzew,
        Info(
            tr("Dwa palce na padzie albo przyciski ▲▼ obok pada.",
               "Two fingers on the pad or ▲▼ buttons next to it."),
            ikona = "arrow-up-down",
        ),
    ) { Tv.ustawLgPrzew(it) }
    OpcjaWl(
        tr("Suwak głośności", "Volume slider"), Tv.glosSuwak,
        Info(
            tr("Przy lewej krawędzi pada suwak głośności telewizora.",
               "A TV volume slider by the left edge of the pad."),
            ikona = "volume-2",
        ),
    ) { Tv.ustawGlosSuwak(it) }
    // The layout is reset only after the button's confirmation, and a message with the same text
    // is shown afterwards.
    PrzyciskPewny(tr("Przyciski TV od nowa", "Default TV buttons"), ikona = "rotate-ccw") {
        Tv.ukladDomyslny()
        Sterowanie.pokaz(tr("Przyciski TV od nowa", "Default TV buttons"))
    }

    // Podsekcja tworzona od nowa, gdy zmieni się obrazNowy, by wzięła nowy stan startowy.
    key(Tv.obrazNowy) {
        Podsekcja(tr("Telewizory z obrazem", "TVs with the picture"), "cast",
            otwarte = Tv.obrazNowy) { ObrazNaTv() }
    }
    // This subsection has no key, so it keeps its own state across changes to obrazNowy.
    Podsekcja(tr("Łączenie ręczne", "Manual connection"), "wrench") { LaczenieReczne() }
}


/**
 * Lists the picture screens with a disconnect button each. On the home route it then offers either
 * a yes/no prompt for a pending code or a six-digit code entry with a QR option. Any Tv.obrazInfo
 * message is shown last, on every route.
 */
@Composable
internal fun ObrazNaTv() {
    TytulZInfo(tr("Co to jest", "What is this"),
        Info(
            tr("Telewizory, na których appka BoberRemote TV pokazuje obraz komputera; tu je dodajesz i rozłączasz.",
               "TVs where the BoberRemote TV app shows the computer picture; add or disconnect them here."),
            ikona = "cast",
        ))
    // Repeats the parent's null check, because this subsection is composed even when the picture
    // group is hidden.
    if (Tv.obraz == null) {
        Text(tr("Komputer nie podał stanu.", "The computer didn't report its state."),
            color = Kawa.tekstCichy, fontSize = 13.sp)
    } else Tv.ekrany.forEach { ekran ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // For example, a screen named "Living" that is connected shows "Living ·
                // watching".
                val opis = ekran.nazwa + if (ekran.polaczony) tr(" · ogląda", " · watching") else ""
                Text(opis, color = Kawa.tekst, fontSize = 15.sp)
                // The clip line appears only when leci is non-null. Both language variants are
                // built, and tr picks one.
                ekran.leci?.let { klip ->
                    Text(
                        tr(EkranTvDane.opisLeci(klip, true), EkranTvDane.opisLeci(klip, false)),
                        color = Kawa.tekstCichy, fontSize = 13.sp,
                    )
                }
            }
            // remember(ekran) keeps the same click lambda while the ekran value stays equal, so
            // recomposition does not hand the button a new one.
            val rozlacz = remember(ekran) { { Tv.obrazRozlacz(ekran.id) } }
            PrzyciskSzeroki(tr("Rozłącz", "Disconnect"), "x", Modifier.width(132.dp),
                wys = 44.dp, klik = rozlacz)
        }
    }

    // Dodawanie telewizora kodem — tylko w sieci domowej.
    if (Pilot.droga == Droga.DOM) {
        // Kod czeka z adresu telewizora: pytamy, czy to ten telewizor.
        if (Tv.obrazKodIp.isNotEmpty()) {
            // While a code from some address is pending, this prompt replaces the code entry
            // entirely.
            Column(
                Modifier.padding(top = 8.dp).fillMaxWidth()
                    .kosteczka(Kawa.kartaMocna, Wzor.karta).padding(12.dp),
            ) {
                Text(
                    tr("Kod czeka z adresu ${Tv.obrazKodIp}. To Twój telewizor?",
                       "A code is waiting from ${Tv.obrazKodIp}. Is this your TV?"),
                    color = Kawa.tekst, fontSize = 14.sp,
                )
                // Yes and No both go to obrazKodPotwierdz, with true and false.
                RzadPrzyciskow {
                    PrzyciskSzeroki(
                        tr("Tak", "Yes"), "check", Modifier.weight(1f),
                        klik = { Tv.obrazKodPotwierdz(true) },
                    )
                    PrzyciskSzeroki(
                        tr("Nie", "No"), "x", Modifier.weight(1f),
                        klik = { Tv.obrazKodPotwierdz(false) },
                    )
                }
            }
        } else {
            // The code is local, so it is lost when this block leaves composition, for example
            // when a pending code appears.
            var kod by remember { mutableStateOf("") }
            // Each key is appended, non-digits are dropped and the result is cut to 6 characters.
            // For example, "12345" plus "67" gives "123456".
            PoleUst("tvKod", kod, tr("Kod z telewizora", "Code from the TV"), "123456",
                cyfry = true,
                pisz = { kod = (kod + it).filter { c -> c.isDigit() }.take(6) },
                kasuj = remember { { kod = kod.dropLast(1) } })
            RzadPrzyciskow {
                // With fewer than six digits the button is only not emphasised; it can still be
                // clicked.
                PrzyciskSzeroki(
                    tr("Połącz", "Connect"), "link", Modifier.weight(1f),
                    wl = kod.length == 6,
                    klik = remember { {
                        // The field is closed before the code is sent, and kod is cleared after,
                        // so the next entry starts empty.
                        UstPole.zamknij()
                        Tv.obrazKod(kod)
                        kod = ""
                    } },
                )
                // uruchom is nullable. When it is null, only the info message is set. A scanned
                // value is cut to 300 characters before sending; its lambda parameter shadows the
                // local kod.
                PrzyciskSzeroki(
                    tr("Kod QR", "QR code"), "qr-code", Modifier.weight(1f),
                    klik = { Skaner.uruchom?.invoke { kod -> Tv.obrazKod(kod.take(300)) }
                        ?: run { Tv.obrazInfo = tr("Skaner niedostępny", "Scanner unavailable") } },
                )
            }
        }
    }
    if (Tv.obrazInfo.isNotEmpty()) Text(
        Tv.obrazInfo,
        color = Kawa.ostrzezenie, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
    )
}


/**
 * Shows a forget button for each remembered device, then connection by typed LG address. On the
 * home route it adds Android TV search, pairing by address and, while the TV waits, code entry.
 * Any Tv.atvInfo message is shown last.
 */
@Composable
internal fun LaczenieReczne() {
    TytulZInfo(tr("Kiedy tego użyć", "When to use this"),
        Info(
            tr("Gdy appka sama nie znajdzie telewizora: wpisz jego adres; tu też zapominasz stary.",
               "When the app can't find the TV by itself: enter its address; you also forget old ones here."),
            ikona = "wrench",
        ))
    // Zapominanie — tylko tego, co jest zapamiętane, każde z potwierdzeniem.
    if (Tv.lgIp.isNotEmpty())
        // Each forget button appears only when its device is remembered, and it runs its method
        // reference only after confirmation.
        PrzyciskPewny(tr("Zapomnij LG ${Tv.lgIp}", "Forget LG ${Tv.lgIp}"), "trash-2", klik = Tv::lgZapomnij)
    if (Tv.samSparowany())
        PrzyciskPewny(tr("Zapomnij Mi Boxa ${Tv.samIp}", "Forget Mi Box ${Tv.samIp}"), "trash-2", klik = Tv::samZapomnij)
    if (Tv.atvSparowany)
        PrzyciskPewny(tr("Zapomnij telewizor z Androidem", "Forget the Android TV"), "trash-2", klik = Tv::atvZapomnij)
    if (RzutnikBt.znany())
        PrzyciskPewny(tr("Zapomnij rzutnik ${RzutnikBt.nazwa}", "Forget projector ${RzutnikBt.nazwa}"), "trash-2", klik = Tv::btZapomnij)
    GrupaUst(tr("Telewizor LG", "LG TV"))
    // The LG address starts prefilled with the usual home-network prefix and is kept only while
    // this block stays composed.
    var adres by remember { mutableStateOf("192.168.") }
    PoleUst("lgIp", adres, tr("Adres telewizora LG", "LG TV address"), cyfry = true, kropka = true,
        pisz = { adres = (adres + it).filter { c -> c.isDigit() || c == '.' }.take(15) },
        kasuj = remember { { adres = adres.dropLast(1) } })
    // The label switches to "Connecting…" while Tv.laczy is true.
    DuzyPrzycisk(if (Tv.laczy) tr("Łączę…", "Connecting…") else tr("Połącz z LG", "Connect to LG")) {
        UstPole.zamknij()
        // The brand is set and wlacz is called only when ustawLgIp accepts the address.
        if (Tv.ustawLgIp(adres)) { Tv.ustawMarke("lg"); Tv.wlacz() }
    }

    // Android TV przez komputer — tylko w sieci domowej.
    if (Pilot.droga == Droga.DOM) {
        GrupaUst(tr("Telewizor z Androidem (przez komputer)", "Android TV (via the computer)"))
        DuzyPrzycisk(tr("Szukaj przez komputer", "Search via the computer")) { Tv.atvSzukaj() }
        // Found TVs appear as tiles only after a search has returned results.
        if (Tv.atvZnalezione.isNotEmpty()) FlowRow(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each tile's lambda is remembered per found entry, so it keeps the same instance for
            // an unchanged z.
            Tv.atvZnalezione.forEach { z ->
                TvKafelek(z.nazwa, "tv", remember(z) { { Tv.atvWybierz(z) } })
            }
        }
        // Unlike the LG address, this text is stored in Tv.atvWpis, so it survives leaving the
        // subsection. It uses the same digits-and-dots, 15-character filter.
        PoleUst("atvIp", Tv.atvWpis, tr("Adres telewizora z Androidem", "Android TV address"),
            "192.168.", cyfry = true, kropka = true,
            pisz = { Tv.atvWpis = (Tv.atvWpis + it).filter { c -> c.isDigit() || c == '.' }.take(15) },
            kasuj = { Tv.atvWpis = Tv.atvWpis.dropLast(1) })
        DuzyPrzycisk(tr("Paruj", "Pair")) { UstPole.zamknij(); Tv.atvParuj(Tv.atvWpis) }
        // Pole kodu z ekranu telewizora tylko, gdy telewizor czeka na kod.
        if (Tv.atvKodCzeka) {
            // The code is uppercased and then cut to hex characters. For example, "a1b2g3" becomes
            // "A1B23", because the g is dropped.
            var kod by remember { mutableStateOf("") }
            PoleUst("atvKod", kod, tr("Kod z ekranu telewizora", "Code from the TV screen"), "A1B2C3",
                pisz = { kod = (kod + it).uppercase().filter { c -> c in "0123456789ABCDEF" }.take(6) },
                kasuj = { kod = kod.dropLast(1) })
            // The code is sent at whatever length it has; nothing here requires six characters.
            DuzyPrzycisk(tr("Wyślij kod", "Send code")) { UstPole.zamknij(); Tv.atvKod(kod) }
        }
    }
    // Shown on every route, so messages from Android TV actions stay visible even outside the home
    // network.
    if (Tv.atvInfo.isNotEmpty()) Text(
        Tv.atvInfo,
        color = Kawa.ostrzezenie, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
    )
}

/** Kafelek znalezionego telewizora: ikona i nazwa; stuknięcie wybiera. */
@Composable
private fun TvKafelek(napis: String, ikona: String, klik: () -> Unit) {
    Row(
        Modifier.heightIn(min = 44.dp)
            .kosteczka(Kawa.kartaMocna, Wzor.karta)
            .clickable { Sterowanie.wibruj(10); klik() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik(ikona, Kawa.akcent, rozmiar = 20.dp)
        Spacer(Modifier.width(8.dp))
        Text(napis, color = Kawa.tekst, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
