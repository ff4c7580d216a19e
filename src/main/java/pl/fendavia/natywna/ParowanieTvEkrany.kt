/*
 * Builds three Compose screens for linking the phone to a TV or projector. The first is a
 * discovery screen that lists TVs found by Tv and offers QR or code entry. The second is a
 * Bluetooth projector screen that shows its device list only after support, permission and adapter
 * checks in RzutnikBt pass. The third is a code screen with its own keypad. None of the screens
 * keeps connection state of its own: they read Tv, RzutnikBt and ParowanieTv fields during
 * composition and hand every action back to those objects. Navigation goes through ParowanieTv:
 * zamknij leaves the flow, wybierz and kodSzesciuCyfr hand a choice on, and the code screen goes
 * back by setting ParowanieTv.ekran to "lista". Tv.laczy and Tv.samInfo are read on several
 * screens, so a connection in progress disables buttons in more than one place.
 */
package pl.fendavia.natywna

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Discovery screen. The caller supplies skanuj, which runs when the QR tile is tapped. The step
 * indicator, the prompt and the warnings are all worked out again on each composition from
 * Tv.samZnalezione, Tv.lgZnalezione, Tv.samUwaga and Tv.laczy.
 */
@Composable fun EkranParowaniaTv(skanuj: () -> Unit) {
    val context = LocalContext.current
    // System back leaves the pairing flow through ParowanieTv.zamknij, the same action as the
    // arrow button at the top left.
    BackHandler { ParowanieTv.zamknij() }
    // Keyed on Unit, so both searches start once when the screen enters composition and do not
    // restart on recomposition.
    DisposableEffect(Unit) {
        Tv.samSzukaj(context, true)
        Tv.lgSzukaj()
        ZatrzymajSzukanieTv()
    }
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Znak()
            Text(
                tr("Tryb TV", "TV mode"), color = MaterialTheme.colorScheme.onBackground,
                fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 20.dp),
            )
            Text(
                tr(
                    "Telefon będzie pilotem Twojego telewizora.",
                    "Your phone becomes the remote for your TV.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp).widthIn(max = 420.dp),
            )

            // Step index for KrokiTv. Tv.laczy is checked first, so a connection attempt shows
            // step 2 even while TVs are listed. One entry in either list gives 1, and nothing
            // found gives 0.
            val krok = when {
                Tv.laczy -> 2
                Tv.samZnalezione.isNotEmpty() ||
                    Tv.lgZnalezione.isNotEmpty() -> 1
                else -> 0
            }
            KrokiTv(krok, modifier = Modifier.padding(top = 18.dp))

            // This is the same test as step 1 above. It chooses between the searching prompt and
            // the connect prompt.
            val znalazlo = Tv.samZnalezione.isNotEmpty() ||
                Tv.lgZnalezione.isNotEmpty()
            Text(
                if (!znalazlo) tr("Szukam telewizora w tym Wi-Fi…", "Looking for a TV on this Wi-Fi…")
                else tr("Stuknij „Połącz” przy swoim telewizorze:", "Tap “Connect” next to your TV:"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 18.dp),
            )
            // Rows from the two lists differ only in their action: sam entries go to
            // ParowanieTv.wybierz, while lg entries call Tv.lgPolacz directly.
            Tv.samZnalezione.forEach { box ->
                ZnalezionyTv(box.nazwa, box.ip) { ParowanieTv.wybierz(box) }
            }
            Tv.lgZnalezione.forEach { tv ->
                ZnalezionyTv(tv.nazwa, tv.ip) { Tv.lgPolacz(tv) }
            }
            // At most one warning is shown. Tv.samUwaga comes first, and the duplicate-name check
            // below runs only when it is false.
            if (Tv.samUwaga) {
                Text(
                    tr(
                        "W tym Wi-Fi coś podaje się za telewizor (dużo urządzeń albo ta sama nazwa pod innym adresem). Najbezpieczniej: Kod QR z ekranu telewizora.",
                        "Something on this Wi-Fi is claiming to be a TV (many devices, or the same name at a different address). Safest: the QR code on the TV screen.",
                    ),
                    color = Kawa.ostrzezenie, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp).widthIn(max = 420.dp),
                )
            } else if (Tv.samZnalezione.map { it.nazwa }
                    .toSet().size < Tv.samZnalezione.size) {
                // Reached when samZnalezione holds fewer distinct names than entries. For example,
                // two boxes with the same name give a set of size 1 against a list of size 2, so
                // this warning appears.
                Text(
                    tr(
                        "Dwa telewizory mają tę samą nazwę. Wybierz ten, którego adres pokazuje ekran telewizora, albo zeskanuj kod QR.",
                        "Two TVs have the same name. Pick the one whose address the TV screen shows, or scan the QR code.",
                    ),
                    color = Kawa.ostrzezenie, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp).widthIn(max = 420.dp),
                )
            }
            // Tv.samInfo is shown in the error colour whenever it is non-empty. The code screen
            // clears it when a new digit is typed.
            if (Tv.samInfo.isNotEmpty()) {
                Text(
                    Tv.samInfo,
                    color = Kawa.blad, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 14.dp).widthIn(max = 420.dp),
                )
            }

            // The label switches to a connecting message while Tv.laczy is set. The two tiles
            // below stay visible either way.
            Text(
                if (Tv.laczy) tr("Łączę…", "Connecting…")
                else tr("Albo kod z ekranu telewizora:", "Or the code from the TV screen:"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 24.dp),
            )

            Row(
                Modifier.padding(top = 10.dp).widthIn(max = 420.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The QR tile only calls the caller's skanuj, while the code tile below hands over
                // to ParowanieTv.kodSzesciuCyfr.
                KafelWyboru(
                    ikonaNazwa = "qr-code",
                    ikonaZnak = null,
                    tytul = tr("Kod QR", "QR code"),
                    dopasuj = true,
                    modifier = Modifier.weight(1f),
                ) { skanuj() }
                KafelWyboru(
                    ikonaNazwa = null,
                    ikonaZnak = "123",
                    tytul = tr("Kod 6 cyfr", "6-digit code"),
                    dopasuj = false,
                    modifier = Modifier.weight(1f),
                ) { ParowanieTv.kodSzesciuCyfr() }
            }
            Text(
                tr(
                    "Kod pokazuje telewizor, gdy otworzysz na nim naszą appkę. Telewizor LG wystarczy wybrać z listy.",
                    "The TV shows the code when you open our app on it. LG TV: just pick it from the list.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 14.dp).widthIn(max = 420.dp),
            )
        }
        // Drawn after the scrolling column inside the Box, so it stays pinned at the top left
        // above the content.
        IconButton(
            onClick = { ParowanieTv.zamknij() },
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp).size(48.dp),
        ) {
            Ikony.ik("arrow-back")?.let { Icon(it, null, tint = Kawa.tekst) }
        }
        // Dymek is the last child of the Box, so it is drawn on top of everything else at the top
        // centre.
        Dymek(Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
    }
}

/** Trzy kroki parowania; [teraz] to indeks bieżącego kroku (0..2). */
@Composable
private fun KrokiTv(teraz: Int, modifier: Modifier) {
    // The labels are in order, and each one's position in this list is the index compared against
    // teraz.
    val kroki = listOf(
        tr("Szukam telewizora", "Finding your TV"),
        tr("Stuknij „Połącz” przy telewizorze", "Tap “Connect” next to your TV"),
        tr("Wpisz 6 cyfr z telewizora", "Enter the 6 digits from the TV"),
    )
    Column(
        modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .background(Kawa.karta, Wyglad.R_DUZY)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An index counts as done when it is below teraz, current when it equals teraz, and
        // pending when it is above. With teraz = 2, the first two circles show the check icon and
        // the third shows 3 in the accent colour. A teraz of 3 or more marks all three steps done,
        // and a negative one leaves all of them pending.
        kroki.forEachIndexed { n, opis ->
            val biezacy = n == teraz
            val zrobiony = n < teraz
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(28.dp).background(
                        when {
                            zrobiony -> Kawa.ok
                            biezacy -> Kawa.akcent
                            else -> Kawa.kartaMocna
                        }, CircleShape,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Done steps show the check icon instead of their number. When Ikony.ik gives
                    // null, the Kawa.ok circle is left empty.
                    if (zrobiony) {
                        val ikona = Ikony.ik("check")
                        if (ikona != null) Icon(ikona, null, Modifier.size(16.dp),
                            tint = Kawa.na(Kawa.ok))
                    } else {
                        // The number is one-based. Kawa.na receives the same colour the circle is
                        // filled with, so the digit's colour follows the circle's state.
                        Text(
                            "${n + 1}", color = Kawa.na(
                                if (biezacy) Kawa.akcent else Kawa.kartaMocna,
                            ), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Done and current labels use the normal text colour and pending ones use the
                // quiet colour. Only the current label is bold.
                Text(
                    opis,
                    color = if (biezacy || zrobiony) Kawa.tekst else Kawa.tekstCichy,
                    fontSize = 16.sp,
                    fontWeight = if (biezacy) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
    }
}

/**
 * Card row shared by the TV lists and the projector list. nazwa is the bold first line, opis the
 * second line, ikona selects the leading icon, and polacz runs when the button is tapped. The
 * defaults give a TV icon and a Connect label, and the projector screen overrides only the icon.
 */
@Composable
private fun ZnalezionyTv(
    nazwa: String, opis: String,
    ikona: String = "tv",
    przycisk: String = tr("Połącz", "Connect"),
    polacz: () -> Unit,
) {
    Row(
        Modifier
            .padding(top = 10.dp).widthIn(max = 420.dp).fillMaxWidth()
            .background(Kawa.karta, Wyglad.R_DUZY)
            .padding(start = 16.dp, end = 10.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon is optional. When Ikony.ik gives null, the row starts directly with the
        // text column.
        Ikony.ik(ikona)?.let {
            Icon(it, null, Modifier.padding(end = 12.dp).size(26.dp), tint = Kawa.tekstCichy)
        }
        // weight(1f) lets the texts take the remaining width, so the button keeps its natural size
        // at the end of the row.
        Column(Modifier.weight(1f)) {
            Text(nazwa, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(opis, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // The button reads Tv.laczy whichever screen uses the row, so a TV connection in progress
        // also disables the projector rows.
        Button(onClick = polacz, modifier = Modifier.heightIn(min = 48.dp),
            enabled = !Tv.laczy,
            shape = Wyglad.R_PELNY) { Text(przycisk, fontSize = 16.sp,
                fontWeight = FontWeight.Bold) }
    }
}

// -- Rzutnik Bluetooth ---------------------------------------------------------

@Composable fun EkranRzutnikaBt() {
    // Projector screen. Permission and adapter state are held as local state: they are seeded from
    // RzutnikBt on first composition and refreshed only when one of the launchers returns. The
    // device list and connection status are read straight from RzutnikBt fields.
    val context = LocalContext.current
    // Back leaves the pairing flow through ParowanieTv.zamknij, just as the arrow button does.
    BackHandler { ParowanieTv.zamknij() }
    var zgoda by remember { mutableStateOf(RzutnikBt.maUprawnienia()) }
    var wlaczony by remember { mutableStateOf(RzutnikBt.wlaczony()) }
    // Local error text. When non-empty, it replaces RzutnikBt.info in the message at the bottom
    // and is drawn in the error colour.
    var blad by remember { mutableStateOf("") }
    // The callback ignores the per-permission result map and asks RzutnikBt again, so zgoda
    // reflects the real grant state. A refusal sets blad.
    val proszZgody = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        zgoda = RzutnikBt.maUprawnienia()
        wlaczony = RzutnikBt.wlaczony()
        if (!zgoda) blad = tr(
            "Bez zgody „Urządzenia w pobliżu” telefon nie połączy się z rzutnikiem",
            "Without the “Nearby devices” permission the phone can't connect to the projector",
        )
    }
    // The result code of the enable request is ignored and wlaczony is read again. Bluetooth
    // turned on by any means is therefore picked up when the activity returns.
    val wlacz = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { wlaczony = RzutnikBt.wlaczony() }
    // Keyed on zgoda and wlaczony. The search starts on first composition if both already hold,
    // and again whenever a launcher turns the last of them true.
    DisposableEffect(zgoda, wlaczony) {
        if (zgoda && wlaczony) RzutnikBt.szukaj()
        ZatrzymajSzukanieBt()
    }
    DisposableEffect(Unit) { RozlaczRzutnikBt() }
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Znak()
            Text(
                tr("Rzutnik przez Bluetooth", "Projector via Bluetooth"),
                color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 20.dp),
            )
            Text(
                tr(
                    "Telefon udaje klawiaturę, pilota i myszkę. Rzutnik musi być włączony (włączasz go przyciskiem albo jego pilotem).",
                    "The phone acts as a keyboard, remote and mouse. The projector has to be on (turn it on with its button or remote).",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 10.dp).widthIn(max = 420.dp),
            )

            // Po kolei: obsługa, zgoda, włączony Bluetooth, dopiero potem lista rzutników.
            when {
                // The order of this when is the order of the checks. Without support nothing else
                // is offered, and the device list appears only once zgoda and wlaczony are both
                // true.
                !RzutnikBt.obsluguje() -> Text(
                    tr(
                        "Ten telefon tego nie umie: potrzebny Android 9 albo nowszy z Bluetooth.",
                        "This phone can't do it: Android 9 or newer with Bluetooth is needed.",
                    ),
                    color = Kawa.blad, fontSize = 16.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 18.dp).widthIn(max = 420.dp),
                )
                // Clears any old error before asking, so only the outcome of this request can be
                // shown.
                !zgoda -> Button(
                    onClick = {
                        blad = ""
                        proszZgody.launch(RzutnikBt.potrzebneZgody())
                    },
                    modifier = Modifier.padding(top = 18.dp).heightIn(min = 52.dp),
                    shape = Wyglad.R_PELNY,
                ) { Text(tr("Zezwól", "Allow")) }
                !wlaczony -> Button(
                    onClick = {
                        try {
                            // Any exception from launching the enable request becomes a hint to
                            // use the phone settings, instead of propagating out of the click
                            // handler.
                            wlacz.launch(Intent(
                                android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        } catch (_: Exception) {
                            blad = tr("Włącz Bluetooth w ustawieniach telefonu",
                                "Turn on Bluetooth in the phone settings")
                        }
                    },
                    modifier = Modifier.padding(top = 18.dp).heightIn(min = 52.dp),
                    shape = Wyglad.R_PELNY,
                ) { Text(tr("Włącz Bluetooth", "Turn on Bluetooth")) }
                else -> {
                    Text(
                        tr(
                            "Na rzutniku otwórz Ustawienia → Bluetooth i zostaw ten ekran otwarty. Wtedy rzutnik pojawi się na górze listy.",
                            "On the projector open Settings → Bluetooth and leave that screen open. The projector then shows up at the top of the list.",
                        ),
                        color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 14.dp).widthIn(max = 420.dp)
                            .background(Kawa.karta, Wyglad.R_DUZY).padding(12.dp),
                    )
                    // Connecting is checked first: while RzutnikBt.stan is "laczy", the label says
                    // so even if a search is still running.
                    Text(
                        when {
                            RzutnikBt.stan == "laczy" -> tr("Łączę…", "Connecting…")
                            RzutnikBt.szuka -> tr("Szukam w pobliżu…", "Searching nearby…")
                            else -> tr("Wybierz rzutnik:", "Choose the projector:")
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 18.dp),
                    )
                    // Each entry destructures into a MAC and a name. The row's second line joins a
                    // paired-or-nearby status, decided by membership in RzutnikBt.sparowane, with
                    // RzutnikBt.koncowka of the MAC.
                    RzutnikBt.znalezione.forEach { (mac, nazwa) ->
                        val status = if (mac in RzutnikBt.sparowane)
                            tr("sparowany z telefonem", "paired with the phone")
                        else tr("w pobliżu", "nearby")
                        ZnalezionyTv(
                            nazwa, "$status · ${RzutnikBt.koncowka(mac)}",
                            ikona = "projector",
                        ) {
                            // The old error is cleared before the attempt. The callback switches
                            // Tv to its Bluetooth mode when err is null, and otherwise shows the
                            // returned message.
                            blad = ""
                            RzutnikBt.wybierz(mac, nazwa) { err ->
                                if (err == null)
                                    Tv.btTryb()
                                else blad = err
                            }
                        }
                    }
                    // The manual Search button appears only when neither a search nor a connection
                    // is in progress.
                    if (!RzutnikBt.szuka && RzutnikBt.stan != "laczy") {
                        FilledTonalButton(
                            onClick = { RzutnikBt.szukaj() },
                            modifier = Modifier.padding(top = 14.dp).heightIn(min = 48.dp),
                            shape = Wyglad.R_PELNY,
                        ) { Text(tr("Szukaj", "Search")) }
                    }
                    Text(
                        tr(
                            "Gdy rzutnik zapyta o parowanie, potwierdź jego pilotem.",
                            "If the projector asks about pairing, confirm with its remote.",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 14.dp).widthIn(max = 420.dp),
                    )
                }
            }
            (blad.ifEmpty { RzutnikBt.info }).takeIf { it.isNotEmpty() }?.let {
                // The text is blad when set, otherwise RzutnikBt.info. Only blad is coloured as an
                // error, and when both are empty nothing is drawn.
                Text(
                    it, color = if (blad.isNotEmpty()) Kawa.blad else Kawa.tekst,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 14.dp).widthIn(max = 420.dp),
                )
            }
        }
        // Same back action as the system back handler above.
        IconButton(
            onClick = { ParowanieTv.zamknij() },
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp).size(48.dp),
        ) { Ikony.ik("arrow-back")?.let { Icon(it, null, tint = Kawa.tekst) } }
        Dymek(Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
    }
}

/**
 * Code entry screen. When ParowanieTv.wybrany is set it pairs with that TV; otherwise the user
 * also types the TV address. Both fields are filled from the on-screen KlawiaturaCyfr, and aktywne
 * decides which field receives each key.
 */
@Composable fun EkranKodTv() {
    // Read on every composition, but the remembered ip and aktywne below take their start values
    // from it only on first composition.
    val box = ParowanieTv.wybrany
    var kod by remember { mutableStateOf("") }
    // Bez wybranego telewizora adres wpisuje się ręcznie.
    var ip by remember { mutableStateOf(box?.ip ?: "192.168.") }
    // Names the field that receives keypad input. With a selected TV the address field is not
    // drawn, so this stays "kod".
    var aktywne by remember { mutableStateOf(if (box == null) "adres" else "kod") }
    // Back returns to the list screen rather than leaving the flow, unlike the other two screens.
    BackHandler { ParowanieTv.ekran = "lista" }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                box?.nazwa ?: tr("Tryb TV", "TV mode"),
                color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            // The step indicator is fixed at the code-entry step here, whatever Tv.laczy holds.
            KrokiTv(2, modifier = Modifier.padding(top = 12.dp))
            if (box != null) {
                // Ostatni człon adresu jest powiększony i pogrubiony.
                Text(
                    buildAnnotatedString {
                        // For an address a.b.c.d, this appends "a.b.c." in the normal style, and
                        // the block below appends d in the larger black weight.
                        append(tr("Adres: ", "Address: ") +
                            box.ip.substringBeforeLast(".") + ".")
                        withStyle(
                            SpanStyle(
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Black,
                            )
                        ) {
                            append(box.ip.substringAfterLast("."))
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 12.dp),
                )
                Text(
                    tr(
                        "Wpisz 6 cyfr z ekranu telewizora. Telewizor ma pokazywać pod kodem ten sam adres; jeśli pokazuje inny, nie wpisuj kodu.",
                        "Enter the 6 digits from the TV screen. The TV should show the same address under the code; if it shows a different one, don't enter the code.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp).widthIn(max = 420.dp),
                )
            } else {
                Text(
                    tr(
                        "Nie widzę telewizora w tym Wi-Fi. Otwórz naszą appkę na telewizorze i przepisz adres oraz 6 cyfr spod kodu.",
                        "I can't see the TV on this Wi-Fi. Open our app on the TV and copy the address and the 6 digits under the code.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp).widthIn(max = 420.dp),
                )
                // Tapping a field only moves keypad focus to it. PoleCyfr is told whether it is
                // currently the active one.
                PoleCyfr(
                    ip, tr("Adres telewizora", "TV address"), aktywne == "adres",
                    Modifier.padding(top = 16.dp).width(260.dp),
                    klik = { aktywne = "adres" },
                )
            }
            // blad follows Tv.samInfo, so the code field shows its error state exactly while that
            // message is set.
            PoleKodu(
                kod, blad = Tv.samInfo.isNotEmpty(),
                modifier = Modifier.padding(top = 20.dp),
                aktywne = aktywne == "kod",
                opis = tr("Kod 6 cyfr z ekranu telewizora", "6-digit code from the TV screen"),
                klik = { aktywne = "kod" },
            )
            // Only one status line is shown: connecting first, then the Tv.samInfo error, then
            // ParowanieTv.kodInfo.
            if (Tv.laczy) {
                Text(tr("Łączę…", "Connecting…"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp,
                    modifier = Modifier.padding(top = 12.dp))
            } else if (Tv.samInfo.isNotEmpty()) {
                Text(
                    Tv.samInfo,
                    color = Kawa.blad, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 14.dp).widthIn(max = 420.dp),
                )
            } else if (ParowanieTv.kodInfo.isNotEmpty()) {
                Text(ParowanieTv.kodInfo, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp).widthIn(max = 420.dp))
            }
            // Goes to the same destination as system back, the list screen.
            FilledTonalButton(onClick = { ParowanieTv.ekran = "lista" },
                modifier = Modifier.padding(top = 22.dp).heightIn(min = 52.dp),
                shape = Wyglad.R_PELNY) { Text(tr("Wróć", "Back")) }
        }
        // Keypad handler. Each key goes to ip or kod depending on aktywne.
        KlawiaturaCyfr(
            cyfra = { c ->
                if (aktywne == "adres") {
                    // Address input keeps only digits and dots and is capped at 15 characters, the
                    // length of the longest dotted IPv4 address. The dot key is offered only in
                    // this mode.
                    ip = (ip + c).filter { it.isDigit() || it == '.' }.take(15)
                } else if (c in '0'..'9') {
                    // In code mode, anything but a digit is ignored. A stale error is cleared on
                    // the first new digit, so the message disappears as the user retries.
                    if (Tv.samInfo.isNotEmpty()) Tv.samInfo = ""
                    // take(6) caps the code. Once kod already holds six digits, further presses
                    // leave it unchanged.
                    val nowy = (kod + c).take(6)
                    // True only on the press that takes kod from five to six digits. For example,
                    // "12345" plus 6 gives "123456" while kod.length is 5, so it submits once. A
                    // seventh press gives nowy equal to kod, whose length is already 6, so nothing
                    // is resubmitted.
                    val szesc = nowy.length == 6 && kod.length < 6
                    kod = nowy
                    // While Tv.laczy is set, six digits stay in the field without being submitted.
                    // Later presses cannot submit them until a digit is removed with backspace.
                    if (szesc && !Tv.laczy) {
                        // Uses the selected TV's address when there is one, otherwise the typed
                        // ip. Clearing kod right after means the next attempt starts from an empty
                        // field.
                        Tv.samParujZEkranu(box?.ip ?: ip, nowy)
                        kod = ""
                    }
                }
            },
            kasuj = {
                if (aktywne == "adres") ip = ip.dropLast(1) else kod = kod.dropLast(1)
            },
            kropka = aktywne == "adres",
            wlaczona = !Tv.laczy,
        )
    }
}

/** Znak bobra nad ekranami parowania, w barwie akcentu (złoty w złotym motywie). */
@Composable
private fun Znak() {
    val zasob = if (Opcje.motyw == "zloty") R.drawable.pad_bobr_zloty_samob else R.drawable.pad_bobr_samob
    Image(
        painterResource(zasob), null, Modifier.size(88.dp),
        colorFilter = ColorFilter.tint(Kawa.akcent),
    )
}

/**
 * Kafel wyboru sposobu parowania: ikona z [ikonaNazwa] albo krótki znak [ikonaZnak] nad tytułem.
 * [dopasuj] każe ikonie wypełnić pole znaku, zamiast zostać w zwykłym rozmiarze.
 */
@Composable
private fun KafelWyboru(
    ikonaNazwa: String?,
    ikonaZnak: String?,
    tytul: String,
    dopasuj: Boolean,
    modifier: Modifier,
    klik: () -> Unit,
) {
    Column(
        modifier
            .heightIn(min = 112.dp)
            .clip(Wyglad.R_DUZY)
            .background(Kawa.karta, Wyglad.R_DUZY)
            .clickable(enabled = !Tv.laczy) { Sterowanie.wibruj(10); klik() }
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            val ikona = ikonaNazwa?.let { Ikony.ik(it) }
            if (ikona != null) Icon(ikona, null, if (dopasuj) Modifier.fillMaxSize() else Modifier.size(30.dp), tint = Kawa.akcent)
            else if (ikonaZnak != null) Text(ikonaZnak, color = Kawa.akcent, fontSize = 24.sp, fontWeight = FontWeight.Black)
        }
        Text(
            tytul, color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp),
        )
    }
}
