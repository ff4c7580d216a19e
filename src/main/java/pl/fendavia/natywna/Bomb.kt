/*
 * Shared colour constants and one corner shape for the bomb screen.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Paleta ekranu bomby, w ARGB (0xAARRGGBB). */
internal object Bomb {
    val trawa = Color(0xFF9CD46A)
    val trawaCiemna = Color(0xFF79B84A)
    val tekst = Color(0xFF2F4419)
    /**
     * The quiet variants keep the base RGB with lower alpha: 0xB0 is about 69% opacity and 0x66
     * about 40%.
     */
    val tekstCichy = Color(0xB02F4419)
    val bialy = Color(0xFFFFFFFF)
    val bialyCichy = Color(0x66FFFFFF)
    val bum = Color(0xFFFF7A3D)
    val bumWcis = Color(0xFFE85A22)
    val zielony = Color(0xFF3FAE4A)
    val serce = Color(0xFFE8394D)
    val zloto = Color(0xFFFFC23C)
    val brazObw = Color(0xFF6B3A1E)

    val R = RoundedCornerShape(26.dp)
}
