/*
 * Holds fixed composable pieces for the TV browser screen: bilingual Polish/English texts chosen
 * by tr, icons drawn by Ik in Kawa colours, and the prompt that explains capturing only the
 * browser's sound so it can play on the TV.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * No value here captures local state, so one shared instance can serve every use. Each receiver
 * type must match the slot it fills: RowScope values go where row content is expected, the
 * BoxScope icon goes into a box, and the rest go into slots without a receiver.
 */
internal object ComposableSingletonsPrzegladarkaTv {

    // PrzegladarkaTv.kt:500
    internal val etykietaAdresu: @Composable () -> Unit =
        { Text(tr("Adres", "Address"), fontSize = 14.sp) }

    // PrzegladarkaTv.kt:501
    internal val ikonaSzukaj: @Composable () -> Unit =
        { Ik("search", Kawa.tekstCichy, rozmiar = 18.dp) }

    // PrzegladarkaTv.kt:580
    internal val napisDalej: @Composable RowScope.() -> Unit =
        { Text(tr("Dalej", "Continue")) }

    // PrzegladarkaTv.kt:581
    internal val napisZTelefonu: @Composable RowScope.() -> Unit =
        { Text(tr("Z telefonu", "From phone")) }

    // PrzegladarkaTv.kt:578
    internal val tytulDzwieku: @Composable () -> Unit =
        { Text(tr("Dźwięk na telewizor?", "Play sound on the TV?")) }

    // PrzegladarkaTv.kt:579
    internal val opisDzwieku: @Composable () -> Unit = {
        Text(tr(
            "Strona gra dźwięk. Żeby leciał z telewizora, Android zapyta teraz o „udostępnianie”: " +
                "bierzemy tylko dźwięk tej przeglądarki, bez ekranu i bez mikrofonu.",
            "The page is playing sound. To play it from the TV, Android will now ask about " +
                "“sharing”: we take only this browser's sound, no screen and no microphone."))
    }

    // PrzegladarkaTv.kt:583
    internal val ikonaTv: @Composable BoxScope.() -> Unit =
        { Ik("tv", Kawa.akcent, rozmiar = 72.dp) }
}
