/*
 * Draws a small typing-edit bar. When EdycjaPola.otwarte is false it shows only a round expand
 * button. Otherwise it shows a row of buttons that switch to cursor mode, flip
 * Opcje.padNaGorzePisz, collapse the bar, toggle bold, italic and underline, and toggle the pin.
 * Every button is a Guzik, which vibrates briefly and runs its action when the finger lifts.
 * Flipped settings are saved at once with Opcje.zapisz under the same key name.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// EdycjaPola.kt — mini-pasek edycji pisania: zwinięty pokazuje tylko przycisk rozwijający,
// rozwinięty daje kursor, przełączenie strony, zwinięcie, style B/I/U i pinezkę.

@Composable
private fun Guzik(szer: Int, wl: Boolean, klik: () -> Unit, co: @Composable (Color) -> Unit) {
    // pointerInput(Unit) never restarts its coroutine, so rememberUpdatedState lets it call the
    // latest lambda rather than the one captured at first composition.
    val klikTeraz by rememberUpdatedState(klik)
    Box(
        modifier = Modifier.size(szer.dp, 36.dp)
            .background(if (wl) Kawa.akcent else Color.Transparent, Wyglad.R_PELNY)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        for (zm in awaitPointerEvent().changes) {
                            // The action fires only on the release edge (previousPressed true,
                            // pressed false), so a long hold triggers it once.
                            if (!zm.pressed && zm.previousPressed) { Sterowanie.wibruj(10); klikTeraz() }
                            // Every change is consumed, so parent gesture handlers do not also
                            // react to touches on the button.
                            zm.consume()
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) { co(if (wl) Kawa.naAkcencie else Kawa.tekst) }
}

@Composable
fun EdycjaPisania(modifier: Modifier = Modifier) {
    if (!EdycjaPola.otwarte) {
        // zwinięte: tylko przycisk rozwijający panel
        Box(modifier = Modifier.size(44.dp).background(Kawa.karta.copy(alpha = 0.9f), CircleShape),
            contentAlignment = Alignment.Center) {
            Guzik(44, false, { EdycjaPola.otwarte = true }) { KhIkona("ZWIN", 24.dp, it) }
        }
        // The early return means the caller's modifier is applied only to the expanded row.
        return
    }
    // styl is a bit mask where 1 is bold, 2 italic and 4 underline, so a value of 5 highlights B
    // and U.
    val styl = StylPola.aktywne
    Row(
        modifier = modifier.background(Kawa.karta.copy(alpha = 0.95f), Wyglad.R_PELNY).padding(4.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        // The current word is finished before Sterowanie switches to "mysz" mode.
        Guzik(36, false, { AutoKor.koniecSlowa(); Sterowanie.ustawTryb("mysz") }) { KhIkona("KURSOR", 24.dp, it) }
        Guzik(36, false, {
            Opcje.padNaGorzePisz = !Opcje.padNaGorzePisz
            Opcje.zapisz("padNaGorzePisz", Opcje.padNaGorzePisz)
        }) { KhIkona("PRZELACZ", 24.dp, it) }
        Guzik(36, false, { EdycjaPola.otwarte = false }) { KhIkona("ZWIN", 24.dp, it) }
        fun przelaczStyl(litera: String) {
            // Any letter other than "b" or "i" maps to bit 4, so "u" toggles underline.
            StylPola.przelacz(if (litera == "b") 1 else if (litera == "i") 2 else 4)
            AutoKor.reset()
            Sterowanie.keys(listOf("ctrl", litera))
            Pole.odNowa()
            if (!Opcje.edycjaPin) EdycjaPola.otwarte = false   // bez pinezki panel się zamyka
        }
        Guzik(36, styl and 1 != 0, { przelaczStyl("b") }) { KhLitera("B", 18.dp, it) }
        Guzik(36, styl and 2 != 0, { przelaczStyl("i") }) { KhLitera("I", 18.dp, it) }
        Guzik(36, styl and 4 != 0, { przelaczStyl("u") }) { KhLitera("U", 18.dp, it) }
        // While pinned, a style toggle leaves the panel open.
        Guzik(36, Opcje.edycjaPin, {
            Opcje.edycjaPin = !Opcje.edycjaPin
            Opcje.zapisz("edycjaPin", Opcje.edycjaPin)
        }) { KhIkona("PIN", 20.dp, it) }
    }
}

/** Ikona paska edycji: ZWIN (tekst), KURSOR (wskaźnik myszy), PRZELACZ (strzałki góra–dół), PIN (pinezka). */
@Composable
private fun KhIkona(nazwa: String, rozmiar: Dp, kolor: Color) {
    val ik = when (nazwa) {
        "ZWIN" -> "type"
        "KURSOR" -> "mouse-pointer"
        "PRZELACZ" -> "arrow-up-down"
        "PIN" -> "pin"
        else -> return
    }
    Ik(ik, kolor, rozmiar = rozmiar)
}

/** Litera stylu: B pogrubiona, I pochyła, U podkreślona, w wysokości [rozmiar]. */
@Composable
private fun KhLitera(litera: String, rozmiar: Dp, kolor: Color) {
    val sp = with(LocalDensity.current) { rozmiar.toSp() }
    Text(
        litera, color = kolor, fontSize = sp,
        fontWeight = if (litera == "B") FontWeight.Black else FontWeight.SemiBold,
        fontStyle = if (litera == "I") FontStyle.Italic else null,
        textDecoration = if (litera == "U") TextDecoration.Underline else null,
    )
}
