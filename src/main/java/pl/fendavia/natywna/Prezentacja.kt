/*
 * Builds the full-screen presentation screen in Compose. On entry it loads and connects PrezStan,
 * turns on presentation mode in Zegarek and keeps the display awake, and it undoes the last two
 * when the screen leaves composition. One local panel string chooses what is shown. Notes editing
 * replaces the whole layout, while settings and help are drawn over the pad or prompter area.
 * Every button only forwards to a PrezStan action, and undo and erase are enabled only while
 * PrezStan holds strokes.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

// ── TRYB PREZENTACJI ───────────────────────────────────────────────────────
// Pasek u gory, pad albo prompter, rzad malych przyciskow (Start, Koniec,
// Czarny, Cofnij, Zmaż) oraz dwa duze przyciski Poprzedni/Nastepny.

@Composable
fun EkranPrezentacja(zamknij: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    // Keyed on Unit, so loading from the context runs once per entry to the screen and not on
    // every recomposition.
    LaunchedEffect(Unit) { PrezStan.wczytaj(context) }
    // Leaving the screen ends the laser, pen, sensor and channel and switches Zegarek back.
    DisposableEffect(Unit) {
        PrezStan.polacz()
        Zegarek.prezentacja(context, true)
        PrezentacjaOnDispose(context)
    }
    DisposableEffect(Unit) {
        // Set on the hosting view, so it holds only while this screen is composed.
        view.keepScreenOn = true     // prezentacja nie usypia
        onDispose { view.keepScreenOn = false }
    }

    // otwarty panel: "edycja" | "ustawienia" | "pomoc" (null = zaden).
    // przy pierwszym wejsciu pokazuje sie podpowiedz
    var panel by remember { mutableStateOf<String?>(null) }
    // The help hint opens automatically until Opcje.prezPomocBylo becomes true.
    LaunchedEffect(Unit) { if (!Opcje.prezPomocBylo) panel = "pomoc" }
    // pad zamiast promptera, gdy prompter wylaczony w opcjach albo przelaczony z paska
    var prompterPokazany by remember { mutableStateOf(false) }
    // True means the pad is drawn, not the prompter. With Opcje.prezPrompter off it is always
    // true. With the option on it follows the toggle, which starts false, so the prompter shows
    // first.
    val prompterWidoczny = !Opcje.prezPrompter || prompterPokazany
    BackHandler(true) {
        val otwarty = panel
        if (otwarty != null) zamknijPanel(otwarty) { panel = null } else zamknij()
    }

    // safeDrawingPadding keeps the buttons clear of system bars and cutouts before the extra 10dp
    // margin is added.
    Box(Modifier.fillMaxSize().background(Kawa.tlo).safeDrawingPadding().padding(10.dp)) {
        // edycja notatek zajmuje caly ekran
        if (panel == "edycja") {
            // Closing the editor sets panel to null, so it never returns to settings or help.
            EdycjaNotatek { panel = null }
        } else {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The toggle callback is passed only when the prompter option is on, and each toggle
            // also vibrates for 10.
            PasekGorny(
                prompterWidoczny,
                if (Opcje.prezPrompter) ({ prompterPokazany = !prompterPokazany; Sterowanie.wibruj(10) }) else null,
                { panel = if (panel == "ustawienia") null else "ustawienia" },
                zamknij
            )

            // weight(1f) lets this area take all height left after the top bar and the two button
            // rows.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (prompterWidoczny) Pad(Modifier.fillMaxSize(), true)
                else Prompter(Modifier.fillMaxSize()) { panel = "edycja" }

                // wskaznik trzymanego przycisku
                if (PrezStan.trzyma.isNotEmpty()) {
                    Box(Modifier.align(Alignment.TopCenter).padding(top = 10.dp)) {
                        StanPrzycisku(PrezStan.trzyma)
                    }
                }

                // Only one overlay can show at a time. Choosing help from settings replaces
                // settings because both use the single panel value.
                when (panel) {
                    "ustawienia" -> Box(Modifier.align(Alignment.BottomCenter)) {
                        UstawieniaPrezentacji { panel = "pomoc" }
                    }
                    "pomoc" -> Box(Modifier.align(Alignment.Center)) {
                        Podpowiedz { zamknijPanel("pomoc") { panel = null } }
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                MalyPrzycisk("Start", "play", Modifier.weight(1f)) { PrezStan.start() }
                MalyPrzycisk("Koniec", "square", Modifier.weight(1f)) { PrezStan.koniecPokazu() }
                MalyPrzycisk("Czarny", "moon", Modifier.weight(1f)) { PrezStan.czarny() }
                // odczyt wersji, zeby przerysowac po zmianie kresek
                PrezStan.wersjaKresek
                // cofnij / zmaz aktywne tylko, gdy sa kreski
                val maKreski = !PrezStan.kreski.pusta
                MalyPrzycisk("Cofnij", "undo-2", Modifier.weight(1f), maKreski, true) { PrezStan.cofnij() }
                // Zmaż passes PrezStan.cofnij as an extra action next to its main action,
                // PrezStan.zmaz.
                MalyPrzycisk("Zmaż", "eraser", Modifier.weight(1f), maKreski, true, { PrezStan.cofnij() }) { PrezStan.zmaz() }
            }

            // duze przyciski Poprzedni / Nastepny
            Row(
                Modifier.fillMaxWidth().height(132.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                WielkiPrzycisk("Poprzedni", "chevron-left", false, Modifier.weight(1f)) { PrezStan.poprzedni() }
                // Weights 1 and 2 give Następny two thirds of the row width and Poprzedni one
                // third.
                WielkiPrzycisk("Następny", "chevron-right", true, Modifier.weight(2f)) { PrezStan.nastepny() }
            }
        }
        }
    }
}
