/*
 * Renders the editable text field inside a card and routes all of its data through the shared Pole
 * object. Pole supplies the value, takes each edit, receives every text layout and handles the IME
 * send action. StylPola is re-fitted whenever the text or selection changes and provides the
 * visual transformation unless a password is being masked. Tapping the card, or the field gaining
 * focus, feeds the keyboard and the lamanie counter.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/* ───────── pole tekstu ───────── */

@Composable
fun PoleTekstuContent(
    modifier: Modifier, karta: Dp, systemowa: Boolean,
    kontrolkaKlawiatury: SoftwareKeyboardController?, frKlawisze: FocusRequester,
    zrodlo: MutableInteractionSource, lamanie: MutableState<Int>, maTekst: Boolean
) {
    // Kliknięcie w kartkę: poza klawiaturą systemową prosimy o fokus i pokazujemy
    // klawiaturę ekranową. Błąd przy prośbie o fokus jest pomijany.
    val klik = remember(systemowa, kontrolkaKlawiatury) {
        {
            // When systemowa is true the click does nothing, matching showKeyboardOnFocus being
            // off below, so the on-screen keyboard is never pushed over a system keyboard.
            if (!systemowa) {
                try {
                    // FocusRequester.requestFocus throws when the requester is not attached to a
                    // node; the exception is caught so the keyboard is still asked to show.
                    frKlawisze.requestFocus()
                } catch (e: Exception) {
                }
                // With a null controller the click only requests focus.
                kontrolkaKlawiatury?.show()
            }
        }
    }
    KartkaPola(modifier, karta, klik) {
        val bufor = Pole.wartosc
        val tekstBufora = bufor.text
        // Styl pola dopasowujemy ponownie przy każdej zmianie tekstu albo zaznaczenia.
        remember(tekstBufora, bufor.selection) { StylPola.dopasuj(bufor); 0 }
        // Hasło jest maskowane, dopóki nie włączono jego podglądu.
        val zamaskowane = Pole.stanPola == "haslo" && !Pole.pokazHaslo
        // Przekształcenie liczone od nowa przy zmianie tekstu, wersji stylu, klatki lub maskowania.
        val maska = zamaskowane
        // Keying on StylPola.wersja and klatka rebuilds the transformation when styling changes
        // without the text changing, for example a bump of wersja with identical text. When
        // masked, every character is drawn as a bullet instead of the styled view.
        val przeksztalcenie = remember(tekstBufora, StylPola.wersja, StylPola.klatka, maska) {
            if (maska) PasswordVisualTransformation('\u2022') else StylPola.widok()
        }
        val wzorzec = bufor.text
        LaunchedEffect(wzorzec) { }
        // The field is controlled: edits reach the screen only after Pole.zmiana stores them in
        // Pole.wartosc. Each focus event reporting focused increments lamanie.
        BasicTextField(
            value = Pole.wartosc,
            onValueChange = { Pole.zmiana(it) },
            modifier = Modifier.fillMaxWidth().focusRequester(frKlawisze).onFocusEvent { if (it.isFocused) lamanie.value++ },
            textStyle = TextStyle(
                color = Kawa.tekst, fontSize = 17.sp,
                lineHeight = 25.sp,
                letterSpacing = (-0.01).em               // lekko ciaśniej
            ),
            // Kursor w kolorze akcentu.
            cursorBrush = SolidColor(Kawa.akcent),
            // Klawiatura ekranowa pokazuje się przy fokusie tylko wtedy, gdy nie jest systemowa.
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Send,
                showKeyboardOnFocus = !systemowa
            ),
            keyboardActions = KeyboardActions(onSend = {
                if (Opcje.wysylanie == "enter") Pole.enter() else Pole.wyczysc()
            }),
            visualTransformation = przeksztalcenie,
            // Nowy układ tekstu trafia do Pole i powiadamia ZaznPola.
            onTextLayout = { Pole.uklad = it; ZaznPola.nowyUklad() },
            interactionSource = zrodlo,
            decorationBox = { wewn ->
                Box(contentAlignment = Alignment.TopStart) {
                    // Podpowiedź pod pustym polem.
                    if (maTekst && Pole.wartosc.text.isEmpty()) {
                        // The hint shares the field's font size, line height and letter spacing
                        // and the same top-start box, so it lines up with where typed text begins.
                        Text(
                            Pole.podpowiedz(),
                            color = Kawa.tekstCichy, fontSize = 17.sp, lineHeight = 25.sp,
                            letterSpacing = (-0.01).em
                        )
                    }
                    // The inner field is drawn after the hint, so it sits on top and its cursor
                    // stays visible over the placeholder.
                    wewn()
                }
            }
        )
    }
}
