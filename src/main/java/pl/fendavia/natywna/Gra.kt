/*
 * Holds the shared palette and corner shape for the native game screens, so every screen draws
 * from one dark-brown and gold theme.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Wspólne kolory i kształt ekranów gier natywnych.
internal object Gra {
    val tlo = Color(0xFF1C1612)
    val kafel = Color(0xFF2E241B)
    val kafelJasny = Color(0xFF45362A)
    val linia = Color(0xFF5E4B3A)
    val zloto = Color(0xFFFFD84A)
    val tekst = Color(0xFFF3E7D6)
    val cichy = Color(0xFFB8A58E)
    val zle = Color(0xFFFF5A4A)
    val dobrze = Color(0xFF58B058)
    val uwaga = Color(0xFFFFB040)
    val atak = Color(0xFF8E2A22)
    val atakJasny = Color(0xFFB23A30)
    val wybrany = Color(0xFF5C4718)
    val niebieski = Color(0xFF3A6EE0)
    val czerwony = Color(0xFFE04040)
    /**
     * A single 14 dp rounded shape, so all rounded elements that use it match.
     */
    val R = RoundedCornerShape(14.dp)
}
