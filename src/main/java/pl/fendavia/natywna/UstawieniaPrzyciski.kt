/*
 * Builds the buttons section of the settings screen as a column of option rows and action buttons.
 * Each row reads its current value from Opcje or Sterowanie and writes the choice back, either
 * through a setter or by assigning the field and then calling Opcje.zapisz with a key. Which rows
 * appear depends on Pilot.profil and Opcje.uklad. The two reset buttons also touch Ust and
 * Sterowanie.ekran to move the user elsewhere.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The "prosty" profile hides the Layout row and the shape and landscape rows. The Island start
 * view only appears while the layout is "rosnie".
 */
@Composable
internal fun SekcjaPrzyciskow() {
    // Only the exact profile string "prosty" counts as simple; any other value, including an empty
    // one, shows the full set.
    val prosty = Pilot.profil == "prosty"
    // This is just the negation of prosty, so the shape block below follows the same condition as
    // the Layout row.
    val czysto = !prosty

    // Podgląd na żywo
    PrzyciskSzeroki(
        tr("Podgląd na żywo", "Live preview"),
        "eye",
        Modifier.padding(top = 4.dp).fillMaxWidth()
    ) { PodgladUst.otworz() }

    // Układ przycisków: klasyczny, Wyspa albo szyna.
    if (!prosty) OpcjaPola(tr("Układ", "Layout"), listOf(
        "zwykly" to tr("Klasyczny", "Classic"),
        "rosnie" to tr("Wyspa", "Island"),
        "szyna" to tr("Szyna", "Rail"),
    ), Opcje.uklad, Info(tr("Gdzie stoją przyciski: nad padem, w karcie Wyspa albo w szynie z boku.", "Where the buttons sit: above the pad, in the Island card or in a side rail."), ikona = "layout-grid")) { Opcje.ustawUklad(it) }
    // Liczba przycisków w rzędzie.
    OpcjaPola(tr("Przyciski w rzędzie", "Buttons per row"),
        listOf(3 to "3", 4 to "4", 5 to "5", 6 to "6"),
        Sterowanie.uklad.wRzedzie,
        Info(tr("Ile przycisków mieści się w jednym rzędzie.", "How many buttons fit in one row."), "wRzedzie")) { Sterowanie.wRzedzie(it) }
    // W szynie przyciski stoją z lewej albo z prawej, w innych układach u góry albo na dole.
    OpcjaPola(tr("Przyciski", "Buttons"), if (Opcje.uklad == "szyna")
        listOf(true to tr("Po lewej", "Left"), false to tr("Po prawej", "Right"))
    else listOf(true to tr("U góry", "Top"), false to tr("Na dole", "Bottom")),
        Opcje.przyciskiUGory, Info(tr("Czy przyciski stoją nad padem, czy pod nim.", "Whether the buttons sit above or below the pad."), "gora")) { Opcje.ustawPrzyciskiUGory(it) }
    // Dolny pasek z zakładkami.
    OpcjaWl(tr("Pasek z zakładkami", "Tab bar"), Opcje.wyspaDolna,
        Info(tr("Na dole pasek z zakładkami. Co na nim stoi, zmienisz w „Pastylka i zakładki”.", "A tab bar at the bottom. Change what's on it in “Pill and tabs”."), "zakladki")) {
        // The field is assigned first and then saved under a key spelled like the field, so the
        // current value and the stored value stay the same.
        Opcje.wyspaDolna = it; Opcje.zapisz("wyspaDolna", it)
    }
    PoleMiasta()
    // Przywraca domyślne przyciski.
    PrzyciskPewny(tr("Przyciski od nowa", "Default buttons"), "rotate-ccw") {
        // The confirmation message reuses the button label after the layout has been reset.
        Sterowanie.ukladDomyslny(); Sterowanie.pokaz(tr("Przyciski od nowa", "Default buttons"))
    }
    // Uruchamia konfigurator od nowa i wraca do pilota.
    PrzyciskSzeroki(tr("Konfigurator od nowa", "Run the setup again"), "wand-sparkles",
        Modifier.padding(top = 6.dp).fillMaxWidth()) {
        // The setup is restarted first; the two assignments below then clear the open settings
        // entry and switch the screen to "pilot".
        PierwszaKonfig.uruchomPonownie()
        Ust.otwarta = ""; Sterowanie.ekran = "pilot"
    }
    // Rzadziej używane opcje pod Zaawansowane.
    Zaawansowane {
        // Napisy na przyciskach: Auto, Z napisem albo same ikony.
        OpcjaPola(tr("Napisy na przyciskach", "Button labels"), listOf(
            "auto" to "Auto",
            "tak" to tr("Z napisem", "Labels"),
            "nie" to tr("Bez", "None"),
        ), Opcje.napisy, Info(tr("Auto = napis tam, gdzie jest miejsce; Bez = same ikony.", "Auto = a label where there is room; None = icons only."), ikona = "type")) {
            // The same assign-then-save pattern is used here under the key "napisy".
            Opcje.napisy = it; Opcje.zapisz("napisy", it)
        }
        // Widok Wyspy na start
        if (Opcje.uklad == "rosnie") OpcjaPola(tr("Widok na start", "View on start"), listOf(
            "czysto" to tr("Prosty", "Simple"),
            "rzad" to tr("Zwykły", "Regular"),
            "wszystko" to tr("Pełny", "Full"),
        ), Opcje.rosnieStart, Info(tr("Prosty = sam pad, Zwykły = jeden rząd przycisków, Pełny = wszystkie.", "Simple = just the pad, Regular = one row, Full = all buttons."), ikona = "layout-grid")) {
            // A value chosen here stays stored even after the layout changes and the row is
            // hidden.
            Opcje.rosnieStart = it; Opcje.zapisz("rosnieStart", it)
        }
        if (czysto) {
            // Kształt przycisków: siedem propozycji w trzech rzędach.
            val propozycje = listOf(
                "zwykly" to tr("Jak dawniej", "As before"),
                "klawisz" to tr("Klawisz", "Key"),
                "kolko" to tr("Kółko", "Circle"),
                "wiersz" to tr("Wiersz", "Row"),
                "panel" to "Panel",
                "pasek" to tr("Z paskiem", "With a bar"),
                "czysty" to tr("Czysty", "Clean"),
            )
            // The seven shapes are split into rows of 3, 3 and 1: take(3), drop(3).take(3) and
            // drop(6). All three rows share Opcje.ksztalt and the same save step, so they behave
            // as one choice. An eighth entry would land in the last row, because drop(6) keeps
            // everything that remains.
            OpcjaPola(tr("Kształt przycisków", "Button shape"), propozycje.take(3), Opcje.ksztalt,
                Info(tr("Dawne próby kształtu przycisków.", "Earlier button shape trials."), ikona = "flask-conical")) {
                Opcje.ksztalt = it; Opcje.zapisz("ksztalt", it)
            }
            // The empty label makes this row and the next one read as a continuation of the Button
            // shape row above.
            Opcja("", propozycje.drop(3).take(3), Opcje.ksztalt) { Opcje.ksztalt = it; Opcje.zapisz("ksztalt", it) }
            Opcja("", propozycje.drop(6), Opcje.ksztalt) { Opcje.ksztalt = it; Opcje.zapisz("ksztalt", it) }
            // Przyciski w poziomie: jak dawniej albo szerokie.
            OpcjaPola(tr("Przyciski w poziomie", "Buttons in landscape"), listOf(
                false to tr("Jak dawniej", "As before"),
                true to tr("Szerokie", "Wide"),
            ), Opcje.poziomAuto, Info(tr("Telefon obrócony: przyciski obok pada jak dawniej albo rozciągnięte.", "Phone turned: buttons next to the pad as before or stretched."), ikona = "tablet-smartphone")) {
                // false maps to "As before" and true to "Wide"; the value is saved under
                // "poziomAuto".
                Opcje.poziomAuto = it; Opcje.zapisz("poziomAuto", it)
            }
        }
    }
    // Ustawienia pastylki
    UstPastylka()
}
