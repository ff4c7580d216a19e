/*
 * Draws the TV-mode tab bar with two or three tabs, stacked vertically or laid out horizontally. A
 * list of label, icon and action triples is built from login state. One shared item lambda renders
 * any entry by index, and the outer Box places the entries as equal-weight cells. Tab actions
 * change shared Tv and Sterowanie state, and the TV tab is always drawn as active.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Belka zakladek trybu TV: Komputer/Wyjdz, TV oraz (po zalogowaniu) Ustawienia,
 * ulozone pionowo albo poziomo.
 */
@Composable
private fun ZakladkiTv(
    modifier: Modifier,
    pionowa: Boolean,
) {
    // The square style takes both shapes from Opcje. Otherwise the bar radius is 28dp when
    // vertical and 32dp when horizontal, and tabs get 26dp.
    val kwadrat = Opcje.wyspaKsztalt == "kwadrat"
    val r = if (kwadrat) Opcje.wyspaR
    else RoundedCornerShape(if (pionowa) 28.dp else 32.dp)
    val rPast = if (kwadrat) Opcje.pastylkaR
    else RoundedCornerShape(26.dp)
    val mat = Mat.teraz(Kawa.wyspa)
    // Order is fixed: Computer/Exit first, TV second, and Settings last only when logged in.
    val zaki = buildList<Triple<String, String, () -> Unit>> {
        // Zalogowany: wraca do sterowania komputerem; wylogowany: po prostu wychodzi.
        add(Triple(tr(if (Pilot.zalogowany) "Komputer" else "Wyjdź", if (Pilot.zalogowany) "Computer" else "Exit"),
            if (Pilot.zalogowany) "monitor" else "arrow-left") {
            // TV mode is switched off before the control message is shown.
            Tv.wylacz()
            if (Pilot.zalogowany) Sterowanie.pokaz(tr("Pad steruje komputerem", "The pad controls the computer"))
        })
        // Przelacza gorny panel, dolny idzie za nim.
        add(Triple("TV", "tv-minimal") {
            Tv.otwGora = !Tv.otwGora
            // The lower panel copies the upper one, so both are always open or both closed.
            Tv.otwDol = Tv.otwGora
            Sterowanie.wibruj(10)
        })
        if (Pilot.zalogowany) add(Triple(tr("Ustawienia", "Settings"), "settings") {
            Tv.wylacz()
            Tv.doUstawien()
        })
    }
    // The TV tab is found by matching the label "TV". That label is not passed through tr, so the
    // check works in both languages.
    val item: @Composable (Int, Modifier) -> Unit = { nr, mod ->
        val (opis, ikona, akcja) = zaki[nr]
        val aktywny = opis == "TV"
        val kol = if (aktywny) mat.aktywna else mat.ikona
        Box(mod.then(if (aktywny) Modifier.kapsula(mat, rPast) else Modifier).clip(rPast).clickable { akcja() },
            contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Wyglad.IKONA is used only when a horizontal bar shows labels; otherwise icons
                // are 24dp.
                Ik(ikona, kol, rozmiar = if (!Wyglad.bezNapisow && !pionowa) Wyglad.IKONA else 24.dp)
                if (!pionowa && !Wyglad.bezNapisow) {
                    Text(opis, color = kol, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        softWrap = false, maxLines = 1)
                }
            }
        }
    }
    Box(modifier.obudowa(mat, r).padding(6.dp), contentAlignment = Alignment.TopStart) {
        if (pionowa) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // weight(1f) gives equal space to each tab: with three tabs, each gets a third of the
            // space left after the 4dp gaps.
            zaki.indices.forEach { item(it, Modifier.weight(1f).fillMaxWidth()) }
        } else Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            zaki.indices.forEach { item(it, Modifier.weight(1f).fillMaxHeight()) }
        }
    }
}
