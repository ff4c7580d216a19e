/*
 * The screens a phone without a computer goes through, chosen in Glowna by Pilot.ekran: EkranStart
 * lists the computers Szukanie found (with Pilot.testowy at the head) and leads to pairing by the
 * code the computer shows, by its QR, by address and PIN, from away from home, or to a problem
 * report. Each screen only calls Pilot; Pilot does the work on its own threads and fills komunikat,
 * kodInfo and spozaInfo, which the screens show. zeSkanu hands a scanned code to the right pairing.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val logowanie = ComposableSingletonsLogowanie

// Kod ze skanera: poza domem liczy się 6 cyfr spod kodu, w domu cały kod idzie do parowania.
fun zeSkanu(tekst: String) {
    if (Pilot.ekran == "spoza") {
        val kod = Regex("#kod=([0-9]{6})$").find(tekst.trim())?.groupValues?.get(1)
        if (kod != null) Pilot.wyslijKodSpoza(kod)
        else Pilot.komunikat = tr("To nie jest kod komputera. Wpisz 6 cyfr.", "That is not a computer code. Enter the 6 digits.")
    } else Pilot.kodQr(tekst)
}

/** Wskaźnik „szukam” pod listą, dopóki nie widać żadnego komputera. */
@Composable
fun SzukanieKomputera(modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Kawa.akcent, strokeWidth = 2.dp)
        Text(tr("Szukam komputera w tym Wi-Fi…", "Looking for a computer on this Wi-Fi…"),
            color = Kawa.tekstCichy, fontSize = 15.sp, modifier = Modifier.padding(start = 10.dp))
    }
}

// Wspólna rama ekranów logowania: strzałka wstecz w rogu, tytuł i przewijana treść.
@Composable
private fun EkranLogowania(tytul: String, wstecz: () -> Unit, dol: @Composable () -> Unit = {},
                           tresc: @Composable ColumnScope.() -> Unit) {
    BackHandler { wstecz() }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(tytul, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Kawa.tekst,
                    textAlign = TextAlign.Center, modifier = Modifier.padding(top = 40.dp))
                Column(Modifier.padding(top = 16.dp).widthIn(max = 480.dp).fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally, content = tresc)
            }
            IconButton(onClick = wstecz, modifier = Modifier.align(Alignment.TopStart).padding(8.dp).size(48.dp),
                content = logowanie.ikonaWroc)
            Dymek(Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
        }
        dol()
    }
}

// Komunikat Pilota (błąd) albo informacja o kodzie.
@Composable
private fun Komunikaty() {
    if (Pilot.komunikat.isNotEmpty()) {
        Text(Pilot.komunikat, color = Kawa.blad, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 14.dp))
    } else if (Pilot.kodInfo.isNotEmpty()) {
        Text(Pilot.kodInfo, color = Kawa.tekstCichy, fontSize = 15.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp))
    }
}

/** Start bez komputera: lista komputerów w Wi-Fi i wszystkie drogi połączenia. */
@Composable
fun EkranStart(skanuj: () -> Unit) {
    EkranLogowania(tr("Połącz z komputerem", "Connect to your computer"), { Pilot.naEkran("wybor") }) {
        val komputery = Pilot.komputery
        if (komputery.isEmpty()) SzukanieKomputera(Modifier.padding(top = 8.dp))
        for (k in komputery) {
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(k.nazwa, color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(k.adres.substringBeforeLast(":"), color = Kawa.tekstCichy, fontSize = 14.sp)
                }
                Button(onClick = { Pilot.polacz(k) }, enabled = !Pilot.trwa, shape = Wyglad.R_PELNY,
                    content = logowanie.napisPolacz)
            }
        }
        Komunikaty()
        // Bez działającego skanera zostaje wpisanie 6 cyfr.
        if (!Pilot.skanerNieDziala) {
            FilledTonalButton(onClick = skanuj, modifier = Modifier.padding(top = 18.dp).fillMaxWidth().heightIn(min = 52.dp),
                shape = Wyglad.R_PELNY, content = logowanie.napisZeskanujKod)
        }
        FilledTonalButton(onClick = { Pilot.wpiszKod() }, modifier = Modifier.padding(top = 10.dp).fillMaxWidth().heightIn(min = 52.dp),
            shape = Wyglad.R_PELNY) { Text(tr("Wpisz kod z komputera", "Enter the code from the computer"), fontSize = 16.sp) }
        FilledTonalButton(onClick = { Pilot.naEkran("inny") }, modifier = Modifier.padding(top = 10.dp).fillMaxWidth().heightIn(min = 52.dp),
            shape = Wyglad.R_PELNY, content = logowanie.napisWpiszAdres)
        FilledTonalButton(onClick = { Pilot.naEkran("spoza") }, modifier = Modifier.padding(top = 10.dp).fillMaxWidth().heightIn(min = 52.dp),
            shape = Wyglad.R_PELNY, content = logowanie.napisPozaDomem)
        TextButton(onClick = { Pilot.naEkran("zglos") }, modifier = Modifier.padding(top = 14.dp),
            content = logowanie.napisZglosBlad)
    }
}

// Pole kodu z klawiaturą cyfr; szósta cyfra wysyła kod (raz, przy przejściu z 5 na 6 cyfr).
@Composable
private fun KodZKlawiatura(wyslij: (String) -> Unit, tresc: @Composable ColumnScope.(String) -> Unit,
                           tytul: String, wstecz: () -> Unit) {
    var kod by remember { mutableStateOf("") }
    val blad = Pilot.komunikat.isNotEmpty()
    EkranLogowania(tytul, wstecz, dol = {
        KlawiaturaCyfr(cyfra = { c ->
            val nowy = KodBober.dopisz(kod, c, blad)
            if (blad) Pilot.komunikat = ""
            val szosta = nowy.length == 6 && kod.length < 6
            kod = nowy
            if (szosta && !Pilot.trwa) { wyslij(nowy); kod = "" }
        }, kasuj = { kod = kod.dropLast(1) }, wlaczona = !Pilot.trwa)
    }) { tresc(kod) }
}

/** Kod z ekranu komputera (6 cyfr); bez komputera na liście — także jego adres. */
@Composable
fun EkranKod() {
    var adres by remember { mutableStateOf(Pilot.adresWpisany) }
    val cel = Pilot.wybrany
    KodZKlawiatura({ kod ->
        if (cel == null && adres.isNotBlank()) Pilot.wybrany = Komputer(adres.trim(), Pilot.zwyklyAdres(adres.trim()))
        if (Pilot.wybrany == null) Pilot.komunikat = tr("Najpierw wpisz adres komputera.", "First enter the computer's address.")
        else Pilot.wyslijKod(kod)
    }, { kod ->
        if (cel != null) Text(tr("Komputer: ", "Computer: ") + cel.nazwa, color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        else OutlinedTextField(adres, { adres = it.take(60) }, Modifier.fillMaxWidth(), singleLine = true,
            label = logowanie.etykietaAdresu, placeholder = logowanie.podpowiedzAdresu,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        PoleKodu(kod, Pilot.komunikat.isNotEmpty(), Modifier.padding(top = 18.dp))
        if (Pilot.trwa) Text(tr("Łączę…", "Connecting…"), color = Kawa.tekstCichy, fontSize = 16.sp, modifier = Modifier.padding(top = 12.dp))
        Komunikaty()
    }, tr("Wpisz kod z komputera", "Enter the code from the computer"), { Pilot.naEkran("start") })
}

/** Logowanie adresem komputera i PIN-em. */
@Composable
fun EkranPin() {
    var adres by remember { mutableStateOf(Pilot.adresWpisany.ifEmpty { Pilot.adresZapisany }) }
    var pin by remember { mutableStateOf("") }
    EkranLogowania(tr("Adres i PIN", "Address and PIN"), { Pilot.naEkran("start") }) {
        OutlinedTextField(adres, { adres = it.take(60); Pilot.komunikat = "" }, Modifier.fillMaxWidth(), singleLine = true,
            label = logowanie.etykietaAdresu, placeholder = logowanie.podpowiedzAdresu,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(pin, { pin = it.take(64); Pilot.komunikat = "" }, Modifier.fillMaxWidth().padding(top = 10.dp),
            singleLine = true, label = logowanie.etykietaPin, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Komunikaty()
        Button(onClick = { Pilot.zaloguj(Pilot.zwyklyAdres(adres.trim()), pin) }, enabled = !Pilot.trwa,
            modifier = Modifier.padding(top = 18.dp).fillMaxWidth().heightIn(min = 56.dp), shape = Wyglad.R_PELNY,
            content = logowanie.napisLaczenia)
        TextButton(onClick = { Pilot.naEkran("start") }, modifier = Modifier.padding(top = 8.dp), content = logowanie.napisWroc)
    }
}

/** Połączenie spoza domu: 6 cyfr z komputera, potem zgodność znaku na obu ekranach. */
@Composable
fun EkranSpozaDomu(skanuj: () -> Unit) {
    KodZKlawiatura({ Pilot.wyslijKodSpoza(it) }, { kod ->
        Text(tr("Na komputerze: ikona bobra → „Połącz telefon” → „Poza domem”. Wpisz 6 cyfr albo zeskanuj kod.",
            "On the computer: the beaver icon → „Połącz telefon” → „Poza domem”. Enter the 6 digits or scan the code."),
            color = Kawa.tekstCichy, fontSize = 15.sp, textAlign = TextAlign.Center)
        PoleKodu(kod, Pilot.komunikat.isNotEmpty(), Modifier.padding(top = 18.dp))
        if (Pilot.spozaInfo.isNotEmpty()) {
            Text(Pilot.spozaInfo, color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, modifier = Modifier.padding(top = 14.dp))
        }
        Komunikaty()
        if (!Pilot.skanerNieDziala && !Pilot.trwa) {
            FilledTonalButton(onClick = skanuj, modifier = Modifier.padding(top = 14.dp).heightIn(min = 52.dp),
                shape = Wyglad.R_PELNY, content = logowanie.napisZeskanujKod)
        }
    }, tr("Poza domem", "Away from home"), { if (!Pilot.trwa) Pilot.naEkran("start") })
}

/** Zgłoszenie problemu, zanim telefon zna jakikolwiek komputer (wysyłka wprost z telefonu). */
@Composable
fun EkranZglosBezKomputera() {
    EkranLogowania(tr("Zgłoś problem", "Report a problem"), { Pilot.naEkran("start") }, dol = { KlawiaturaUstawien() }) {
        Text(tr("Opisz, co się dzieje: co widzisz na telefonie i na komputerze.",
            "Describe what happens: what you see on the phone and on the computer."),
            color = Kawa.tekstCichy, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 10.dp))
        Column(Modifier.fillMaxWidth()) { UstZglos() }
    }
}
