/*
 * Draws a compact Compose button that shrinks slightly while pressed, with either a plain rounded
 * background or a patterned one from kosteczka, and shows either an icon alone or a row with an
 * optional icon and a label. A remembered press flag drives the animated scale. Clicks reach the
 * caller through rememberUpdatedState, so the pointer coroutines, which restart only when napis
 * changes, still call the current klik. There are two input paths: a tap detector used when
 * przewija is set, and a raw pointer loop that clicks on touch-down otherwise.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Mały przycisk z animacją wciśnięcia, obsługą dotyku, tłem oraz opcjonalną ikoną i etykietą. */
@Composable
fun MalyPrzycisk(
    napis: String,
    modifier: Modifier,
    wl: Boolean = false,
    ikona: String? = Wyglad.ikonaNapisu(napis),
    tlo: Color? = null,
    tylkoIkona: Boolean = false,
    przewija: Boolean = false,
    kostka: Boolean = false,
    klik: () -> Unit,
) {
    // Przycisk lekko kurczy się pod palcem.
    val wcisniety = remember { mutableStateOf(false) }
    // Without this wrapper, a new klik passed on recomposition with the same napis would not reach
    // the already running pointerInput block, which would keep calling the old lambda.
    val aktualnyKlik = rememberUpdatedState(klik)
    // Eases toward 0.96 while wcisniety is true and back to 1 when it clears, so the size change
    // is animated rather than instant.
    val skala by animateFloatAsState(
        targetValue = if (wcisniety.value) 0.96f else 1f,
        label = "wcisniecie",
    )
    // The content colour follows the background: the accent-contrast colour when wl puts the
    // button on Kawa.akcent, otherwise the normal text colour.
    val naAkcencie = if (wl) Kawa.naAkcencie else Kawa.tekst
    val reagowanie = modifier
        .fillMaxHeight()
        .graphicsLayer {
            // Scaling inside graphicsLayer changes only how the button is drawn, so its layout
            // size and its neighbours stay put while it shrinks.
            scaleX = skala
            scaleY = skala
        }
        .then(
            // Kostka daje wzorzyste tło komórkowe, w przeciwnym razie pełne tło.
            if (kostka) {
                // obrys is true only when the button is neither highlighted nor given a
                // custom tlo, that is, on the default kartaMocna fill.
                Modifier.kosteczka(
                    kolor = if (wl) Kawa.akcent else (tlo ?: Kawa.kartaMocna),
                    ksztalt = Wzor.przycisk(44.dp),
                    obrys = !wl && tlo == null,
                )
            } else {
                // Uses the same colour choice as the patterned branch: wl overrides tlo, and a
                // null tlo falls back to kartaMocna.
                Modifier.background(
                    if (wl) Kawa.akcent
                    else (tlo ?: Kawa.kartaMocna),
                    Wyglad.R_PELNY,
                )
            },
        )
        .then(
            // Przy przewijaniu klik rozpoznaje detektor tapnięć; inaczej zdarzenia wskaźnika
            // obsługiwane są bezpośrednio.
            if (przewija) {
                Modifier.pointerInput(napis) {
                    // The click fires in onTap, on release, after a short vibration. The press
                    // flag is reset after tryAwaitRelease whether the gesture ended in a release
                    // or was cancelled.
                    detectTapGestures(
                        onPress = {
                            wcisniety.value = true
                            tryAwaitRelease()
                            wcisniety.value = false
                        },
                        onTap = {
                            Sterowanie.wibruj(10)
                            aktualnyKlik.value()
                        },
                    )
                }
            } else {
                Modifier.pointerInput(napis) {
                    awaitPointerEventScope {
                        while (true) {
                            // Only the first pointer change is examined, and events with no
                            // changes are skipped.
                            val zmiana = awaitPointerEvent().changes.firstOrNull() ?: continue
                            // Here the click fires immediately on touch-down, not on release, and
                            // without the vibration used in the other path.
                            if (zmiana.changedToDown()) {
                                wcisniety.value = true
                                aktualnyKlik.value()
                            } else if (zmiana.changedToUp()) {
                                wcisniety.value = false
                            }
                        }
                    }
                }
            },
        )
    Box(
        modifier = reagowanie,
        contentAlignment = Alignment.Center,
    ) {
        // The icon is shown alone only when ikona is non-null and either tylkoIkona is set or
        // Wyglad.samaIkona says so for napis. A null ikona always leads to the label row.
        if (ikona != null && (tylkoIkona || Wyglad.samaIkona(napis))) {
            Ik(ikona, naAkcencie)
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (ikona != null) {
                    Ik(ikona, naAkcencie, rozmiar = 18.dp)
                }
                // With kostka set, the label uses NapisBezCiecia. Otherwise it is a single-line
                // Text truncated with an ellipsis.
                if (kostka) {
                    NapisBezCiecia(
                        etykieta(napis),
                        naAkcencie,
                        sp = 14f,
                        weight = FontWeight.SemiBold,
                    )
                } else {
                    Text(
                        etykieta(napis),
                        color = naAkcencie,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
