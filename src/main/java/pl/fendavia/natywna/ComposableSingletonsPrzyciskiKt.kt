/*
 * Holds composable lambdas as fields of one object, each created once with the object, so every
 * use receives the same lambda instance. Most fields show a single label chosen by tr from a
 * Polish and English pair. The sleep confirmation is built from nested fields: lambda$1675668436
 * places lambda$_1846806225 on a card, and that column uses lambda$1768055043 and
 * lambda$2145143077 as its button contents.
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
internal object `ComposableSingletons$PrzyciskiKt` {
    /**
     * Passes the caller's modifier on to KomorkaPlus unchanged, so the caller controls size and
     * placement.
     */
    internal val `lambda$_1168796553`: @Composable (Modifier) -> Unit = { m ->
        KomorkaPlus(m)
    }

    /**
     * Does the same as the lambda above, but for KomorkaUstawien.
     */
    internal val `lambda$_3884626`: @Composable (Modifier) -> Unit = { m ->
        KomorkaUstawien(m)
    }

    /**
     * Draws the play icon in the caller's tint; the label and size are read at composition time.
     */
    internal val `lambda$1881554277`: @Composable (Color) -> Unit = { tint ->
        IkonaPusc(tint,
            zNapisem = Opcje.zNapisem,
            mala = LocalMalaKostka.current
        )
    }

    /**
     * Lazy list item that shows a centered, muted message. It is padded 28dp from the top so it
     * sits below whatever is above it in the list.
     */
    internal val `lambda$_1821025276`: @Composable LazyItemScope.() -> Unit = {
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
    internal val `lambda$590311602`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    /**
     * Draws nothing when it is invoked.
     */
    internal val `lambda$_273993425`: @Composable () -> Unit = {
    }

    internal val `lambda$632553462`: @Composable () -> Unit = {
        Text(text = tr("Nazwa na przycisku", "Button label"))
    }

    /**
     * The RowScope lambdas from here on fit the content slot of material3 buttons, and each one
     * shows a single translated label.
     */
    internal val `lambda$_342769646`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Wstecz", "Back"))
    }

    internal val `lambda$_511904720`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Dodaj", "Add"))
    }

    internal val `lambda$1330849927`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Zamknij", "Close"))
    }

    internal val `lambda$_340783109`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Wklej z telefonu", "Paste from phone"))
    }

    internal val `lambda$_481489763`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Wyślij", "Send"))
    }

    internal val `lambda$1768055043`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Nie", "No"))
    }

    internal val `lambda$2145143077`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Uśpij", "Sleep"))
    }

    /**
     * The "No" button only clears Sterowanie.uspijPytanie. The "Sleep" button clears the same flag
     * first and then sends "uspij" through Sterowanie.komputer.
     */
    internal val `lambda$_1846806225`: @Composable () -> Unit = {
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
                    content = `lambda$1768055043`,
                )
                Button(
                    onClick = {
                        Sterowanie.uspijPytanie = false
                        Sterowanie.komputer("uspij")
                    },
                    modifier = Modifier.weight(1f),
                    content = `lambda$2145143077`,
                )
            }
        }
    }

    /**
     * Shows the sleep question on a Surface with the Wzor.karta shape and the Kawa.karta color.
     */
    internal val `lambda$1675668436`: @Composable () -> Unit = {
        Surface(shape = Wzor.karta, color = Kawa.karta, content = `lambda$_1846806225`)
    }
}
