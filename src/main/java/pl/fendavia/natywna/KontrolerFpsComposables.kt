/*
 * Builds the FPS controller's settings rows as Compose lambdas on RowScope, each emitting equally
 * weighted small buttons. A button's highlight is computed on every composition by comparing its
 * id with the current value in KontrolerFps or Opcje, and a click calls the matching KontrolerFps
 * setter. Each click lambda is wrapped in remember, keyed by the row item where there is one, so a
 * button keeps the same callback object across recompositions.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import pl.fendavia.lacze.GryFps

/**
 * Wiersze przycisków kontrolera FPS: gry, zapisy, wibracje, boczne, czułość, przechył i kucanie.
 * Każdy przycisk zapamiętuje swoją akcję przez [remember] z kluczem elementu wiersza.
 */
internal object KontrolerFpsComposables {

    /** Rząd wyboru gry; trening dostaje szerszy przycisk. */
    val fpsButtons: @Composable RowScope.() -> Unit = {
        GryFps.LISTA.forEach { f ->
            val opis = tr(f.pl, f.en)
            // The "trening" entry gets a weight of 1.6 and every other game gets 1.0, so with two
            // other games it takes 1.6/3.6 of the row width.
            val modGry = Modifier.weight(if (f.id == "trening") 1.6f else 1.0f)
            // Only an entry whose id equals KontrolerFps.graId is drawn as selected.
            val wybrany = KontrolerFps.graId == f.id
            // Keyed on the whole game entry f, so a different entry at the same position gets a
            // new lambda that captures its own id.
            val onKlik = remember(f) { { KontrolerFps.ustawGre(f.id) } }
            MalyPrzycisk(opis, modGry, wl = wybrany, ikona = null, klik = onKlik)
        }
    }

    /** Rząd zapisów: wczytaj — niezapisany slot przygaszony, ale dalej klikalny. */
    val zapisyLoad: @Composable RowScope.() -> Unit = {
        ZAPISY.forEach { cel ->
            val mod = Modifier
                .weight(1.0f)
                .alpha(if (cel in KontrolerFps.zapisane) 1f else 0.45f)
            // The alpha above dims slots missing from KontrolerFps.zapisane to 0.45, but the click
            // still reaches wczytaj for every slot.
            val onKlik = remember(cel) { { KontrolerFps.wczytaj(cel) } }
            MalyPrzycisk(cel, mod, ikona = null, klik = onKlik)
        }
    }

    /** Rząd zapisów: zapisz. */
    val zapisySave: @Composable RowScope.() -> Unit = {
        ZAPISY.forEach { cel ->
            val mod = Modifier.weight(1.0f)
            // Save buttons have no selection or dimming, so every slot in ZAPISY looks the same.
            val onKlik = remember(cel) { { KontrolerFps.zapiszJako(cel) } }
            MalyPrzycisk(cel, mod, ikona = null, klik = onKlik)
        }
    }

    /** Wibracje: tak / bez strzału / nie. */
    val wibracjeButtons: @Composable RowScope.() -> Unit = {
        listOf("1" to tr("Tak", "On"),
               "2" to tr("Bez strzału", "Not on fire"),
               "0" to tr("Nie", "Off")).forEach { (id, opis) ->
            val mod = Modifier.weight(1.0f)
            // Ids are the strings "1", "2" and "0", compared with KontrolerFps.wibracje as text.
            val wybrany = KontrolerFps.wibracje == id
            val onKlik = remember(id) { { KontrolerFps.ustawWibracje(id) } }
            MalyPrzycisk(opis, mod, wl = wybrany, ikona = null, klik = onKlik)
        }
    }

    /** Boczne przyciski: strzał / cel, cel / strzał albo głośność. */
    val boczneButtons: @Composable RowScope.() -> Unit = {
        listOf("1" to tr("Strzał / cel", "Fire / aim"),
               "2" to tr("Cel / strzał", "Aim / fire"),
               "0" to tr("Głośność", "Volume")).forEach { (id, opis) ->
            val mod = Modifier.weight(1.0f)
            // This uses the same "1"/"2"/"0" string scheme as the vibration row, here compared
            // with KontrolerFps.boczne.
            val wybrany = KontrolerFps.boczne == id
            val onKlik = remember(id) { { KontrolerFps.ustawBoczne(id) } }
            MalyPrzycisk(opis, mod, wl = wybrany, ikona = null, klik = onKlik)
        }
    }

    /** Czułość: − i +. */
    val czulosciButtons: @Composable RowScope.() -> Unit = {
        val mod1 = Modifier.weight(1.0f)
        val onDol = remember { { zmienCzulosc(false) } }
        MalyPrzycisk("−", mod1, ikona = null, klik = onDol)
        val mod2 = Modifier.weight(1.0f)
        val onGora = remember { { zmienCzulosc(true) } }
        MalyPrzycisk("+", mod2, ikona = null, klik = onGora)
    }

    /** Przechył: − i +. */
    val przechylButtons: @Composable RowScope.() -> Unit = {
        val mod1 = Modifier.weight(1.0f)
        val onDol = remember { { KontrolerFps.zmienPrzechyl(false) } }
        MalyPrzycisk("−", mod1, ikona = null, klik = onDol)
        val mod2 = Modifier.weight(1.0f)
        val onGora = remember { { KontrolerFps.zmienPrzechyl(true) } }
        MalyPrzycisk("+", mod2, ikona = null, klik = onGora)
    }

    /** Kucanie: klawisz C albo Ctrl. */
    val kucanieButtons: @Composable RowScope.() -> Unit = {
        listOf("c" to "C", "ctrl" to "Ctrl").forEach { (id, opis) ->
            val mod = Modifier.weight(1.0f)
            val wybrany = Opcje.fpsKucanie == id
            val onKlik = remember(id) {
                {
                    // puscWszystko is called first, so it runs while the previous crouch key is
                    // still set.
                    KontrolerFps.puscWszystko()
                    Opcje.fpsKucanie = id
                    // This persists the same id under the "fpsKucanie" key, separately from the
                    // in-memory assignment above.
                    Opcje.zapisz("fpsKucanie", id)
                }
            }
            MalyPrzycisk(opis, mod, wl = wybrany, ikona = null, klik = onKlik)
        }
    }

}
