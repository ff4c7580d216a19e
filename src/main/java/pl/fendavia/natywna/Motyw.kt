/*
 * Wraps Compose content in a theme whose colours come from Kawa. Login state, the current screen
 * and options pick a theme mode, an optional media service and an optional program colour. The
 * program colour fades in and out through a strength value from 0 to 1, and Motywy.zastosuj is
 * re-run in an effect whenever any input changes. System bar icons then follow Kawa.ciemny, and
 * MaterialTheme gets Kawa's colours.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.delay

// Motyw natywnych ekranów: paleta z preferencji (Kawa) podana do MaterialTheme; jasny/ciemny wygląd
// pasków systemu ustawiany jest wprost według Kawa.ciemny.
@Composable
fun MotywPilota(zProgramem: Boolean = false, tresc: @Composable () -> Unit) {
    val ciemnySystem = isSystemInDarkTheme()
    // True only when logged in, on the "media" screen, with kolorySerwisow enabled.
    val motywMedia = (Pilot.zalogowany && Sterowanie.ekran == "media") && Opcje.kolorySerwisow
    // A tab not listed by MediaStan.zakladki() is dropped to null.
    val kartaAktywna = if (motywMedia) MediaStan.karta.takeIf { it in MediaStan.zakladki() } else null
    // The "media" tab resolves to MediaUniStan.serwisKarty(), and any other tab is used as the
    // service directly.
    val serwisMedia = kartaAktywna?.let { if (it == "media") MediaUniStan.serwisKarty() else it }
    val kolorPadajacy = zProgramem && Opcje.kolorProgramu
    if (zProgramem) PilnujProgramu()
    val doPrzejscia = if (kolorPadajacy && Pilot.zalogowany) {
        // A colour applies only when a current program exists and its razem is empty; otherwise
        // the result is null.
        ProgramStan.teraz?.takeIf { it.razem.isEmpty() }?.kolor
    } else null
    // The remembered array is written without causing recomposition. It starts at 0, so the target
    // before any program colour is opaque black.
    val trzymanego = remember { intArrayOf(0) }
    // Ostatni kolor programu zostaje zapamiętany, by przy wygaszaniu było do czego animować.
    if (doPrzejscia != null) trzymanego[0] = doPrzejscia
    // A duration of 0 makes both animations finish at once.
    val czasAnimacji = if (Opcje.mniejRuchu) 0 else 350
    val sila by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (doPrzejscia != null) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(czasAnimacji), label = "programSila",
    )
    // W spoczynku (sila == 0) kolor skacze od razu zamiast przechodzić przez pośrednie odcienie.
    val zywyKolor by androidx.compose.animation.animateColorAsState(
        targetValue = Color(trzymanego[0].toLong() or 0xFF000000L),
        animationSpec = if (sila == 0f) androidx.compose.animation.core.snap()
            else androidx.compose.animation.core.tween(czasAnimacji), label = "programKolor",
    )

    val tryb = if (kolorPadajacy) Opcje.motywProgram else Opcje.motyw
    // Alpha is stripped, so 0xFF123456 becomes 0x123456.
    val rgb = zywyKolor.toArgb() and 0x00FFFFFF
    // During a fade, rgb and sila change on every frame, so zastosuj runs repeatedly. A change to
    // Opcje.programPad also re-applies the theme.
    LaunchedEffect(tryb, ciemnySystem, serwisMedia, motywMedia,
        rgb, sila, Opcje.programPad) {
        // Once sila reaches 0, null is passed instead of the colour.
        Motywy.zastosuj(tryb, ciemnySystem, serwisMedia, if (kolorPadajacy && sila > 0f) rgb else null, sila, motywMedia)
    }

    val widok = androidx.compose.ui.platform.LocalView.current
    val ciemny = Kawa.ciemny
    androidx.compose.runtime.SideEffect {
        // When the view's context is not an Activity, the bar appearance is left unchanged.
        val okno = (widok.context as? android.app.Activity)?.window ?: return@SideEffect
        androidx.core.view.WindowCompat.getInsetsController(okno, widok).apply {
            isAppearanceLightStatusBars = !ciemny
            isAppearanceLightNavigationBars = !ciemny
        }
    }
    // Roles not overridden below keep Material's default dark or light values.
    val baza = if (ciemny) androidx.compose.material3.darkColorScheme() else androidx.compose.material3.lightColorScheme()
    MaterialTheme(
        colorScheme = baza.copy(
            primary = Kawa.akcent, onPrimary = Kawa.naAkcencie,
            secondary = Kawa.wyspa, onSecondary = Kawa.wyspaTekst,
            background = Kawa.tlo, onBackground = Kawa.tekst, surface = Kawa.karta,
            onSurface = Kawa.tekst, surfaceVariant = Kawa.kartaMocna, onSurfaceVariant = Kawa.tekstCichy,
            outline = Kawa.liniaMocna, outlineVariant = Kawa.linia,
            error = Kawa.blad, onError = Kawa.naKolorze,
            secondaryContainer = Kawa.kartaMocna, onSecondaryContainer = Kawa.tekst,
            surfaceContainer = Kawa.karta, surfaceContainerHigh = Kawa.karta,
            surfaceContainerHighest = Kawa.kartaMocna, surfaceContainerLow = Kawa.karta,
            surfaceContainerLowest = Kawa.tlo,
        ),
        content = tresc,
    )
}

/** Pilnuje programu na wierzchu komputera: póki telefon jest połączony, pyta ProgramStan co tyle, ile ten każe. */
@Composable
fun PilnujProgramu() {
    val zalogowany = Pilot.zalogowany
    LaunchedEffect(zalogowany) {
        if (!zalogowany) return@LaunchedEffect
        while (true) delay(ProgramStan.pytaj())
    }
}
