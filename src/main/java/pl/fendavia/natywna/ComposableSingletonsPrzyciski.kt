/*
 * Holds composable lambdas as fields of one object, each created once with the object, so every
 * use receives the same lambda instance. Most fields show a single label chosen by tr from a
 * Polish and English pair. The sleep confirmation is built from nested fields: kartaUspienia
 * places pytanieUspienia on a card, and that column uses napisNie and
 * napisUspij as its button contents.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the button screens.
internal object ComposableSingletonsPrzyciski {
    /**
     * Passes the caller's modifier on to KomorkaPlus unchanged, so the caller controls size and
     * placement.
     */
    internal val komorkaPlus: @Composable (Modifier) -> Unit = { m ->
        KomorkaPlus(m)
    }

    /**
     * Does the same as the lambda above, but for KomorkaUstawien.
     */
    internal val komorkaUstawien: @Composable (Modifier) -> Unit = { m ->
        KomorkaUstawien(m)
    }

    /**
     * Draws the play icon in the caller's tint; the label and size are read at composition time.
     */
    internal val ikonaPusc: @Composable (Color) -> Unit = { tint ->
        IkonaPusc(tint,
            zNapisem = Opcje.zNapisem,
            mala = LocalMalaKostka.current
        )
    }

    /**
     * Lazy list item that shows a centered, muted message. It is padded 28dp from the top so it
     * sits below whatever is above it in the list.
     */
    internal val napisNicNiePasuje: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Nic nie pasuje", "Nothing matches"),
            modifier = Modifier.fillMaxWidth().padding(top = 28.dp),
            color = Kawa.tekstCichy,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Lazy list item that only adds 12dp of vertical space.
     */
    internal val odstep: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    /**
     * Draws nothing when it is invoked.
     */
    internal val pusty: @Composable () -> Unit = {
    }

    internal val etykietaNazwy: @Composable () -> Unit = {
        Text(text = tr("Nazwa na przycisku", "Button label"))
    }

    /**
     * The RowScope lambdas from here on fit the content slot of material3 buttons, and each one
     * shows a single translated label.
     */
    internal val napisWstecz: @Composable RowScope.() -> Unit = {
        Text(text = tr("Wstecz", "Back"))
    }

    internal val napisDodaj: @Composable RowScope.() -> Unit = {
        Text(text = tr("Dodaj", "Add"))
    }

    internal val napisZamknij: @Composable RowScope.() -> Unit = {
        Text(text = tr("Zamknij", "Close"))
    }

    internal val napisWklejZTelefonu: @Composable RowScope.() -> Unit = {
        Text(text = tr("Wklej z telefonu", "Paste from phone"))
    }

    internal val napisWyslij: @Composable RowScope.() -> Unit = {
        Text(text = tr("Wyślij", "Send"))
    }

    internal val napisNie: @Composable RowScope.() -> Unit = {
        Text(text = tr("Nie", "No"))
    }

    internal val napisUspij: @Composable RowScope.() -> Unit = {
        Text(text = tr("Uśpij", "Sleep"))
    }

    /**
     * The "No" button only clears Sterowanie.uspijPytanie. The "Sleep" button clears the same flag
     * first and then sends "uspij" through Sterowanie.komputer.
     */
    internal val pytanieUspienia: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(tr("Uśpić komputer?", "Put the computer to sleep?"), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Kawa.tekst)
            Text(
                text = tr("Obudzisz go tylko na komputerze (myszką albo klawiaturą).", "You can only wake it on the computer (with the mouse or keyboard)."),
                color = Kawa.tekstCichy,
                fontSize = 13.sp,
            )
            // Both buttons have weight 1f, so they split the row width equally, with 10dp between
            // them.
            Row(modifier = Modifier.padding(top = 12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FilledTonalButton(
                    onClick = { Sterowanie.uspijPytanie = false },
                    modifier = Modifier.weight(1f),
                    content = napisNie,
                )
                Button(
                    onClick = {
                        Sterowanie.uspijPytanie = false
                        Sterowanie.komputer("uspij")
                    },
                    modifier = Modifier.weight(1f),
                    content = napisUspij,
                )
            }
        }
    }

    /**
     * Shows the sleep question on a Surface with the Wzor.karta shape and the Kawa.karta color.
     */
    internal val kartaUspienia: @Composable () -> Unit = {
        Surface(shape = Wzor.karta, color = Kawa.karta, content = pytanieUspienia)
    }
}
