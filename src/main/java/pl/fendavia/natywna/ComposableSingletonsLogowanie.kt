/*
 * Holds fixed composable lambdas, mostly Text labels for button rows plus one back-arrow icon.
 * Each label passes a Polish and an English wording to tr, so the choice between them is left to
 * tr rather than made here. Because every lambda is a val of a single object, each caller reuses
 * the same instance on every recomposition instead of building a new one.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsLogowanie {
    /**
     * If Ikony.ik returns null, this lambda emits nothing and leaves its slot empty instead of
     * failing. Otherwise the icon is drawn at 28 dp, tinted with Kawa.tekst, and described with
     * the back wording.
     */
    internal val ikonaWroc: @Composable (() -> Unit) = {
        // The icon is only drawn when the icon set provides it
        val vector = Ikony.ik("chevron-left")
        if (vector != null) {
            Icon(vector, tr("Wróć", "Back"), Modifier.size(28.dp), Kawa.tekst)
        }
    }
    internal val napisPolacz: @Composable (RowScope.() -> Unit) = {
        Text(tr("Połącz", "Connect"), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    internal val napisPozaDomemPogrubiony: @Composable (RowScope.() -> Unit) = {
        Text(tr("Jestem poza domem", "I'm away from home"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val napisZglosBlad: @Composable (RowScope.() -> Unit) = {
        Text(
            tr("Nie łączy się? Zgłoś błąd", "Can't connect? Report a problem"),
            color = Kawa.akcent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * This has the same wording as the label above, but at the default weight rather than
     * SemiBold, so the two buttons differ only in emphasis.
     */
    internal val napisPozaDomem: @Composable (RowScope.() -> Unit) = {
        Text(tr("Jestem poza domem", "I'm away from home"), fontSize = 16.sp)
    }
    internal val napisWpiszAdres: @Composable (RowScope.() -> Unit) = {
        Text(tr("Wpisz adres i PIN", "Enter address and PIN"), fontSize = 16.sp)
    }
    internal val napisZeskanujKod: @Composable (RowScope.() -> Unit) = {
        Text(tr("Zeskanuj kod", "Scan code"), fontSize = 16.sp)
    }
    internal val etykietaAdresu: @Composable (() -> Unit) = {
        Text(tr("Adres komputera", "Computer address"))
    }
    /**
     * This literal and the PIN label below skip tr, so they read the same in both languages.
     */
    internal val podpowiedzAdresu: @Composable (() -> Unit) = {
        Text("192.168.1.10")
    }
    internal val etykietaPin: @Composable (() -> Unit) = {
        Text("PIN")
    }
    /**
     * The wording is picked from Pilot.trwa each time this lambda composes: the connecting text
     * while that flag is true, the connect text otherwise.
     */
    internal val napisLaczenia: @Composable (RowScope.() -> Unit) = {
        Text(
            if (Pilot.trwa) tr("Łączę…", "Connecting…") else tr("Połącz", "Connect"),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
    internal val napisWroc: @Composable (RowScope.() -> Unit) = {
        Text(tr("Wróć", "Back"), fontSize = 16.sp)
    }
    /**
     * This label is centred so that the longer wording stays balanced when it wraps inside the
     * row.
     */
    internal val napisPolaczPozaDomem: @Composable (RowScope.() -> Unit) = {
        Text(
            tr("Połącz ten telefon z Poza domem", "Set up this phone for Away from home"),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
    internal val napisRozlacz: @Composable (RowScope.() -> Unit) = {
        Text(tr("Rozłącz", "Disconnect"), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    internal val napisMojKomputer: @Composable (RowScope.() -> Unit) = {
        Text(tr("To mój komputer", "This is my computer"), fontWeight = FontWeight.Bold)
    }
    internal val napisAnuluj: @Composable (RowScope.() -> Unit) = {
        Text(tr("Nie, anuluj", "No, cancel"))
    }
    internal val napisZmienUrzadzenie: @Composable (RowScope.() -> Unit) = {
        Text(tr("Zmień urządzenie", "Change device"), fontSize = 15.sp)
    }
}
