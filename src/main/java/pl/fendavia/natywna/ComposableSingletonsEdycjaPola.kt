/*
 * Holds shared composable lambdas that each take a Color and draw one formatting glyph in it. Some
 * pass a name string and the color to Ik, and others render a single letter through Material3
 * Text. Because they are stored once in an object, callers reuse the same lambda instances.
 * @JvmField exposes each one as a plain static field.
 */
package pl.fendavia.natywna

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wspólne lambdy rysujące ikonę lub literę formatowania w podanym kolorze.
 */
internal object ComposableSingletonsEdycjaPola {
    /**
     * Passes "type" and the caller's color to Ik. The other Ik lambdas differ only in the name.
     */
    @JvmField
    val ikonaTekstu: @Composable (Color) -> Unit = { c -> Ik(nazwa = "type", kolor = c) }

    @JvmField
    val ikonaKursora: @Composable (Color) -> Unit = { c -> Ik(nazwa = "mouse-pointer", kolor = c) }

    @JvmField
    val ikonaStrzalek: @Composable (Color) -> Unit = { c -> Ik(nazwa = "arrow-up-down", kolor = c) }

    // kolor z parametru jest pomijany, ikona zawsze w kolorze akcentu
    @JvmField
    val ikonaTekstuAkcent: @Composable (Color) -> Unit = { Ik(nazwa = "type", kolor = Kawa.akcent) }

    /**
     * Uses Black weight, the heaviest, so "B" stands apart from the SemiBold "I" and "U".
     */
    @JvmField
    val pogrubienie: @Composable (Color) -> Unit = { c ->
        Text("B", color = c, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }

    /**
     * Keeps SemiBold weight and adds only the italic style, so it differs from the underline glyph
     * by slant alone.
     */
    @JvmField
    val kursywa: @Composable (Color) -> Unit = { c ->
        Text(
            "I", color = c, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            fontStyle = FontStyle.Italic,
        )
    }

    /**
     * Draws the underline as a text decoration, at the same 18 sp and weight as the italic letter.
     */
    @JvmField
    val podkreslenie: @Composable (Color) -> Unit = { c ->
        Text(
            "U", color = c, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
        )
    }

    /**
     * This is the only Ik lambda that sets rozmiar, passing 20.dp. The others leave the size to
     * Ik's default.
     */
    @JvmField
    val ikonaPinezki: @Composable (Color) -> Unit = { c ->
        Ik(nazwa = "pin", kolor = c, rozmiar = 20.dp)
    }
}
