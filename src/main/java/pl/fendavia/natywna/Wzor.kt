/*
 * Keeps the button style as Compose state and derives every shape and the edge gradient from it,
 * so a style change recomposes whatever reads these getters. wczytaj restores the style from
 * SharedPreferences at startup. ustaw changes it and persists it through Opcje.zapisz under the
 * same key.
 */
package pl.fendavia.natywna

import android.content.SharedPreferences
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Wzór przycisków:
 *  • [KOSTKI] — kanciaste, z niewielkim zaokrągleniem.
 *  • [MIEKKIE] — domyślne, mocniej zaokrąglone. */
object Wzor {
    const val KOSTKI = "kostki"
    const val MIEKKIE = "miekkie"
    val STYLE: List<String> = listOf(KOSTKI, MIEKKIE)

    /** Aktywny wzór; jedna pamięć (preferencja "wzorStyl"). */
    var styl by mutableStateOf(MIEKKIE)

    /**
     * Every shape below branches only on this, so any style other than MIEKKIE gets the angular
     * shapes.
     */
    val miekkie: Boolean get() = styl == MIEKKIE

    fun wczytaj(p: SharedPreferences) {
        val s = p.getString("wzorStyl", null)
        // nieznany zapis → domyślne
        styl = if (s != null && s in STYLE) s else MIEKKIE
    }

    fun ustaw(s: String) {
        // Names outside STYLE are ignored, and neither the state nor the stored preference
        // changes.
        if (s !in STYLE) return
        styl = s
        Opcje.zapisz("wzorStyl", s)
    }

    /** Promień narożnika: ćwierć wysokości, w granicach 8–14 dp. */
    fun promien(wys: Dp): Dp = (wys * 0.25f).coerceIn(8.dp, 14.dp)

    /* ── kształty zależne od wzoru ── */
    fun przycisk(wys: Dp = 56.dp): Shape = if (miekkie) Wyglad.R_PELNY else RoundedCornerShape(promien(wys))
    /**
     * These are getters rather than stored values, so each read reflects the current styl.
     */
    val karta: Shape get() = RoundedCornerShape(if (miekkie) 24.dp else 16.dp)
    val wyspa: Shape get() = RoundedCornerShape(if (miekkie) 24.dp else 16.dp)
    val kapsula: Shape get() = if (miekkie) Wyglad.R_PELNY else RoundedCornerShape(12.dp)
    val uchwyt: Shape get() = if (miekkie) Wyglad.R_PELNY else RoundedCornerShape(9.dp)
    val pad: Shape get() = RoundedCornerShape(if (miekkie) 32.dp else 24.dp)
    /**
     * Only the top corners are rounded, so the bottom edge stays square.
     */
    val arkusz: Shape get() = RoundedCornerShape(topStart = if (miekkie) 28.dp else 20.dp, topEnd = if (miekkie) 28.dp else 20.dp)

    /** Pionowy pędzel krawędzi: w ciemnym motywie od mieszanki [Kawa.linia] i [Kawa.liniaMocna]
     *  do [Kawa.linia], w jasnym od [Kawa.karta] do półprzezroczystej [Kawa.liniaMocna]. */
    fun pedzelKrawedzi(): Brush {
        val gora: Color
        val dol: Color
        if (Kawa.ciemny) {
            gora = lerp(Kawa.linia, Kawa.liniaMocna, 0.62f)
            dol = Kawa.linia
        } else {
            gora = Kawa.karta
            dol = Kawa.liniaMocna.copy(alpha = 0.55f)
        }
        // The middle stop at 0.45 is already 70% of the way to dol, so most of the colour change
        // happens in the upper half.
        return Brush.verticalGradient(
            0f to gora,
            0.45f to lerp(gora, dol, 0.7f),
            1f to dol
        )
    }

    /** Wysokość rzędu (dp): 48 przy czterech i więcej rzędach, inaczej 56. */
    fun wysRzedu(rzedow: Int): Int = if (rzedow >= 4) 48 else 56
}
