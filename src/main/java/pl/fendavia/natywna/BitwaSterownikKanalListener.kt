/*
 * Takes channel events and writes them into Compose state holders that the UI reads. A connection
 * sets the player number and switches to menu mode. Each state update replaces the mode and the
 * battle state, then passes every event string to sygnal in order. Refusals and disconnects post a
 * message through pokaz, with a flag telling whether it counts as an error.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import android.os.Vibrator

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import pl.fendavia.lacze.BitwaKanal
import pl.fendavia.lacze.BitwaStan

class BitwaSterownikKanalListener(
    private val gracz: MutableIntState,
    private val tryb: MutableState<String>,
    private val komunikat: MutableState<String>,
    private val komunikatZly: MutableState<Boolean>,
    private val komunikatMs: MutableLongState,
    private val stanBitwy: MutableState<BitwaStan?>,
    private val ekranZamku: MutableState<Boolean>,
    private val lokWyb: MutableState<Set<Int>?>,
    private val lokMs: MutableLongState,
    private val wibrator: Vibrator,
    private val migKolor: MutableState<Color>,
    private val migNr: MutableIntState
) : BitwaKanal.Zdarzenia {
    override fun polaczono(g: Int, scena: Boolean) {
        gracz.intValue = g
        tryb.value = "menu"
        // A value of g equal to 2 selects the red wording, and any other number selects blue.
        pokaz(
            komunikat,
            komunikatZly,
            komunikatMs,
            tr("Grasz " + (if (g == 2) "czerwonymi" else "niebieskimi"),
                "You play " + (if (g == 2) "red" else "blue"))
        )
    }

    override fun stan(t: String, st: BitwaStan?, zdarzenia: List<String>) {
        tryb.value = t
        stanBitwy.value = st
        // Any mode other than "gra" resets ekranZamku to false.
        if (t != "gra") ekranZamku.value = false
        // The selection is dropped only once more than 450 ms have passed since lokMs, so a pick
        // made just before this update survives it. For example, it is kept at 300 ms and cleared
        // at 451 ms.
        if (lokWyb.value != null && SystemClock.uptimeMillis() - lokMs.longValue > 450L)
            lokWyb.value = null
        for (z in zdarzenia) sygnal(wibrator, migKolor, migNr, komunikat, komunikatZly,
            komunikatMs, z)
    }

    override fun odpowiedz(ok: Boolean, powod: String) {
        // Successes and failures with an empty reason show nothing.
        if (!ok && powod.isNotEmpty()) pokaz(komunikat, komunikatZly, komunikatMs, powod, true)
    }

    override fun rozlaczono(powod: String) {
        tryb.value = "laczy"
        stanBitwy.value = null
        // The message is flagged as an error unless it equals the exact connecting text.
        pokaz(komunikat, komunikatZly, komunikatMs, powod, powod != "Łączę z bitwą…")
    }
}
