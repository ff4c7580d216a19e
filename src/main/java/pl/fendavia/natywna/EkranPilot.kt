/*
 * Builds the main remote-control screen and ties its side effects to shared state in Sterowanie,
 * Opcje, Pliki and other singletons. Effects first set the requested window orientation and the
 * keep-screen-on flag, then install file, gallery and camera actions into Pliki's callbacks. In TV
 * mode the screen is replaced by EkranTv. Otherwise a landscape Row or a portrait Column holds
 * Tresc, the island bar and one keyboard picked by a fixed priority. Tresc reports the pad
 * rectangle into padRect, which the edge gesture handler and the screenshot fan overlay both read,
 * and overlay windows come last so they draw on top.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

var wyspaKorzen = Offset.Zero

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EkranPilot() {
    val kontekst = LocalContext.current
    val widok = LocalView.current

    // Landscape is read from the current configuration, so a rotation recomposes and re-keys the
    // orientation effect below; the three flags compare the active tool name with fixed strings.
    val poziomo = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val rysik = Sterowanie.narzedzie == "rysuj"
    val prezentuje = Sterowanie.narzedzie == "prezentacja"
    val padek = Sterowanie.narzedzie == "kontroler"

    // Orientacja: kontroler poziomo, prezentacja pionowo, rysowanie wedlug rysPoziom,
    //  reszta wedlug blokady obrotu.
    LaunchedEffect(Opcje.blokadaObrotu, rysik, prezentuje, padek, Sterowanie.rysPoziom, poziomo) {
        // Without an Activity context the effect returns and leaves the orientation untouched.
        val okno = kontekst as? Activity ?: return@LaunchedEffect
        okno.requestedOrientation =
            when {
                // Branches are checked top to bottom, so the controller tool wins over everything.
                // Drawing with rysPoziom set gives sensor landscape, and drawing without it gives
                // portrait. rysWrocPion forces portrait only while the screen is still landscape;
                // once a pass reaches the else branch, that flag is cleared and the rotation-lock
                // option decides.
                padek -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                prezentuje -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                rysik && Sterowanie.rysPoziom -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                rysik || (Sterowanie.rysWrocPion && poziomo) -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> {
                    Sterowanie.rysWrocPion = false
                    if (Opcje.blokadaObrotu) {
                        ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
            }
    }

    val pilot = Sterowanie.ekran == "pilot"

    // Ekran nie gasnie na pilocie; poza pilotem puszczamy wszystko, co bylo wcisniete.
    DisposableEffect(pilot) {
        // When pilot changes, onDispose clears the flag before the new effect sets it again, so
        // leaving this screen entirely always leaves the flag off.
        widok.keepScreenOn = pilot
        if (!pilot) Sterowanie.puscWszystko()
        onDispose { widok.keepScreenOn = false }
    }

    BackHandler(enabled = Wybor.otwarte || !pilot || Sterowanie.dyktowanie || Sterowanie.pisanie) {
        when {
            Wybor.otwarte -> Wybor.otwarte = false
            !pilot -> Sterowanie.ekran = "pilot"
            Sterowanie.dyktowanie -> Sterowanie.dyktowanie = false
            else -> Sterowanie.ustawPisanie(false)
        }
    }

    val wyborPlikow = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        Pliki.wyslij(it)
    }
    val kontekstPlikow = LocalContext.current
    // The gallery picker accepts at most 20 images or videos per pick.
    val wyborGalerii = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) {
        Pliki.wyslij(it)
    }
    // Plik, do ktorego aparat zapisuje biezace zdjecie.
    val zdjecieTmp = remember { arrayOfNulls<File>(1) }
    // The remembered one-slot array zdjecieTmp lets this callback and the launch lambda share the
    // pending photo file across recompositions, without a recomposition each time it changes.
    val aparat = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { zrobione ->
        val plik = zdjecieTmp[0]
        // The slot is cleared before anything else, so a result that arrives with no pending file
        // finds null and returns.
        zdjecieTmp[0] = null
        if (plik == null) return@rememberLauncherForActivityResult
        // Only a reported success with a non-empty file is sent; a cancelled capture or a
        // zero-length file is deleted at the end. After sending, the callback deletes the file and
        // shows the description for 4000 ms, flagged as an error when ok is false. It then
        // refreshes the file list.
        if (zrobione && plik.length() != 0L) {
            // The FileProvider authority is the package name plus ".schowek", the same one used
            // when the camera is launched.
            val uri = FileProvider.getUriForFile(kontekstPlikow, kontekstPlikow.packageName + ".schowek", plik)
            Pliki.wyslij(listOf(uri)) { ok, opis ->
                plik.delete()
                Sterowanie.pokaz(opis, !ok, 4000L)
                Pliki.odswiez()
            }
            return@rememberLauncherForActivityResult
        }
        plik.delete()
    }

    // Keyed on Unit, so the three lambdas are installed into Pliki once, when this screen first
    // composes, and they capture the launchers created above.
    DisposableEffect(Unit) {
        Pliki.wybierz = {
            try {
                wyborPlikow.launch("*/*")
            } catch (e: Exception) {
                // A missing picker shows up as an exception and is turned into an error message.
                Sterowanie.pokaz(tr("Telefon nie ma wyboru plików", "The phone has no file picker"), true)
            }
        }
        Pliki.galeria = {
            try {
                wyborGalerii.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            } catch (e: Exception) {
                Sterowanie.pokaz(tr("Telefon nie ma galerii do wyboru", "The phone has no gallery picker"), true)
            }
        }
        Pliki.zdjecie = {
            try {
                val katalog = File(kontekstPlikow.cacheDir, "schowek")
                // Only files named with the "zdjecie-" prefix are removed afterwards, so other
                // files in this cache directory stay.
                katalog.mkdirs()
                // stare zdjecia z poprzednich prob sa usuwane
                katalog.listFiles { f -> f.name.startsWith("zdjecie-") }?.forEach { it.delete() }
                // Locale.ROOT keeps the timestamp in the file name the same whatever the device
                // language.
                val plik = File(
                    katalog,
                    "zdjecie-" + SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ROOT).format(Date()) + ".jpg",
                )
                // The slot must be filled before launch because the result callback reads it; if
                // anything throws, it is reset so no stale file stays referenced.
                zdjecieTmp[0] = plik
                val uri = FileProvider.getUriForFile(kontekstPlikow, kontekstPlikow.packageName + ".schowek", plik)
                aparat.launch(uri)
            } catch (e: Exception) {
                zdjecieTmp[0] = null
                Sterowanie.pokaz(tr("Nie mogę otworzyć aparatu", "Can't open the camera"), true)
            }
        }
        CzyscPlikow()
    }

    // Starts as Rect.Zero until Tresc reports the pad bounds; both layout branches write it
    // through the same callback.
    var padRect by remember { mutableStateOf(Rect.Zero) }

    // In TV mode the function returns early, so no phone layout, keyboard or overlay is composed,
    // though the effects above have already run. The hint bubble is left out only when marka is
    // "bt".
    if (Tv.tryb) {
        Box(Modifier.fillMaxSize()) {
            EkranTv()
            if (Tv.marka != "bt") {
                Dymek(Modifier.align(Alignment.BottomCenter).padding(bottom = 140.dp))
            }
        }
        return
    }

    // pointerInput is keyed on pilot, so the gesture block restarts when pilot changes. krawedzie
    // gets a lambda instead of a value, so it always reads the latest padRect.
    Box(
        Modifier
            .fillMaxSize()
            .background(Kawa.tlo)
            .pointerInput(pilot) { if (pilot) krawedzie { padRect } },
    ) {
        if (poziomo) {
            Row(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The content takes all the width left after the 72 dp island; without the bottom
                // island, the return button shown off pilot sits at the bottom of the row instead.
                Box(Modifier.weight(1f).fillMaxHeight()) { Tresc(true) { padRect = it } }
                if (Opcje.wyspaDolna) Wyspa(Modifier.width(72.dp).fillMaxHeight(), true)
                else if (!pilot) PowrotNaPilota(Modifier.align(Alignment.Bottom))
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .imePadding()
                    .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Przewijanie tresci chowa (y < -4) albo pokazuje (y > 4) wyspe.
                val chowanie = remember {
                    object : NestedScrollConnection {
                        /**
                         * The scroll is never consumed, because the callback only watches it. The
                         * 4 px dead zone ignores small movements: y = -3 changes nothing, y = -10
                         * hides the island, and y = 10 shows it again.
                         */
                        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                            if (available.y < -4f) {
                                Sterowanie.wyspaUkryta = true
                            } else if (available.y > 4f) {
                                Sterowanie.wyspaUkryta = false
                            }
                            return Offset.Zero
                        }
                    }
                }
                // Each screen switch shows the island again, so a hidden state does not carry
                // over.
                LaunchedEffect(Sterowanie.ekran) { Sterowanie.wyspaUkryta = false }
                // The hide-on-scroll connection is attached only off the pilot screen and only
                // when wyspaChowaj is on.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .then(if (!pilot && Opcje.wyspaChowaj) Modifier.nestedScroll(chowanie) else Modifier),
                ) {
                    Tresc(false) { padRect = it }
                    NakladkaPusc()
                }
                val ime = WindowInsets.isImeVisible
                // bylaKlawa keeps the previous IME visibility, so only a change from visible to
                // hidden turns the system mode off; it starts as false, so the first composition
                // changes nothing.
                var bylaKlawa by remember { mutableStateOf(false) }
                // Po schowaniu klawiatury systemowej wylaczamy jej tryb w klawiaturze Bobra.
                LaunchedEffect(ime) {
                    if (bylaKlawa && !ime) KlawBober.sys = false
                    bylaKlawa = ime
                }
                // Also runs on the first composition, so with pisanie off, the system mode and the
                // held modifiers are cleared at once.
                LaunchedEffect(Sterowanie.pisanie) { if (!Sterowanie.pisanie) { KlawBober.sys = false; KlawBober.mody = emptySet() } }
                // Any screen change closes the Pusc field, including the first composition.
                LaunchedEffect(Sterowanie.ekran) { Pusc.zamknijPole() }
                if (Pusc.klawBober()) {
                    BackHandler(enabled = true) { Pusc.zamknijPole() }
                }
                // Keyboards are tried in this order: the Pusc keyboard, an active KlawBober, then
                // the media keyboard. Each is shown only while the system IME is hidden.
                if (Pusc.klawBober() && !ime) {
                    KlawiaturaPusc(Modifier.padding(top = 8.dp).fillMaxWidth())
                } else if (KlawBober.aktywna() && !ime) {
                    KlawiaturaBober(Modifier.padding(top = 8.dp).fillMaxWidth())
                } else if (MediaStan.klawBober() && !ime) {
                    // Keyed on Unit, so the target is copied from MediaStan once each time this
                    // branch enters composition.
                    DisposableEffect(Unit) { KlawBober.cel = MediaStan.klawCel; CzyscCelKlawBober() }
                    KlawiaturaBober(Modifier.padding(top = 8.dp).fillMaxWidth())
                } else if (ime) {
                    // przy widocznej klawiaturze systemowej nie ma tu ani wyspy, ani przycisku powrotu
                } else if (!Opcje.wyspaDolna) {
                    if (!pilot) PowrotNaPilota(Modifier.padding(top = 8.dp).align(Alignment.CenterHorizontally))
                    // Na pilocie bez paska zakładek: pastylka trybów, a na jej miejscu taśma reszty.
                    else Box(Modifier.padding(top = 8.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Box(Modifier.alpha(if (Reszta.tasma) 0f else 1f)) { PrzelacznikPisania() }
                        if (Reszta.tasma) TasmaReszty(Modifier.fillMaxWidth())
                    }
                } else {
                    // Wyspa zwija sie do zera, gdy ma byc ukryta, i przygasa przy dotyku pada na pilocie.
                    val widoczna by animateDpAsState(if (Opcje.wyspaChowaj && Sterowanie.wyspaUkryta && !pilot) 0.dp else 72.dp, label = "wyspaH")
                    val przygaszona by animateFloatAsState(
                        if (Opcje.przygaszanie && Sterowanie.padDotyk && pilot) 0.35f else 1f, label = "wyspaA",
                    )
                    Box(
                        Modifier
                            .wejscieStartu(false).fillMaxWidth()
                            .height(widoczna).clipToBounds().alpha(przygaszona),
                    ) {
                        // wrapContentHeight with unbounded set keeps the island at 64 dp plus 8 dp
                        // top padding, 72 dp in all, while the parent shrinks, so clipToBounds
                        // cuts it off instead of squashing it.
                        Wyspa(
                            Modifier.wrapContentHeight(Alignment.Top, true).padding(top = 8.dp)
                                .fillMaxWidth().height(64.dp),
                            false,
                        )
                    }
                }
            }
        }
        // Overlays follow in drawing order, each later one drawn above the earlier ones.
        WarstwaPrzestawiania()
        WarstwaZamykania()
        KoloMenu()
        // The bubble is raised to 150 dp when the bottom island is shown on a portrait screen, and
        // to 76 dp otherwise.
        Dymek(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = if (Opcje.wyspaDolna && !poziomo) 150.dp else 76.dp))
        OknoWyboru()
        OknaAkcji()
        OknoWylaczania()
        ZrzutWachlarzWarstwa(padRect)
        NarzedzieNaEkranie()
        PowerPowrot(Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 6.dp))
        PastylkaBlokady(Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 6.dp))
        OknoPinuWindows()
        PierwszaKonfiguracja()
    }
}

/**
 * Warstwa zamykania: w czasie chwytu paska programu u dołu ekranu stoi kosz; jego miejsce idzie do
 * ProgramStan.kosz, a upuszczenie paska na nim zamyka okno na komputerze.
 */
@Composable
fun BoxScope.WarstwaZamykania() {
    AnimatedVisibility(
        ProgramStan.chwyt != null,
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 40.dp),
        enter = fadeIn() + scaleIn(),
        exit = fadeOut() + scaleOut(),
    ) {
        val naKoszu = ProgramStan.chwytNaKoszu
        Box(
            Modifier.size(if (naKoszu) 84.dp else 72.dp)
                .onGloballyPositioned { ProgramStan.kosz = it.boundsInRoot() }
                .background(if (naKoszu) Kawa.blad else Kawa.karta, CircleShape)
                .border(1.dp, if (naKoszu) Kawa.blad else Kawa.linia, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Ik("trash-2", if (naKoszu) Kawa.naKolorze else Kawa.blad, rozmiar = 30.dp)
        }
    }
}
