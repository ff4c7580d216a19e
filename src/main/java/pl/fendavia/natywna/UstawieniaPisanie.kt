/*
 * Builds the typing-settings section as a column of toggle and choice rows, each tied to a field
 * of Opcje. Every change handler first assigns the new value to that field and then passes the
 * value to Opcje.zapisz under a string key. Rows inside the Zaawansowane block are grouped apart
 * from the basic ones. Some of those rows also depend on Pilot.profil, and others on the Trafianie
 * counters.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SekcjaPisania() {
    // True for any profil value other than "prosty", including null. It gates only the animation,
    // bubble and mistakes rows, not the keyboard choice or the learning reset.
    val zaawansowane = Pilot.profil != "prosty"
    // The composable reads Opcje.autoPisanie directly, so the row shows the stored value. The
    // lambda assigns the field before calling zapisz, so the in-memory value is already updated
    // when the save is called.
    OpcjaWl(tr("Auto klawiatura", "Auto keyboard"), Opcje.autoPisanie,
        Info(tr("Klikniesz padem w pole tekstowe na komputerze, a appka sama przejdzie do pisania.",
            "Click a text field on the computer and the app switches to typing."), "autoPisanie"),
    ) { Opcje.autoPisanie = it; Opcje.zapisz("autoPisanie", it) }
    OpcjaWl(tr("Autokorekta", "Autocorrect"), Opcje.autokorekta,
        Info(tr("Przy spacji poprawia literówkę; słownik jest w telefonie.",
            "Fixes a typo on space; the dictionary stays on the phone."), "autokor"),
    ) { Opcje.autokorekta = it; Opcje.zapisz("autokorekta", it) }
    OpcjaWl(tr("Sam znajdź pole szukania", "Find the search field"), Opcje.szukajPola,
        Info(tr("Po włączeniu klawiatury appka sama stuka w pole szukania YouTube, Spotify albo Netflix.",
            "When the keyboard opens, the app finds the YouTube, Spotify or Netflix search field."), ikona = "search"),
    ) { Opcje.szukajPola = it; Opcje.zapisz("szukajPola", it) }
    // The stored values are "enter" and "tekst", not the displayed labels, so code reading
    // Opcje.wysylanie must compare against these keys.
    OpcjaPola(tr("Enter klawiatury telefonu", "Phone keyboard Enter"),
        listOf("enter" to tr("Wyślij", "Send"), "tekst" to tr("Wyczyść", "Clear")),
        Opcje.wysylanie,
        Info(tr("Wyślij = Enter na komputerze, Wyczyść = tylko czyści pole w telefonie.",
            "Send = Enter on the computer, Clear = just clears the phone field."), ikona = "corner-down-left"),
    ) { Opcje.wysylanie = it; Opcje.zapisz("wysylanie", it) }
    Zaawansowane {
        OpcjaPola(tr("Klawiatura", "Keyboard"), listOf("bober" to "Bober", "telefon" to tr("Telefonu", "Phone")),
            Opcje.klawiatura,
            Info(tr("Bober ma skróty komputera i autokorektę, Telefonu to zwykła klawiatura Androida.",
                "Bober has computer shortcuts and autocorrect, Phone is the usual Android keyboard."), ikona = "keyboard"),
        ) { Opcje.klawiatura = it; Opcje.zapisz("klawiatura", it) }
        // Both this block and the untitled Opcja row below write to Opcje.animLiter. Picking
        // "blask" in the second row therefore replaces whichever first-row value was set.
        if (zaawansowane) {
            OpcjaPola(tr("Animacja liter", "Letter animation"),
                listOf("brak" to tr("Brak", "None"), "matrix" to "Matrix", "maszyna" to tr("Maszyna", "Typewriter")),
                Opcje.animLiter,
                Info(tr("Jak pojawiają się litery w polu pisania.", "How letters appear in the typing field."), ikona = "type"),
            ) { Opcje.animLiter = it; Opcje.zapisz("animLiter", it) }
            // Further choices for the same letter animation setting, without a title
            Opcja("", listOf("blask" to tr("Blask", "Glow"), "mgla" to tr("Mgła", "Mist"), "spad" to tr("Spadanie", "Falling")),
                Opcje.animLiter,
            ) { Opcje.animLiter = it; Opcje.zapisz("animLiter", it) }
            OpcjaPola(tr("Dymek przy kursorze", "Cursor bubble"),
                listOf("kropla" to tr("Kropla", "Drop"), "wachlarz" to tr("Wachlarz", "Fan")),
                Opcje.dymek,
                Info(tr("Co otwiera stuknięcie w kroplę pod kursorem tekstu.",
                    "What a tap on the drop under the text cursor opens."), ikona = "text-cursor"),
            ) { Opcje.dymek = it; Opcje.zapisz("dymek", it) }
            // Nothing is rendered when no pairs have been counted, so an empty "Mistakes:" label
            // never appears.
            if (Trafianie.paryRazem > 0) {
                // Each triple becomes "first → second third×". For example, ("a", "s", 3) renders
                // as "a → s 3×". The 6 is passed straight to Trafianie.pomylki.
                val pomylki = Trafianie.pomylki(6).joinToString(", ") { "${it.first} → ${it.second} ${it.third}×" }
                Text(tr("Pomyłki: ", "Mistakes: ") + pomylki, color = Kawa.tekstCichy, fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 4.dp))
            }
        }
        // This check is independent of zaawansowane. The learning title and reset button can
        // therefore appear for the "prosty" profile too, whenever either counter is positive.
        if (Trafianie.razem > 0 || Trafianie.paryRazem > 0) {
            TytulZInfo(tr("Nauka trafiania", "Hit learning"), Info(
                tr("Klawiatura Bober po cichu uczy się, gdzie trafiasz w litery (same liczby).",
                    "The Bober keyboard quietly learns where you hit the letters (numbers only)."), ikona = "keyboard"))
            PrzyciskPewny(tr("Zapomnij naukę", "Forget learning"), "eraser") { Trafianie.zapomnij() }
        }
    }
}
