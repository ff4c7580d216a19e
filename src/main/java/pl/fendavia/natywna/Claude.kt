/*
 * Builds the Claude control screen in Compose: it refreshes ClaudeStan every five seconds and
 * redraws from its fields, showing a waiting banner, a sorted list of Claude windows with step
 * progress, usage-limit bars, two-tap command buttons, a collapsible notes list and a full-screen
 * reader. User actions go out through ClaudeStan calls (slowo, restart, widzet, naWierzch,
 * notatkiPobierz, czytaj), and their results come back only through the next composition. When
 * Pilot.droga is Droga.TUNEL, the bring-to-front, widget, restart and notes controls are left out.
 * The reader dialog exists only while ClaudeStan.czytana is non-null, and closing it sets that
 * field back to null.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import pl.fendavia.lacze.Droga

/**
 * Rounded card that stacks its content with 6 dp gaps; with a null tytul no heading is drawn,
 * which lets Notatki put its own header row with a button in its place.
 */
@Composable
private fun Karta(tytul: String? = null, tresc: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().background(Kawa.karta, Wyglad.R_DUZY).padding(14.dp)) {
        tytul?.let { Text(it, color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        tresc()
    }
}

// Dwa stuknięcia: pierwsze pyta „Na pewno?", drugie wysyła; napis sam wraca po chwili.
@Composable
internal fun PrzyciskSlowa(napis: String, modifier: Modifier, akcja: (clb: (Boolean) -> Unit) -> Unit) {
    // The state is keyed on napis, so a changed label recreates it as "" (idle); the other values
    // are "pewny" (armed), "wysylam" (sending), "ok" and "blad".
    var stan by remember(napis) { mutableStateOf("") }
    // A new stan value cancels the running effect and starts another, so leaving "pewny" for
    // "wysylam" drops the 4-second disarm timer; "wysylam" has no timer and lasts until akcja
    // calls back.
    LaunchedEffect(stan) {
        when (stan) {
            "ok", "blad" -> { delay(1500); stan = "" }
            "pewny" -> { delay(4000); if (stan == "pewny") stan = "" }
        }
    }
    // Only the idle state shows the caller's napis; every other state replaces it with a status
    // word.
    val napisW = when (stan) {
        "wysylam" -> tr("Wysyłam…", "Sending…")
        "ok" -> tr("Wysłano ✓", "Sent ✓")
        "blad" -> tr("Błąd", "Error")
        "pewny" -> tr("Na pewno?", "Sure?")
        else -> napis
    }
    // The armed state is passed as the third argument, so the button changes look while it waits
    // for the confirming tap; taps in "wysylam", "ok" or "blad" match no branch and are ignored.
    MalyPrzycisk(napisW, modifier, stan == "pewny",
        klik = {
            when (stan) {
                "" -> stan = "pewny"
                "pewny" -> { stan = "wysylam"; akcja { w -> stan = if (w) "ok" else "blad" } }
            }
        })
}

@Composable
fun EkranClaude() {
    // Read on each composition and used to hide the controls listed in the overview.
    val tunel = Pilot.droga == Droga.TUNEL
    // Keyed on Unit, so the loop starts once, refreshes right away, then every 5 s, and is
    // cancelled when the screen leaves composition.
    LaunchedEffect(Unit) { while (true) { ClaudeStan.odswiez(); delay(5000) } }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // The banner depends on czeka() returning true at composition time, so it can appear or
        // vanish after each five-second refresh.
        if (ClaudeStan.czeka()) {
            Box(Modifier.fillMaxWidth().background(Kawa.ostrzezenie, RoundedCornerShape(16.dp)).padding(14.dp),
                contentAlignment = Alignment.TopStart) {
                Text(tr("Claude czeka na Ciebie", "Claude is waiting for you"), color = Kawa.naKolorze, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (!tunel) Row(modifier = Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.Top) {
            MalyPrzycisk(tr("Claude na wierzch", "Claude to front"), Modifier.weight(1f), true, klik = { ClaudeStan.naWierzch() })
        }
        Row(modifier = Modifier.fillMaxWidth().height(52.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The button's result callback w is passed through to slowo's completion, so the ok
            // flag becomes the ✓ or Błąd label.
            PrzyciskSlowa(tr("Scal", "Merge"), Modifier.weight(1f), akcja = { w -> ClaudeStan.slowo("scal") { ok -> w(ok) } })
            PrzyciskSlowa(tr("Pamięć", "Memory"), Modifier.weight(1f), akcja = { w -> ClaudeStan.slowo("PAMIĘĆ") { ok -> w(ok) } })
        }
        KonsolkaOkien()
        Karta(tr("Limity Claude", "Claude limits")) {
            // When there are no limit rows, limityOpis takes their place at 13 sp; when rows
            // exist, it is shown under them at 12 sp (the check further down), so it appears at
            // most once.
            if (ClaudeStan.limity.isEmpty() && ClaudeStan.limityOpis.isNotEmpty())
                Text(ClaudeStan.limityOpis, color = Kawa.tekstCichy, fontSize = 13.sp)
            for (lim in ClaudeStan.limity) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(lim.nazwa, color = Kawa.tekst, fontSize = 14.sp, modifier = Modifier.width(110.dp))
                    Box(Modifier.weight(1f).height(12.dp).background(Kawa.tlo, RoundedCornerShape(6.dp))) {
                        // A null percentage counts as 0 and draws no fill; 85 gives f = 0.85,
                        // which is at least 0.8, so the bar uses Kawa.blad, while 50 gives 0.5 and
                        // Kawa.akcent.
                        val f = (lim.procent ?: 0) / 100f
                        if (f > 0f) Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(
                            if (f >= 0.8f) Kawa.blad else Kawa.akcent, RoundedCornerShape(6.dp)))
                    }
                    // A missing percentage shows an em dash instead of a number, in a fixed 52 dp
                    // column so the bars line up.
                    Text(lim.procent?.let { "$it%" } ?: "—", color = Kawa.tekst, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.width(52.dp).padding(start = 8.dp))
                }
                // Drawn under the row only when reset text exists.
                if (lim.reset.isNotEmpty()) Text(lim.reset, color = Kawa.tekstCichy, fontSize = 12.sp)
            }
            if (ClaudeStan.limity.isNotEmpty() && ClaudeStan.limityOpis.isNotEmpty())
                Text(ClaudeStan.limityOpis, color = Kawa.tekstCichy, fontSize = 12.sp)
            if (!tunel) Row(modifier = Modifier.fillMaxWidth().height(48.dp).padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                MalyPrzycisk(tr("Widżet limitów: włącz / wyłącz", "Limits widget: on / off"), Modifier.weight(1f),
                    klik = { ClaudeStan.widzet() })
            }
        }
        Karta(tr("Pracownicy (dwa stuknięcia)", "Helpers (tap twice)")) {
            Row(modifier = Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // These helper calls give slowo a second argument of false, unlike the Merge and
                // Memory buttons above, which use the two-argument form.
                PrzyciskSlowa("Szybki review", Modifier.weight(1f), akcja = { w -> ClaudeStan.slowo("Szybki review", false, w) })
                PrzyciskSlowa("Pełny audyt", Modifier.weight(1f), akcja = { w -> ClaudeStan.slowo("Pełny audyt", false, w) })
            }
            Row(modifier = Modifier.fillMaxWidth().height(52.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PrzyciskSlowa(tr("Uruchom Lore", "Summon Lore"), Modifier.weight(1f), akcja = { w -> ClaudeStan.slowo("Lore", false, w) })
                PrzyciskSlowa("Review PR", Modifier.weight(1f), akcja = { w -> ClaudeStan.slowo("ReviewPR", false, w) })
            }
        }
        Karta(tr("Ostrożnie", "Careful")) {
            Row(modifier = Modifier.fillMaxWidth().height(52.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The only slowo call here with true as the second argument.
                PrzyciskSlowa("Commit + PR + Merge", Modifier.weight(1f), akcja = { w -> ClaudeStan.slowo("/commit-pr-merge", true, w) })
                // Reports success as soon as restart() returns, without waiting for any outcome.
                if (!tunel) PrzyciskSlowa("Restart Claude", Modifier.weight(1f), akcja = { w -> ClaudeStan.restart(); w(true) })
            }
            Text(tr("Commit + PR + Merge scala zmiany z main.", "Commit + PR + Merge merges the changes into main."),
                color = Kawa.tekstCichy, fontSize = 12.sp)
        }
        if (!tunel) Notatki()
        Box(Modifier.height(8.dp))
    }
    // Composed after the scroll column, so the dialog covers the whole screen; the destructured
    // pair supplies the title and the body text.
    ClaudeStan.czytana?.let { (tytul, tresc) -> Czytnik(tytul, tresc) }
}

/** Lista okien Claude'a: czekające na górze, potem pracujące, na końcu pozostałe. */
@Composable
private fun KonsolkaOkien() {
    // "czeka" ranks 0, "pracuje" 1, and every other status 2; sortedWith is stable, so windows of
    // equal rank keep ClaudeStan's order.
    val rank = { s: ClaudeStan.Sesja -> when (s.status) { "czeka" -> 0; "pracuje" -> 1; else -> 2 } }
    val sesje = ClaudeStan.sesje.sortedWith(compareBy(rank))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(tr("Okna Claude'a", "Claude windows"), color = Kawa.tekst,
            fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(start = 4.dp))
        // Counts only exact status matches; statuses outside the three named ones are sorted last
        // but not counted.
        fun ile(st: String) = sesje.count { it.status == st }
        if (sesje.isNotEmpty()) {
            // Only non-zero counts become parts, joined by " · "; for example, 2 working, 0
            // waiting and 1 finished gives "pracuje: 2 · skończyło: 1". If every window has
            // another status, the line is empty.
            val suma = listOfNotNull(
                ile("pracuje").takeIf { it > 0 }?.let { tr("pracuje: $it", "working: $it") },
                ile("czeka").takeIf { it > 0 }?.let { tr("czeka na Ciebie: $it", "waiting for you: $it") },
                ile("skonczyl").takeIf { it > 0 }?.let { tr("skończyło: $it", "finished: $it") },
            ).joinToString(" · ")
            Text(suma, color = Kawa.tekstCichy, fontSize = 14.sp, modifier = Modifier.padding(start = 4.dp))
        }
        when {
            // A non-empty brak message wins over the 12-hour empty message, and any rows are still
            // listed after it.
            ClaudeStan.brak.isNotEmpty() -> Text(ClaudeStan.brak, color = Kawa.tekstCichy, fontSize = 14.sp)
            sesje.isEmpty() -> Text(tr("Żadne okno Claude'a nie pracowało w ostatnich 12 godzinach.",
                "No Claude window has worked in the last 12 hours."), color = Kawa.tekstCichy, fontSize = 14.sp)
        }
        for (s in sesje) WierszOkna(s)
    }
}

@Composable
private fun WierszOkna(s: ClaudeStan.Sesja) {
    val praca = s.status == "pracuje"
    val czeka = s.status == "czeka"
    // The bar colour follows the same priority as the label pill: waiting, then working, then
    // everything else.
    val kolorPasek = when { czeka -> Kawa.ostrzezenie; praca -> Kawa.akcent; else -> Kawa.liniaMocna }
    // Only waiting windows get the 2 dp warning border on top of the card background.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().background(Kawa.karta, Wyglad.R_DUZY)
            .then(if (czeka) Modifier.border(2.dp, Kawa.ostrzezenie, Wyglad.R_DUZY) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.nazwa, color = Kawa.tekst, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, modifier = Modifier.weight(1f))
            s.procent?.let { Text("$it%", color = Kawa.tekst, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(start = 8.dp)) }
        }
        Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(8.dp)
            .background(Kawa.kartaMocna, RoundedCornerShape(4.dp))) {
            // Same null-to-zero fill rule as the limit bars, but with no red threshold.
            val f = (s.procent ?: 0) / 100f
            if (f > 0f) Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(kolorPasek, RoundedCornerShape(4.dp)))
        }
        val plan = s.plan
        // uk counts completed steps; jest is the index of the first in_progress step, or -1 if
        // there is none.
        val uk = plan.count { it.stan == "completed" }
        val jest = plan.indexOfFirst { it.stan == "in_progress" }
        // W pracy i przy czekaniu: numer bieżącego kroku; po zakończeniu: ile kroków ukończono.
        val krok = when {
            // An empty plan is handled first, so the plan.size - 1 below is never negative.
            plan.isEmpty() -> tr("bez listy kroków", "no step list")
            // With 5 steps, 2 completed and none in progress, jest is -1, so uk = 2 is used and
            // the label reads "krok 3 z 5"; with all 5 completed, 5 is capped at 4 and the label
            // reads "krok 5 z 5".
            praca || czeka -> tr("krok ${(if (jest >= 0) jest else uk).coerceAtMost(plan.size - 1) + 1} z ${plan.size}",
                "step ${(if (jest >= 0) jest else uk).coerceAtMost(plan.size - 1) + 1} of ${plan.size}")
            else -> tr("$uk z ${plan.size}", "$uk of ${plan.size}")
        }
        // W pracy: ile zostało; po zakończeniu: jak dawno okno się odezwało.
        val czas = when {
            // Only working windows with a known remaining-seconds value get an estimate.
            praca && s.zostaloS != null -> {
                val z = s.zostaloS
                // Under a minute shows "~1 min"; otherwise it rounds to the nearest minute, so 89
                // s gives 119/60 = 1 and 90 s gives 120/60 = 2.
                if (z < 60) tr("~1 min", "~1 min") else "~${(z + 30) / 60} min"
            }
            // Working with steps but no estimate yet.
            praca && plan.isNotEmpty() -> tr("liczę czas…", "estimating…")
            // Windows that are neither working nor waiting show their age from temu; the
            // "temu"/"ago" suffix is added only at 60 s or more.
            !praca && !czeka -> ClaudeStan.temu(s.wiekS.toLong()).let { if (s.wiekS >= 60) tr("$it temu", "$it ago") else it }
            else -> null
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null czas (waiting, or working with no plan) is dropped, leaving only the step
            // text.
            Text(listOfNotNull(krok, czas).joinToString(" · "), color = Kawa.tekstCichy, fontSize = 13.sp,
                modifier = Modifier.weight(1f))
            // The Triple unpacks into the pill text, its background and its text colour.
            val (napis, kolor, ink) = when {
                czeka -> Triple(tr("⏸ czeka na Ciebie", "⏸ waiting for you"), Kawa.ostrzezenie.copy(alpha = 0.15f), Kawa.ostrzezenie)
                praca -> Triple(tr("● pracuje", "● working"), Kawa.ok.copy(alpha = 0.15f), Kawa.ok)
                else -> Triple(tr("✓ skończył", "✓ finished"), Kawa.kartaMocna, Kawa.tekstCichy)
            }
            Text(napis, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(kolor, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
        }
        // The waiting reason is shown only for waiting windows that have one.
        if (czeka && s.czeka.isNotEmpty())
            Text(tr("czeka: ", "waiting: ") + s.czeka, color = Kawa.ostrzezenie, fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp))
        // The jest >= 0 guard keeps plan[jest] in range, and the step text is shown only while the
        // window is active.
        if ((praca || czeka) && jest >= 0)
            Text(plan[jest].tresc, color = Kawa.tekst, fontSize = 13.sp, maxLines = 2,
                modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun Notatki() {
    // Plain remember, so the notes start collapsed again once this card leaves composition.
    var pokaz by remember { mutableStateOf(false) }
    Karta {
        Row(modifier = Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Notatki Researchera", "Researcher's notes"), color = Kawa.tekst, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.Top) {
                MalyPrzycisk(if (pokaz) tr("Zwiń", "Collapse") else tr("Pokaż", "Show"), Modifier.width(96.dp),
                    klik = { pokaz = !pokaz; if (pokaz) ClaudeStan.notatkiPobierz() })
            }
        }
        if (pokaz) {
            // notatkiInfo is drawn above the list when non-empty, before any notes have loaded.
            if (ClaudeStan.notatkiInfo.isNotEmpty()) Text(ClaudeStan.notatkiInfo, color = Kawa.tekstCichy, fontSize = 13.sp)
            for (n in ClaudeStan.notatki) {
                Row(modifier = Modifier.fillMaxWidth().height(46.dp), verticalAlignment = Alignment.Top) {
                    // Each note becomes a button labelled with its title, and a tap hands that
                    // note to czytaj.
                    MalyPrzycisk(n.title, Modifier.weight(1f), klik = { ClaudeStan.czytaj(n) })
                }
            }
        }
    }
}

@Composable
private fun Czytnik(tytul: String, tresc: String) {
    // Back or an outside tap clears czytana, and EkranClaude then stops composing Czytnik, which
    // removes the dialog.
    Dialog(onDismissRequest = { ClaudeStan.czytana = null },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxSize().background(Kawa.tlo).padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth().height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tytul, color = Kawa.tekst, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, modifier = Modifier.weight(1f))
                Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.Top) {
                    // Copies the raw tresc, including the # and ** markers that the view below
                    // strips.
                    MalyPrzycisk(tr("Kopiuj", "Copy"), Modifier.width(90.dp), klik = {
                        Sterowanie.naTelefon(tresc); Sterowanie.pokaz(tr("Skopiowane ✓", "Copied ✓"))
                    })
                }
                Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.Top) {
                    MalyPrzycisk(tr("Zamknij", "Close"), Modifier.width(96.dp), true,
                        klik = { ClaudeStan.czytana = null })
                }
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)
                    .verticalScroll(rememberScrollState())) {
                // lekkie formatowanie Markdown: nagłówki i pogrubienia, bez pełnego parsera
                for (linia in tresc.lines().take(4000)) {
                    // Leading '#' characters are counted after trimming indentation, so "  ##
                    // Plan" counts 2.
                    val hash = linia.trimStart().takeWhile { it == '#' }.length
                    when {
                        // Heading size is 20 − 1.5·hash: one # gives 18.5 sp, three give 15.5 sp
                        // and six give 11 sp; seven or more fall through to plain text, and a
                        // heading needs no space after the #s.
                        hash in 1..6 -> Text(linia.trimStart().drop(hash).trim(), color = Kawa.tekst,
                            fontSize = (20 - hash * 1.5).sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 10.dp, bottom = 2.dp))
                        // A blank line becomes a 6 dp spacer rather than an empty Text.
                        linia.isBlank() -> Box(Modifier.height(6.dp))
                        else -> Text(linia.replace("**", ""), color = Kawa.tekst, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}
