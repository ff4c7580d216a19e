/*
 * Holds Compose content lambdas as fields of one object, so each lambda is created once and passed
 * by reference into dialogs, buttons, text fields and settings screens. The LG and Mi Box pairing
 * prompts each combine a question lambda, a confirm button and a cancel button. Each button reads
 * its text lambda only when it is composed.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the TV screens (pairing dialogs, settings, address fields).
@OptIn(ExperimentalLayoutApi::class)
internal object ComposableSingletonsTelewizor {
    /**
     * Typed with a RowScope receiver because TextButton places its content slot in a row, so this
     * lambda can be passed directly as that content.
     */
    internal val lgPotwierdzTekst: @Composable RowScope.() -> Unit = {
        Text(tr("Tak, połącz", "Yes, connect"))
    }
    internal val lgPotwierdzPrzycisk: @Composable () -> Unit = {
        TextButton({ Tv.lgPotwierdz() }, content = lgPotwierdzTekst)
    }
    internal val lgAnulujTekst: @Composable RowScope.() -> Unit = {
        Text(tr("Nie", "No"))
    }
    internal val lgAnulujPrzycisk: @Composable () -> Unit = {
        TextButton({ Tv.lgAnuluj() }, content = lgAnulujTekst)
    }
    internal val lgPytanie: @Composable () -> Unit = {
        Text(tr("Połączyć z telewizorem LG?", "Connect to the LG TV?"))
    }
    internal val samPotwierdzTekst: @Composable RowScope.() -> Unit = {
        Text(tr("Tak, połącz", "Yes, connect"))
    }
    internal val samPotwierdzPrzycisk: @Composable () -> Unit = {
        TextButton({ Tv.samPotwierdz() }, content = samPotwierdzTekst)
    }
    internal val samAnulujTekst: @Composable RowScope.() -> Unit = {
        Text(tr("Nie", "No"))
    }
    internal val samAnulujPrzycisk: @Composable () -> Unit = {
        TextButton({ Tv.samAnuluj() }, content = samAnulujTekst)
    }
    internal val samPytanie: @Composable () -> Unit = {
        Text(tr("Połączyć z Mi Boxem?", "Connect to the Mi Box?"))
    }
    internal val podpowiedzAdresu: @Composable () -> Unit = {
        Text(tr("np. onet.pl", "e.g. onet.pl"))
    }
    /**
     * Each option is a pair of a fixed untranslated key and a translated label, so the key stays
     * the same whichever language is shown.
     */
    internal val ustawieniaPada: @Composable () -> Unit = {
        val tytul = tr("Pad w trybie TV", "Pad in TV mode")
        val kursor = "touchpad" to tr("Kursor", "Cursor")
        val strzalki = "strzalki" to tr("Strzałki", "Arrows")
        Opcja(tytul, listOf(kursor, strzalki), Tv.padTryb, { Tv.ustawPad(it) })
        // Scrolling mode only applies to LG TVs
        if (Tv.marka == "lg") {
            // This second group is composed only when the brand string equals exactly "lg"; any
            // other value, including a different case, hides it.
            val tytulLg = tr("Przewijanie na LG", "Scrolling on LG")
            val palce = "palce" to tr("Dwa palce", "Two fingers")
            val przyciski = "przyciski" to tr("Przyciski ▲▼", "Buttons ▲▼")
            Opcja(tytulLg, listOf(palce, przyciski), Tv.lgPrzew, { Tv.ustawLgPrzew(it) })
        }
    }
    /**
     * Wraps the call in a no-argument lambda so it fits a content slot.
     */
    internal val obrazNaTv: @Composable () -> Unit = {
        ObrazNaTv()
    }
    internal val laczenieReczne: @Composable () -> Unit = {
        LaczenieReczne()
    }
    internal val etykietaAdresuLg: @Composable () -> Unit = {
        Text(tr("Adres telewizora LG", "LG TV address"))
    }
    /**
     * Each found entry is destructured into id and name, so name "Salon" with id "abc" gives the
     * chip text "Salon (abc)", and tapping that chip passes "abc".
     */
    internal val znalezioneAtv: @Composable FlowRowScope.() -> Unit = {
        for ((id, name) in Tv.atvZnalezione) {
            Chip(name + " (" + id + ")", false, { Tv.atvParuj(id) })
        }
    }
    internal val etykietaAdresuAtv: @Composable () -> Unit = {
        Text(tr("Adres telewizora z Androidem", "Android TV address"))
    }
    /**
     * Asks for six characters, while the label below asks for six digits.
     */
    internal val etykietaKoduAtv: @Composable () -> Unit = {
        Text(tr("Kod z ekranu telewizora (6 znaków)", "Code from the TV screen (6 characters)"))
    }
    internal val etykietaKodu: @Composable () -> Unit = {
        Text(tr("Kod (6 cyfr)", "Code (6 digits)"))
    }
}
