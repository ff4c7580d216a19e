/*
 * Holds fixed, fully opaque ARGB colors for the silver look as read-only properties of a single
 * object.
 */
package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color

// Kolory srebrnego wyglądu.
internal object Srebro {
    val gora = Color(0xFFF2F2F4)
    val srodek = Color(0xFFB8B9BF)
    val dol = Color(0xFFDCDDE1)
    val tekst = Color(0xFF141416)
    val kolko = Color(0xFF2A2A2E)
    val naKolku = Color(0xFFFFFFFF)
    val cien = Color(0xFF000000)
    val blysk = Color(0xFFFFFFFF)
}
