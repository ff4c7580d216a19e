/*
 * Handles the native screen's edge gestures, its return button and its bottom tab bar. The pointer
 * loop in krawedzie reads Opcje and Sterowanie flags to decide which edge swipes are live. It then
 * toggles typing mode or flips the pad position and saves the change through Opcje.zapisz. The tab
 * helpers pass the stored menu list, its fields and the simple-profile flag to MenuDolne, and
 * reordering writes the new order back with Opcje.zapiszMenu.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Klawisze
import pl.fendavia.lacze.MenuDolne
import kotlin.math.abs

/** Gest od krawędzi ekranu: przeciągnięcie od lewej krawędzi przełącza pisanie,
 *  od prawej przenosi pad na górę albo na dół. Za krótkie albo zbyt pionowe przeciągnięcie nic nie robi. */
internal suspend fun PointerInputScope.krawedzie(pad: () -> Rect) {
    // A touch counts as an edge touch if it starts within 22 dp of a side edge, and the swipe must
    // then travel at least 50 dp inward.
    val kraw = 22.dp.toPx()
    val prog = 50.dp.toPx()
    awaitPointerEventScope {
        while (true) {
            val zdarzenie = awaitPointerEvent(PointerEventPass.Initial)
            // Only a fresh press starts a gesture; moves of a finger that is already down are
            // skipped.
            val zmiana = zdarzenie.changes.firstOrNull { it.pressed && !it.previousPressed } ?: continue
            // A press made while another finger is down is ignored, so multi-touch never triggers
            // the gesture.
            if (zdarzenie.changes.count { it.pressed } != 1) continue
            val x = zmiana.position.x
            val normalna = x <= kraw && Opcje.krawedz
            // When the strip option is on and typing is off, a right-edge press that lands inside
            // the pad rectangle is left to the pad.
            val przejscie = x >= size.width - kraw && Opcje.krawedzPrawa &&
                (!Opcje.pas || Sterowanie.pisanie || !pad().contains(zmiana.position))
            if (!normalna && !przejscie) continue
            // Consuming the press in the Initial pass marks it as used before child handlers see
            // it.
            zmiana.consume()
            var dx = 0f; var dy = 0f
            // Śledzi palec, aż zostanie puszczony, zniknie ze zdarzenia albo minie 3 s bez zdarzenia
            while (true) {
                // On timeout ev is null, so the loop ends with the last measured dx and dy.
                val ev = withTimeoutOrNull(3000) { awaitPointerEvent() }
                val s = ev?.changes?.firstOrNull { it.id == zmiana.id }
                if (s != null) {
                    dx = s.position.x - zmiana.position.x; dy = s.position.y - zmiana.position.y
                    s.consume()
                    if (s.pressed) continue
                }
                break
            }
            // Flipping the sign makes inward motion positive for both edges: a right-edge swipe
            // with dx = -80 px gives wstecz = 80.
            val wstecz = if (przejscie) -dx else dx
            // If prog is 50 px, that swipe fires when abs(dy) is under 80, and is dropped at dy =
            // 90 as too vertical.
            if (wstecz < prog || abs(dy) >= wstecz) continue
            Sterowanie.wibruj(15)
            if (normalna) {
                Sterowanie.ustawPisanie(!Sterowanie.pisanie)
            } else if (Sterowanie.pisanie) {
                Opcje.padNaGorzePisz = !Opcje.padNaGorzePisz; Opcje.zapisz("padNaGorzePisz", Opcje.padNaGorzePisz)
            } else {
                Opcje.padNaGorze = !Opcje.padNaGorze; Opcje.zapisz("padNaGorze", Opcje.padNaGorze)
            }
        }
    }
}

/** Przycisk: strzałka + kursor + „Pad" -> wraca na pilota. */
@Composable
internal fun PowrotNaPilota(modifier: Modifier) {
    Row(
        modifier.height(48.dp).obudowa(Mat.wyspowy(), Wzor.wyspa)
            .clickable { Sterowanie.wibruj(10); Sterowanie.ekran = "pilot" }
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Ik("chevron-left", Kawa.wyspaTekst, rozmiar = 20.dp)
        Ik("mouse-pointer", Kawa.wyspaTekst, rozmiar = 20.dp)
        Text(tr("Pad", "Pad"), color = Kawa.wyspaTekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

internal val prostyProfil: Boolean get() = Pilot.profil == "prosty"

internal fun zakladkiWybrane(): List<String> = MenuDolne.widoczne(Opcje.menuLista, Opcje.menuPola, prostyProfil)

fun zakladki(): List<String> = MenuDolne.pasek(Opcje.menuLista, Opcje.menuPola, prostyProfil)

/** Zamienia miejscami dwie zakładki; "pilot" i "wiecej" zostają na swoich miejscach. */
fun przestawZakladke(z: String, na: String) {
    // Swaps that involve "pilot" or "wiecej", or that swap a tab with itself, are refused.
    if (z == na || z in setOf("pilot", "wiecej") || na in setOf("pilot", "wiecej")) return
    val m = Opcje.menuWybrane().toMutableList()
    val a = m.indexOf(z); val b = m.indexOf(na)
    // If either id is missing from the stored order, nothing changes.
    if (a < 0 || b < 0) return
    m[a] = na; m[b] = z
    Opcje.zapiszMenu(m)
}

/**
 * "wiecej" is labelled Options only when ile exceeds 5; ids starting with "@" go to Reszta.napis,
 * and others use Klawisze.EKRANY or fall back to the raw id.
 */
internal fun napisZakladki(id: String, ile: Int): String = when (id) {
    "tv" -> "TV"
    "power" -> "Boards"
    "wiecej" -> if (ile > 5) tr("Opcje", "Options") else tr("Ustawienia", "Settings")
    "schowek" -> tr("Schowek", "Clipboard")
    else -> if (id.startsWith("@")) Reszta.napis(id) else (Klawisze.EKRANY[id] ?: id)
}

/**
 * Wyspa: dolny pasek zakładek (pionowy przy ekranie poziomym). Pastylka stoi pod zakładką
 * bieżącego ekranu albo pod tą, nad którą jest palec; dotyk obsługuje obsluzDotyk, trzymanie
 * otwiera DymekZakladki, a w edycji stuknięcie otwiera OknoWymiany.
 */
@Composable
fun Wyspa(modifier: Modifier, pionowa: Boolean) {
    val lista = zakladki()
    // Ile razy otwarto każdą zakładkę; zmiana licznika odtwarza jej animację.
    val ruchy = remember { mutableStateMapOf<String, Int>() }
    // Prostokąty zakładek we współrzędnych korzenia, do trafiania palcem i do pastylki.
    val miejsca = remember { mutableStateMapOf<String, Rect>() }
    val podPalcem = remember { mutableStateOf<String?>(null) }
    val trzymaZ = remember { mutableStateOf<String?>(null) }
    val dymekZ = remember { mutableStateOf<String?>(null) }
    val mat = Mat.wyspowy()
    val ksztalt = Opcje.wyspaR
    // Bieżąca zakładka: Boards to narzędzie, nie ekran, więc jest wybrana, gdy narzędzie jest otwarte.
    val biezaca = if (Sterowanie.narzedzie == "power") "power" else Sterowanie.ekran
    val wybrana = podPalcem.value ?: biezaca
    Box(
        modifier
            .onGloballyPositioned { wyspaKorzen = it.positionInRoot() }
            .obudowa(mat, ksztalt)
            .pointerInput(Unit, kartaRosnieDotyk)
            .pointerInput(Unit) { awaitPointerEventScope { obsluzDotyk(ruchy, miejsca, podPalcem, trzymaZ, dymekZ) } },
    ) {
        Pastylka(miejsca[wybrana], podPalcem.value != null, Kawa.akcent, Opcje.pastylkaR, mat)
        val zakladka: @Composable (String, Modifier) -> Unit = { id, m ->
            val wl = id == wybrana
            val kolor = if (wl) mat.aktywna else mat.ikona
            Column(
                m.onGloballyPositioned { miejsca[id] = it.boundsInRoot() }
                    .graphicsLayer { if (trzymaZ.value == id) { scaleX = 0.9f; scaleY = 0.9f } },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Ik(Wyglad.ikonaZakladki(id), kolor, ruchZakladki(id, ruchy[id] ?: 0), 22.dp)
                // Napisy tylko w poziomym pasku, gdy opcje je pokazują.
                if (!pionowa && Opcje.zNapisem) {
                    Text(
                        napisZakladki(id, lista.size), color = kolor, fontSize = 10.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
        if (pionowa) {
            Column(Modifier.fillMaxSize().padding(4.dp)) {
                for (id in lista) zakladka(id, Modifier.weight(1f).fillMaxWidth())
            }
        } else {
            Row(Modifier.fillMaxSize().padding(4.dp)) {
                for (id in lista) zakladka(id, Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
    dymekZ.value?.let { id -> DymekZakladki(id) { dymekZ.value = null } }
    wymienZ?.let { id -> OknoWymiany(id) { wymienZ = null } }
}
