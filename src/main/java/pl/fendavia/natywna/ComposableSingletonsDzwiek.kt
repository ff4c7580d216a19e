/*
 * Builds the speaker-picker panel as fixed composable lambdas that are created once and reused.
 * The panel shows a title, a hint, a scrollable row for each device in DzwiekStan.lista, an
 * optional status message and a close button. Tapping a row hands that device to
 * DzwiekStan.wybierz, and the rows are redrawn from each device's aktywne flag. All state is read
 * from and written to DzwiekStan, so this file keeps none of its own.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Urzadzenie

internal object ComposableSingletonsDzwiek {
    /**
     * Outer card for the panel. It reads zawartoscGlosnikow only when composed, so that property
     * being declared further down causes no uninitialised access.
     */
    val oknoGlosnikow: @Composable () -> Unit = {
        Surface(
            shape = Wyglad.R_DUZY,
            color = Kawa.karta,
            content = zawartoscGlosnikow,
        )
    }

    /**
     * Label for the close button, typed as a RowScope lambda so it can be passed as TextButton
     * content.
     */
    val tekstZamknij: @Composable RowScope.() -> Unit = {
        Text(tr("Zamknij", "Close"))
    }

    val zawartoscGlosnikow: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = tr(
                    "Głośniki",
                    "Speakers",
                ),
                color = Kawa.tekst,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = tr(
                    "Gdzie ma grać komputer. Każde urządzenie pamięta swoją głośność.",
                    "Where the computer should play sound. Each device remembers its own volume.",
                ),
                color = Kawa.tekstCichy,
                fontSize = 13.sp,
            )
            // Caps the list at 360 dp and scrolls anything taller. Rows are at least 48 dp with 6
            // dp gaps, so six rows take 318 dp and fit, while seven take 372 dp and scroll.
            Column(
                modifier = Modifier.heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // An empty list draws no rows, and the close button still stays reachable.
                for (urzadzenie: Urzadzenie in DzwiekStan.lista) {
                    val aktywne = urzadzenie.aktywne
                    // The active device gets the accent colour at 16% alpha as its background, and
                    // every other device gets the plain background.
                    val tlo = if (aktywne) Kawa.akcent.copy(alpha = .16f) else Kawa.tlo
                    // The whole row is the tap target, at least 48 dp tall. Selection only calls
                    // wybierz, and the highlight follows from aktywne on the next composition.
                    Surface(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .clickable { DzwiekStan.wybierz(urzadzenie) },
                        shape = Wyglad.R_MALY,
                        color = tlo,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Ik(
                                nazwa = if (aktywne) "check" else "volume-2",
                                kolor = if (aktywne) Kawa.akcent else Kawa.tekstCichy,
                                rozmiar = 22.dp,
                            )
                            Text(
                                text = urzadzenie.nazwa,
                                modifier = Modifier.weight(1f),
                                color = if (aktywne) Kawa.akcent else Kawa.tekst,
                                fontSize = 15.sp,
                                fontWeight = if (aktywne) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
            // The message line takes no space while komunikat is empty. When zly is set, it is
            // drawn in the error colour.
            if (DzwiekStan.komunikat.isNotEmpty()) Text(
                text = DzwiekStan.komunikat,
                color = if (DzwiekStan.zly) Kawa.blad else Kawa.tekstCichy,
                fontSize = 13.sp,
            )
            // Closing only clears DzwiekStan.okno, and whatever shows this panel is left to react
            // to that flag.
            TextButton(
                onClick = { DzwiekStan.okno = false },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                content = tekstZamknij,
            )
        }
    }
}
