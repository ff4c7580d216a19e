/*
 * Compose screen for dictation that reads its state from the shared Dyktowanie object and turns
 * touches on the central button into calls to trzymaj, pusc and stuknij. Every value it
 * shows (tekst, podglad, nagrywa, czeka, polaczony, gotowy, sekundy, poziom, czasMs) is read from
 * Dyktowanie each time the screen recomposes. The screen itself keeps only the microphone
 * permission flag, which it rechecks on every resume and after each permission request. Settings
 * toggles write to Opcje and persist each change through zapisz under the same key name.
 * Dyktowanie.wlacz is called when the screen enters composition and Dyktowanie.wylacz when it
 * leaves.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ekran dyktowania. Trzymasz środkowy przycisk → mówisz → puszczasz → tekst zostaje wklejony.
 * W trybie ciągłym stuknięcie startuje, a kolejne zatrzymuje nagrywanie.
 *
 * Logika nagrywania żyje w obiekcie [Dyktowanie]; tu jest tylko UI.
 */
@Composable
fun EkranDyktowania() {
    // This context serves the permission checks in maZgode and gestDyktowania.
    val context = LocalContext.current

    // Zgoda na mikrofon — odświeżana po każdym powrocie na ekran. Pytamy o nią przy pierwszym
    // stuknięciu w przycisk, nie przy samym wejściu na ekran.
    val zgoda = remember { mutableStateOf(maZgode(context)) }
    // Keying the effect on the lifecycle owner means that if the owner changes, the observer is
    // removed from the old lifecycle and added to the new one.
    val okslug = androidx.compose.ui.platform.LocalLifecycleOwner.current
    DisposableEffect(okslug) {
        // Rechecking on ON_RESUME picks up a permission granted or revoked in system settings
        // while the app was in the background.
        val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
            if (e == androidx.lifecycle.Lifecycle.Event.ON_RESUME) zgoda.value = maZgode(context)
        }
        okslug.lifecycle.addObserver(obs)
        onDispose { okslug.lifecycle.removeObserver(obs) }
    }
    // The result is ok || maZgode(context), so a false result still counts as granted if the
    // permission is already held.
    val prosLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { ok ->
        zgoda.value = ok || maZgode(context)
        // The message appears only when both the result and the recheck are false; pokaz gets true
        // as its second argument.
        if (!zgoda.value) Sterowanie.pokaz(tr("Brak zgody na mikrofon", "No microphone permission"), true)
    }

    // Wejście na ekran włącza dyktowanie, wyjście z ekranu je zamyka.
    androidx.compose.runtime.DisposableEffect(Unit) {
        // The Unit key makes this pair run once per entry into composition, not on every
        // recomposition.
        Dyktowanie.wlacz()
        onDispose { Dyktowanie.wylacz() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Podgląd wypowiedzi: gotowy tekst, a za nim przygaszony podgląd tego, co jeszcze jest
        // rozpoznawane. Sam przewija się na dół, gdy przybywa tekstu.
        val przewijacz = androidx.compose.foundation.rememberScrollState()
        // The effect is keyed on maxValue, so each time the content height changes it restarts and
        // scrolls to the new bottom. This keeps the newest words in view.
        androidx.compose.runtime.LaunchedEffect(przewijacz.maxValue) { przewijacz.scrollTo(przewijacz.maxValue) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .height(132.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Kawa.karta)
                .border(1.dp, Kawa.liniaMocna, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The placeholder shows only when both the final text and the live preview are empty.
            if (Dyktowanie.tekst.isEmpty() && Dyktowanie.podglad.isEmpty()) {
                Text(tr("Tu zobaczysz tekst, kiedy zaczniesz mówić", "Your text shows up here as you speak"), color = Kawa.tekstCichy, fontSize = 16.sp)
            } else {
                // For example, tekst "Ala ma" and podglad "kota" render as "Ala ma kota" with
                // "kota" dimmed. If tekst is empty, the preview is shown without a leading space.
                val opis = androidx.compose.ui.text.buildAnnotatedString {
                    append(Dyktowanie.tekst)
                    if (Dyktowanie.podglad.isNotEmpty()) {
                        if (Dyktowanie.tekst.isNotEmpty()) append(" ")
                        pushStyle(androidx.compose.ui.text.SpanStyle(color = Kawa.tekstCichy))
                        append(Dyktowanie.podglad)
                        pop()
                    }
                }
                // The Text scrolls by itself inside the fixed 132 dp box, and that scroll position
                // is the one the effect above moves.
                Text(opis, modifier = Modifier.fillMaxWidth().verticalScroll(przewijacz), color = Kawa.tekst, fontSize = 17.sp, lineHeight = 23.sp)
            }
        }

        // Reszta karty przewija się pionowo, gdy ekran jest niski.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The first matching branch wins, so the permission prompt outranks everything and
            // recording outranks waiting. Connection and loading messages show only when neither
            // is happening. For example, recording in continuous mode at sekundy 3 shows the "3 s
            // … after each pause" line.
            val status = when {
                !zgoda.value -> tr("Stuknij, żeby włączyć mikrofon", "Tap to turn on the microphone")
                Dyktowanie.nagrywa && Dyktowanie.ciagly -> tr("Słucham… ${Dyktowanie.sekundy} s (wkleja po każdej pauzie)", "Listening… ${Dyktowanie.sekundy} s (pastes after each pause)")
                Dyktowanie.nagrywa -> tr("Mówię… ${Dyktowanie.sekundy} s (puść, gdy skończysz)", "Talking… ${Dyktowanie.sekundy} s (release when done)")
                Dyktowanie.czeka -> tr("Komputer rozpoznaje…", "The computer is recognizing…")
                // While disconnected, the exact connecting message is swapped for its paired form,
                // and any other opis is shown unchanged.
                !Dyktowanie.polaczony -> if (Dyktowanie.opis == "Łączę z komputerem…") tr("Łączę z komputerem…", "Connecting to the computer…") else Dyktowanie.opis
                // Connected but not ready shows opis, or the loading message when opis is empty.
                !Dyktowanie.gotowy -> Dyktowanie.opis.ifEmpty { tr("Komputer ładuje model mowy…", "The computer is loading the speech model…") }
                else -> if (Opcje.dyktCiagle) tr("Stuknij i mów", "Tap and talk") else tr("Trzymaj i mów", "Hold and talk")
            }
            Text(status, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)

            // --- środkowy przycisk: stuknij-start/stuknij-stop albo trzymaj-mów ---
            val nagrywa = Dyktowanie.nagrywa
            // This 240 dp box stacks the glow and the 190 dp button, both centered. The glow scale
            // is 0.82 + poziom × 0.18, so poziom 0.5 gives 0.91, about 218 dp. When not recording,
            // the glow sits at 0.82 with a fully transparent fill.
            Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                // Poświata podczas nagrywania rośnie razem z głośnością.
                Box(
                    modifier = Modifier
                        .size(240.dp)
                        .scale(if (nagrywa) 0.82f + Dyktowanie.poziom * 0.18f else 0.82f)
                        .clip(CircleShape)
                        .background(if (nagrywa) Kawa.akcent.copy(alpha = 0.25f) else Kawa.karta.copy(alpha = 0f)),
                )
                // pointerInput is keyed on the permission flag and Opcje.dyktCiagle, so changing
                // either cancels the running gesture loop and starts a fresh one.
                Box(
                    modifier = Modifier
                        .size(190.dp)
                        .clip(CircleShape)
                        .background(if (nagrywa) Kawa.akcent else Kawa.karta)
                        .border(2.dp, if (nagrywa) Kawa.akcent else Kawa.liniaMocna, CircleShape)
                        .pointerInput(zgoda.value, Opcje.dyktCiagle) {
                            // Each pass handles one press: the permission request, a tap or a hold
                            // (gestDyktowania).
                            awaitEachGesture { gestDyktowania(prosLauncher, zgoda, context) }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The "square" icon appears only while recording in continuous mode; hold
                        // mode keeps "mic" even while recording.
                        Ik(if (nagrywa && Dyktowanie.ciagly) "square" else "mic", kolor = if (nagrywa) Kawa.naAkcencie else Kawa.tekst, rozmiar = 64.dp)
                        // The order matters: the recording states come first, and only when idle
                        // does the chosen mode decide between the "Tap" and "Hold" labels.
                        val sub = when {
                            nagrywa && Dyktowanie.ciagly -> tr("Stuknij: stop", "Tap: stop")
                            nagrywa -> tr("Puść, żeby wkleić", "Release to paste")
                            Opcje.dyktCiagle -> tr("Stuknij", "Tap")
                            else -> tr("Trzymaj", "Hold")
                        }
                        Text(sub, modifier = Modifier.padding(top = 6.dp), color = if (nagrywa) Kawa.naAkcencie else Kawa.tekstCichy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // --- wybór języka PL / EN (wyłączony podczas nagrywania) ---
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Kawa.karta).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // false maps to "Polski" and true to "English", matching Opcje.dyktEn, where true
                // selects English.
                for ((en, nazwa) in listOf(false to "Polski", true to "English")) {
                    val wybr = Opcje.dyktEn == en
                    // The click is disabled while recording, so the language cannot change
                    // mid-recording. A click sets Opcje.dyktEn, persists it under "dyktEn" and
                    // calls wibruj(10).
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (wybr) Kawa.akcent else Kawa.karta)
                            .clickable(enabled = !nagrywa) { Opcje.dyktEn = en; Opcje.zapisz("dyktEn", en); Sterowanie.wibruj(10) }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(nazwa, color = if (wybr) Kawa.naAkcencie else Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // --- tryb: stuknij-start/stop vs trzymaj-mów ---
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Kawa.karta).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(tr("Stuknij start / stop", "Tap start / stop"), color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // This switch is disabled while recording. Flipping it also restarts the button's
                // pointerInput, because dyktCiagle is one of its keys.
                Switch(
                    checked = Opcje.dyktCiagle,
                    onCheckedChange = { Opcje.dyktCiagle = it; Opcje.zapisz("dyktCiagle", it); Sterowanie.wibruj(10) },
                    enabled = !nagrywa,
                    colors = SwitchDefaults.colors(checkedThumbColor = Kawa.naAkcencie, checkedTrackColor = Kawa.akcent, uncheckedThumbColor = Kawa.tekstCichy, uncheckedTrackColor = Kawa.linia, uncheckedBorderColor = Kawa.liniaMocna),
                )
            }

            // --- Enter po wklejeniu ---
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Kawa.karta).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(tr("Enter po wklejeniu", "Enter after pasting"), color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // Unlike the mode switch, this one has no enabled flag, so it can be toggled while
                // recording. It persists under "dyktEnter".
                Switch(
                    checked = Opcje.dyktEnter,
                    onCheckedChange = { Opcje.dyktEnter = it; Opcje.zapisz("dyktEnter", it); Sterowanie.wibruj(10) },
                    colors = SwitchDefaults.colors(checkedThumbColor = Kawa.naAkcencie, checkedTrackColor = Kawa.akcent, uncheckedThumbColor = Kawa.tekstCichy, uncheckedTrackColor = Kawa.linia, uncheckedBorderColor = Kawa.liniaMocna),
                )
            }

            // --- ostatnie wklejenie: czy było i ile trwało ---
            if (Dyktowanie.czasMs > 0 && Dyktowanie.tekst.isNotEmpty()) {
                // This line shows only when czasMs is above zero and tekst is not empty.
                // Formatting uses the Polish locale, so 1234 ms becomes 1.234 and prints as "1,2
                // s" with a comma.
                Text(
                    "${tr("Ostatnie wklejenie", "Last paste")} · ${"%.1f".format(java.util.Locale.forLanguageTag("pl"), Dyktowanie.czasMs / 1000f)} s",
                    color = Kawa.tekstCichy,
                    fontSize = 12.sp,
                )
            }
        }

        // Leaving the screen also folds the strip of the rest.
        DisposableEffect(Unit) { EkranDyktowaniaTasmaDispose() }

        // Gdy widoczna jest taśma reszty, przełącznik pisania zostaje w układzie,
        // ale jest niewidoczny (alpha 0), a taśma zajmuje jego miejsce.
        Box(modifier = Modifier.padding(top = 8.dp)
            .then(if (Reszta.tasma) Modifier.fillMaxWidth() else Modifier),
            contentAlignment = Alignment.Center) {
            // Setting alpha to 0 keeps PrzelacznikPisania composed and measured, so the Box keeps
            // its size when the strip appears.
            Box(modifier = Modifier.graphicsLayer { alpha = if (Reszta.tasma) 0f else 1f }) {
                PrzelacznikPisania()
            }
            // TasmaReszty is declared after the switch, so the Box draws it on top in the same
            // space.
            if (Reszta.tasma) TasmaReszty(Modifier.fillMaxWidth())
        }
    }
}

/**
 * This is the single permission check used at first composition, on each resume and in the request
 * callback. It is true only when RECORD_AUDIO is currently granted.
 */
private fun maZgode(context: Context): Boolean =
    context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Pastylka trybów pilota (pod padem i pod dyktowaniem): lewy bok, mysz, prawy bok; bieżący albo ten
 * pod palcem świeci. Dotyk idzie przez obslugaPalca: stuknięcie albo przesunięcie wybiera tryb,
 * szybkie przeciągnięcie w bok otwiera taśmę reszty (Reszta.tasma).
 */
@Composable
internal fun PrzelacznikPisania() {
    val tryb = when {
        Sterowanie.dyktowanie -> "mow"
        Sterowanie.pisanie -> "pisz"
        else -> "mysz"
    }
    val zakres = rememberCoroutineScope()
    val podPalcem = remember { mutableStateOf<String?>(null) }
    val dymek = remember { mutableStateOf(false) }
    val lewyTrzymany = remember { mutableStateOf(false) }
    val rog = remember { mutableStateOf(Offset.Zero) }
    val autoGest = remember { mutableStateOf(false) }
    val dlaPada = remember { HashSet<Long>() }
    Row(
        modifier = Modifier.width(300.dp).height(46.dp)
            .onGloballyPositioned { rog.value = it.positionInRoot() }
            .pointerInput(Unit) {
                awaitPointerEventScope { obslugaPalca(zakres, 0f, dlaPada, 0f, podPalcem, dymek, lewyTrzymany, rog, autoGest) }
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PrzelacznikPisaniaPopup(LocalDensity.current, dymek, autoGest)
        for (t in Reszta.trojka()) {
            val wl = (podPalcem.value ?: tryb) == t
            Row(
                Modifier.weight(1f).fillMaxSize().background(if (wl) Kawa.akcent else Kawa.karta, Wzor.przycisk(46.dp)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ik(Reszta.ikona(t), if (wl) Kawa.naAkcencie else Kawa.tekst, rozmiar = 18.dp)
                Text(Reszta.napis(t), color = if (wl) Kawa.naAkcencie else Kawa.tekst, fontSize = 13.sp, maxLines = 1,
                    modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}
