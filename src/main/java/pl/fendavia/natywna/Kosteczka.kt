/*
 * Draws the surface of a button or card (a "kostka") in the look chosen for buttons: the theme's
 * textured body, a smooth body or silver. Only a neutral surface gets the texture or the silver;
 * a highlighted one (accent, error) keeps its own colour smooth, so it reads as one flat colour.
 * krawedzMetalu adds the thin metal edge that cards and tracks draw on their own background.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Tło kostki w kolorze [kolor] i kształcie [ksztalt], wg wyglądu przycisków (Mat.przyciskiJak).
 *  [obrys] — powierzchnia neutralna (nie wyróżniona): tylko ona dostaje fakturę albo srebro.
 *  [komorka] — kostka w siatce przycisków: bez cienia, bo sąsiednie kostki stoją ciasno. */
fun Modifier.kosteczka(kolor: Color, ksztalt: Shape, obrys: Boolean = true, komorka: Boolean = false): Modifier {
    val baza = Mat.teraz(kolor)
    val m = when {
        // Wyróżniona: dokładnie swój kolor, gładko.
        !obrys -> baza.gladki().copy(obud = listOf(0f to kolor), podklad = null)
        Mat.przyciskiJak == "srebro" -> baza.gladki().copy(
            obud = listOf(0f to Srebro.gora, 0.5f to Srebro.srodek, 1f to Srebro.dol),
            podklad = null, ramka = Srebro.blysk)
        Mat.przyciskiJak == "gladkie" -> baza.gladki()
        else -> baza
    }
    return obudowa(if (komorka) m.copy(cien = false) else m, ksztalt)
}

/** To samo co [Modifier.kosteczka], z modyfikatorem podanym jako pierwszy argument. */
fun kosteczka(modifier: Modifier, kolor: Color, ksztalt: Shape, obrys: Boolean = true): Modifier =
    modifier.kosteczka(kolor, ksztalt, obrys)

/** Metalowa krawędź: 1 dp obwódki pędzlem krawędzi ([Wzor.pedzelKrawedzi]) po kształcie. */
fun Modifier.krawedzMetalu(ksztalt: Shape): Modifier =
    border(1.dp, Wzor.pedzelKrawedzi(), ksztalt)

/** To samo co [Modifier.krawedzMetalu], z modyfikatorem podanym jako pierwszy argument. */
@JvmName("krawedzMetaluZ")
fun krawedzMetalu(modifier: Modifier, ksztalt: Shape): Modifier = modifier.krawedzMetalu(ksztalt)
