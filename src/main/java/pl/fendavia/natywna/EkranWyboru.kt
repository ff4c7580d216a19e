/*
 * Provides the phone's selection-screen pieces and the games flow a guest uses to join a game
 * running on a computer. EkranGry shows a large animated device tile that opens the scanner or the
 * digit keypad. Gosc.kodOtwarty switches that screen over to EkranGoscKod. EkranGoscKod searches
 * for computers and lets the user pick a game and a target computer, then builds the code through
 * KodBober.dopisz until the sixth digit hands off to szosta. Gosc.komunikat is shared error text
 * that appears on both screens and is cleared by almost every user action, while Startowy flags
 * close whole screens.
 */
package pl.fendavia.natywna

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// gry dostępne dla gościa: ikona + nazwa (liczona przy każdym użyciu, bo zależy od języka)
internal val GRY_GOSCIA: List<Pair<String, () -> String>> = listOf(
    "mic" to { tr("Śpiew", "Singing") },
    "gamepad-2" to { "BoberBomb" },
    "crosshair" to { tr("Bitwa", "Battle") }
)

// kody gier w tej samej kolejności co GRY_GOSCIA
private val GRY_KODY = listOf("spiew", "boberbomb", "bitwa")

/**
 * The back handler is registered only while Pilot.zalogowany is true, so a guest's back press goes
 * to whatever handler lies beneath this screen.
 */
@Composable
fun EkranWyboru() {
    // cofnięcie zamyka ekran wyboru tylko po zalogowaniu
    if (Pilot.zalogowany) {
        BackHandler {
            // Clearing Startowy.otwarty is what dismisses the selection screen.
            Startowy.otwarty = false
        }
    }

    BoxWithConstraints(Modifier
        .fillMaxSize()
        .safeDrawingPadding(),
        content = ComposableSingletonsEkranWyboru.trescEkranu
    )
}

/**
 * Builds the computer tile subtitle: the computer's name when logged in, falling back to a generic
 * "Connected" if that name is empty, otherwise an invitation to connect.
 */
internal fun opisKomputera(): String {
    if (Pilot.zalogowany) {
        return Pilot.nazwaKomputera.ifEmpty { tr("Połączony", "Connected") }
    }
    return tr("Połącz się ze swoim komputerem", "Connect to your computer")
}

internal fun opisTelewizora(): String {
    // przy marce "bt" właściwą markę podaje sam telewizor
    val marka = if (Tv.marka == "bt") Tv.markaTv() else Tv.marka
    // The "Connecting" text wins first but never for "bt". For example, with Tv.marka "bt",
    // markaTv() returning "lg" and a non-empty lgIp, the LG text is shown even while Tv.laczy is
    // true.
    if (Tv.laczy && Tv.marka != "bt") {
        return tr("Łączę…", "Connecting…")
    }
    if (marka == "sam" && Tv.samSparowany()) {
        return tr("Tryb TV: Twój telewizor", "TV mode: your TV")
    }
    if (marka == "lg" && Tv.lgIp.isNotEmpty()) {
        return tr("Tryb TV: telewizor LG", "TV mode: LG TV")
    }
    if (marka == "atv" && Pilot.zalogowany) {
        return tr("Tryb TV przez komputer", "TV mode via the computer")
    }
    // This generic text covers every brand whose pairing or address condition above is not met.
    return tr("Tryb TV: steruj telewizorem", "TV mode: control your TV")
}

/**
 * The connecting state takes priority. A known projector shows its name, or "Projector" when the
 * name is empty, followed by the Bluetooth suffix.
 */
internal fun opisRzutnika(): String {
    if (RzutnikBt.stan == "laczy") {
        return tr("Łączę…", "Connecting…")
    }
    if (RzutnikBt.znany()) {
        return RzutnikBt.nazwa.ifEmpty { tr("Rzutnik", "Projector") } +
            tr(" · przez Bluetooth", " · via Bluetooth")
    }
    return tr("Przez Bluetooth, telefon jako pilot", "Via Bluetooth, the phone as a remote")
}

/**
 * Draws one full-width device tile. glowny picks the accent or card background and the subtitle
 * colour, and nr staggers the entrance delay by nr × 90 ms, so nr = 2 starts after 180 ms.
 */
@Composable
internal fun KafelUrzadzenia(
    ikona: String, nazwa: String, opis: String,
    glowny: Boolean, nr: Int = 0, klik: () -> Unit
) {
    val akcent = if (glowny) Kawa.akcent else Kawa.karta
    // The foreground colour is derived from the chosen background through Kawa.na, and the icon,
    // title and chevron all reuse it or podopis.
    val naAk = Kawa.na(akcent)
    val podopis = if (glowny) naAk.copy(alpha = 0.80f) else Kawa.tekstCichy

    // Kaskada przy wejściu: kafel wjeżdża z dołu ze sprężynującym ruchem,
    // każdy o chwilę później. Główny kafel dodatkowo dostaje rozchodzący się
    // obrys akcentowy zaraz po dolądowaniu. Po minięciu ruchu widok staje się
    // statyczny (zero ciągłego animowania).
    val ruch = !Opcje.mniejRuchu
    // With reduced motion the tile starts at its final value of 1, and the effect returns
    // immediately, so nothing ever animates.
    val wejscie = remember { Animatable(if (ruch) 0f else 1f) }
    val obrys = remember { Animatable(1f) }   // 1 = po obrysie, 0→1 = rozchodzi się
    // Keyed on Unit, this runs once each time the tile enters composition. A later change to
    // Opcje.mniejRuchu does not restart it.
    LaunchedEffect(Unit) {
        if (!ruch) return@LaunchedEffect
        delay(nr * 90L)
        wejscie.animateTo(1f, spring(0.68f, 260f))
        if (glowny) {
            // obrys rests at 1, which draws nothing. Snapping to 0 only after the entrance spring
            // finishes makes the ring start once the tile has landed.
            obrys.snapTo(0f)
            obrys.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
        }
    }

    Row(
        modifier = Modifier
            .graphicsLayer {
                // The spring has a damping ratio of 0.68, so v can overshoot 1, briefly lifting
                // the tile above its place and scaling it past 1. Alpha is clamped because of
                // this. At v = 0 the tile sits 28 dp lower at 0.96 scale and is invisible, and at
                // v = 1 every transform is neutral.
                val v = wejscie.value
                translationY = 28.dp.toPx() * (1f - v)
                val s = 0.96f + 0.04f * v
                scaleX = s; scaleY = s
                alpha = v.coerceIn(0f, 1f)
            }
            .drawBehind {
                // The ring is drawn only while obrysP < 1. At 0.5 it extends 5 dp beyond every
                // edge at alpha 0.3, and its corner radius grows by the same 5 dp so it stays
                // concentric with the tile. drawBehind comes before clip in the chain, so the ring
                // is not cut off.
                val obrysP = obrys.value
                if (obrysP < 1f) {
                    // rozchodzący się obrys: startuje pod kołnierzem kafla i rośnie
                    // ponad nim (overflow w każdą stronę), jednocześnie blednąc
                    val rozrost = 10.dp.toPx() * obrysP
                    drawRoundRect(
                        color = Kawa.akcent.copy(alpha = 0.6f * (1f - obrysP)),
                        topLeft = Offset(-rozrost, -rozrost),
                        size = Size(size.width + rozrost * 2, size.height + rozrost * 2),
                        cornerRadius = CornerRadius(28.dp.toPx() + rozrost),
                        style = Stroke(width = 2.dp.toPx())
                    )
                }
            }
            .fillMaxWidth()
            .heightIn(min = 104.dp)
            .clip(Wyglad.R_DUZY)
            .background(akcent)
            .clickable(
                onClickLabel = nazwa,
                role = Role.Button,
                onClick = klik
            )
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(if (glowny) Kawa.naAkcencie.copy(alpha = 0.16f) else Kawa.kartaMocna, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Ikony.ik can return null, in which case the circle stays empty rather than failing.
            Ikony.ik(ikona)?.let {
                Icon(it, null, Modifier.size(30.dp), tint = naAk)
            }
        }
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(nazwa, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = naAk)
            Text(
                opis,
                fontSize = 15.sp,
                color = podopis,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        Ikony.ik("chevron-right")?.let {
            Icon(it, null, Modifier.size(24.dp), tint = podopis)
        }
    }
}

/**
 * Ekran gier: dołączanie do gry jako gość (skan albo 6 cyfr z ekranu
 * komputera) i, po zalogowaniu, karaoke na komputerze.
 */
@Composable
fun EkranGry() {
    // kolor is just a short alias for the Kawa palette used throughout this screen.
    val kolor = Kawa
    // cofnięcie: najpierw z kodu z powrotem do listy gier, potem do Wyboru
    BackHandler {
        // Back steps out of code entry first. Only from the game list does it leave the games
        // screen, clearing any leftover message.
        if (Gosc.kodOtwarty) Gosc.kodOtwarty = false
        else { Startowy.gry = false; Gosc.komunikat = "" }
    }
    // wpisywanie kodu przejmuje cały ekran
    if (Gosc.kodOtwarty) {
        // The early return means the game list and its arrow button are not composed at all while
        // the code screen is open.
        EkranGoscKod()
        return
    }
    // The context is read during composition so the click lambdas below can pass it to Gosc and
    // SpiewEkran.
    val kontekst = LocalContext.current
    Box(
        Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.TopStart
    ) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 56 dp nad tytułem: miejsce na przycisk ← w rogu
        Text(tr("Gry", "Games"), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = kolor.tekst, modifier = Modifier.padding(top = 56.dp))

        Column(
            Modifier.padding(top = 24.dp).widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // gdy skaner nie działa, kafel prowadzi od razu do wpisania kodu
            val tnie = Pilot.skanerNieDziala
            KafelUrzadzenia(
                ikona = if (tnie) "keyboard" else "qr-code",
                nazwa = tr("Dołącz do gry", "Join a game"),
                opis = when {
                    tnie -> tr(
                        "Wpisz 6 cyfr z ekranu komputera",
                        "Enter the 6 digits from the computer screen"
                    )
                    else -> tr(
                        "Zeskanuj kod z ekranu komputera",
                        "Scan the code on the computer screen"
                    )
                },
                glowny = true,
                klik = {
                    Gosc.komunikat = ""
                    val skan = Skaner.uruchom
                    if (skan != null && !tnie) skan { Gosc.zeSkanu(kontekst, it) }
                    else Gosc.kodOtwarty = true   // bez skanera — od razu klawiatura
                }
            )
            // The secondary "enter digits" link is hidden when the main tile already leads to the
            // keypad.
            if (!tnie) {
                Text(
                    tr("albo wpisz 6 cyfr", "or enter 6 digits"),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = kolor.akcent,
                    modifier = Modifier
                        .clip(Wyglad.R_PELNY)
                        .clickable(role = Role.Button) { Gosc.komunikat = ""; Gosc.kodOtwarty = true }
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                )
            }

            if (Gosc.komunikat.isNotEmpty()) {
                Text(Gosc.komunikat, color = kolor.blad, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }

            Text(
                tr("Możesz zagrać w:", "You can play:"),
                fontSize = 15.sp, color = kolor.tekstCichy,
                modifier = Modifier.padding(top = 8.dp)
            )
            // nazwa() is called on every composition, so the game names follow the current
            // language.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) { GRY_GOSCIA.forEach { (ikona, nazwa) ->
                ZnaczekGry(ikona, nazwa())
            } }

            // Karaoke on the user's own computer is offered only when logged in.
            if (Pilot.zalogowany) {
                Text(
                    tr("Na Twoim komputerze", "On your computer"),
                    fontSize = 15.sp, color = kolor.tekstCichy,
                    modifier = Modifier.padding(top = 18.dp)
                )
                KafelUrzadzenia(
                    ikona = "mic",
                    nazwa = tr("Śpiew", "Singing"),
                    opis = tr("Karaoke na ekranie komputera, telefon = mikrofon",
                        "Karaoke on the computer screen, phone = microphone"),
                    glowny = false,
                    klik = { SpiewEkran.otworz(kontekst) }
                )
            }
        }
    }
    // Declared after the scrolling column inside the Box, so the arrow is drawn on top of the
    // content in the corner kept free by the title's 56 dp top padding. It does the same as the
    // second branch of the back handler.
    IconButton(
        onClick = { Startowy.gry = false; Gosc.komunikat = "" },
        modifier = Modifier.align(Alignment.TopStart).padding(8.dp).size(48.dp)
    ) { Ikony.ik("arrow-left")?.let { Icon(it, tr("Wstecz", "Back"), tint = kolor.tekst) } }
    }   // koniec Boxa z przyciskiem ←
}

/**
 * Znaczek gry: żetonek z ikoną i nazwą. Z `klik` działa jak przycisk wyboru,
 * bez niego jest tylko naklejką.
 *
 * @param wybrany null = zwykły żetonek, true = wyróżniony kolorem akcentu,
 *   false = niewybrany znaczek wyboru.
 */
@Composable
internal fun ZnaczekGry(
    ikona: String, nazwa: String, wybrany: Boolean? = null,
    modifier: Modifier = Modifier, klik: (() -> Unit)? = null
) {
    // Only wybrany == true gets the accent background. null and false look identical here, and the
    // role and clickability depend solely on klik.
    val bg = if (wybrany == true) Kawa.akcent else Kawa.karta
    Row(
        modifier
            .clip(Wyglad.R_PELNY)
            .background(bg)
            .let { m ->
                if (klik == null) m
                else m.clickable(
                    role = Role.RadioButton,
                    onClick = klik
                )
            }
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Ikony.ik(ikona)?.let { Icon(it, null, Modifier.size(18.dp), tint = Kawa.na(bg)) }
        // Names stay on one line with no wrapping, so a long computer name widens the chip instead
        // of growing its height.
        Text(nazwa, color = Kawa.na(bg), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 6.dp), softWrap = false, maxLines = 1)
    }
}

/**
 * Wpisywanie 6-cyfrowego kodu gry: wybór gry, wybór komputera, pole kodu
 * i własna klawiatura cyfr pod spodem.
 */
@Composable
private fun EkranGoscKod() {
    val kontekst = LocalContext.current
    // The code lives only in this screen's remembered state, so it starts empty each time the
    // screen is opened again.
    val kod = remember { mutableStateOf("") }
    // wybór znika sam, gdy komputer zniknie z widoku (patrz efekt niżej)
    val wybrany = remember { mutableStateOf<Komputer?>(null) }
    val komputery = Pilot.komputery

    // szukanie komputerów dla gościa rusza razem z ekranem
    DisposableEffect(Unit) {
        Pilot.szukajDlaGoscia(true)
        onDispose { Pilot.szukajDlaGoscia(false) }
    }

    // jeden komputer w widoku = jasna sprawa, żadna decyzja nie jest potrzebna
    LaunchedEffect(komputery.size) {
        when {
            komputery.size == 1 -> wybrany.value = komputery[0]
            wybrany.value != null && komputery.none { it.adres == wybrany.value?.adres } ->
                wybrany.value = null
        }
    }

    // The error flag is read once per composition and passed to KodBober.dopisz for each typed
    // digit.
    val blad = Gosc.komunikat.isNotEmpty()

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(tr("Dołącz do gry", "Join a game"), fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Kawa.tekst, modifier = Modifier.padding(top = 40.dp))
            Text(tr("Wpisz 6 cyfr z ekranu komputera", "Enter the 6 digits from the computer screen"), fontSize = 16.sp, color = Kawa.tekstCichy, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))

            Row(
                Modifier.padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The index pairs each badge with GRY_KODY, so both lists must keep the same
                // length and order. The inner kod shadows the code state only inside this loop.
                GRY_GOSCIA.forEachIndexed { nr, (ikona, nazwa) ->
                    val kod = GRY_KODY[nr]
                    ZnaczekGry(
                        ikona, nazwa(),
                        wybrany = Gosc.gra == kod,
                        klik = { Gosc.gra = kod; Gosc.komunikat = "" }
                    )
                }
            }

            PoleKodu(
                kod.value,
                blad,
                Modifier.padding(top = 22.dp),
                opis = tr("Kod gry", "Game code")
            )

            // pokazujemy, do którego komputera pójdzie kod
            when {
                // The target area reflects the list: a searching indicator when it is empty, a
                // plain name when there is one computer, and selectable chips when there are
                // several.
                komputery.isEmpty() -> SzukanieKomputera(Modifier.padding(top = 16.dp))
                komputery.size == 1 -> Text(
                    tr("Komputer: ", "Computer: ") + komputery[0].nazwa,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    color = Kawa.tekst, modifier = Modifier.padding(top = 16.dp)
                )
                else -> Column(
                    Modifier.padding(top = 16.dp).widthIn(max = 420.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        tr("Który komputer?", "Which computer?"),
                        fontSize = 15.sp, color = Kawa.tekstCichy
                    )
                    for (komputer in komputery) {
                        ZnaczekGry(
                            "monitor",
                            komputer.nazwa + " · " + komputer.adres.substringBeforeLast(":"),
                            wybrany = wybrany.value?.adres == komputer.adres,
                            modifier = Modifier.fillMaxWidth(),
                            klik = { wybrany.value = komputer; Gosc.komunikat = "" }
                        )
                    }
                }
            }

            if (blad) {
                Text(
                    Gosc.komunikat,
                    color = Kawa.blad, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 14.dp).widthIn(max = 420.dp)
                )
            }
        }   // koniec treści
        IconButton(
            onClick = { Gosc.kodOtwarty = false },
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp).size(48.dp)
        ) { Ikony.ik("arrow-left")?.let { Icon(it, tr("Wstecz", "Back"), tint = Kawa.tekst) } }
        } // koniec Boxa z przyciskiem ←

        // szosta is computed before kod is updated, so only the step from fewer than six digits to
        // six triggers the join. For example, "12345" plus 6 gives "123456" from a length of 5 and
        // joins, while a result that was already six digits long does not fire again.
        KlawiaturaCyfr(
            cyfra = { cyfra ->
                val nowy = KodBober.dopisz(kod.value, cyfra, blad)
                if (blad) Gosc.komunikat = ""
                val szosta = nowy.length == 6 && kod.value.length < 6
                kod.value = nowy
                if (szosta) szosta(kontekst, komputery, wybrany, kod, nowy)
            },
            kasuj = { kod.value = kod.value.dropLast(1); Gosc.komunikat = "" }
        )
    }
}

/**
 * Szósta cyfra właśnie wpadła — dołączamy do wybranego komputera albo
 * zostawiamy komunikat, czemu się nie da.
 */
private fun szosta(
    kontekst: Context,
    komputery: SnapshotStateList<Komputer>,
    wybrany: MutableState<Komputer?>,
    kod: MutableState<String>,
    gotowy: String
) {
    // Order matters here: a selected computer always wins. With none selected, the message depends
    // on whether any computers are visible at all.
    val komputer = wybrany.value
    if (komputer != null) {
        Gosc.dolacz(kontekst, komputer, gotowy)
        // The code is cleared only after a join attempt. When no computer is selected, the six
        // digits stay in place alongside the message.
        kod.value = ""   // pole czyści się po każdej próbie
    } else if (komputery.isEmpty()) {
        Gosc.komunikat = tr(
            "Nie widzę komputera w tym Wi-Fi. Telefon musi być w tej samej sieci co komputer z grą.",
            "I can't see a computer on this Wi-Fi. The phone must be on the same network as the computer with the game."
        )
    } else {
        Gosc.komunikat = tr("Najpierw wybierz komputer z listy.", "First pick the computer from the list.")
    }
}
