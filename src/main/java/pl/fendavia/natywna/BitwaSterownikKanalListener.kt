/*
 * Takes channel events and writes them into Compose state holders that the UI reads. A connection
 * sets the player number and switches to menu mode. Each state update replaces the mode and the
 * battle state, then passes every event string to sygnal in order. Refusals and disconnects post a
 * message through pokaz, with a flag telling whether it counts as an error.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import pl.fendavia.lacze.BitwaKanal
import pl.fendavia.lacze.BitwaStan

internal class BitwaSterownikKanalListener(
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

/** Komunikat na ekranie sterownika bitwy; [komunikatMs] to chwila pokazania (do znikania). */
private fun pokaz(
    komunikat: MutableState<String>,
    komunikatZly: MutableState<Boolean>,
    komunikatMs: MutableLongState,
    tekst: String,
    zly: Boolean = false,
) {
    komunikat.value = tekst
    komunikatZly.value = zly
    komunikatMs.longValue = SystemClock.uptimeMillis()
}

/**
 * Jedno zdarzenie z pola bitwy ([BitwaKanal.ZDARZENIA]): drgnięcie telefonu, mignięcie ekranu w
 * barwie zdarzenia ([migNr] rośnie przy każdym mignięciu) i, dla ważnych, komunikat.
 */
private fun sygnal(
    wibrator: Vibrator,
    migKolor: MutableState<Color>,
    migNr: MutableIntState,
    komunikat: MutableState<String>,
    komunikatZly: MutableState<Boolean>,
    komunikatMs: MutableLongState,
    z: String,
) {
    // (drgania w ms, barwa mignięcia albo null, komunikat albo null, czy zły)
    val (drgania, barwa, tekst, zly) = when (z) {
        "walka" -> ZnakBitwy(longArrayOf(0, 12), null, null, false)
        "zginal" -> ZnakBitwy(longArrayOf(0, 30), Color(0xFFE5383B), null, true)
        "zamek" -> ZnakBitwy(longArrayOf(0, 60, 60, 60), Color(0xFFE5383B), tr("Zamek atakowany!", "The castle is under attack!"), true)
        "rycerze" -> ZnakBitwy(longArrayOf(0, 20), Color(0xFF2F7FE0), tr("Rycerze gotowi", "Knights ready"), false)
        "gotowe" -> ZnakBitwy(longArrayOf(0, 20), Color(0xFF3FA34D), tr("Oddział gotowy", "Unit ready"), false)
        "ucieka" -> ZnakBitwy(longArrayOf(0, 25, 40, 25), Color(0xFFF28C28), tr("Oddział ucieka", "A unit is fleeing"), true)
        "poziom" -> ZnakBitwy(longArrayOf(0, 20), Color(0xFFF2C230), tr("Oddział awansował", "A unit levelled up"), false)
        "dowodca" -> ZnakBitwy(longArrayOf(0, 20), Color(0xFFF2C230), tr("Nowy dowódca", "New commander"), false)
        "zamekPoziom" -> ZnakBitwy(longArrayOf(0, 20), Color(0xFFF2C230), tr("Zamek rozbudowany", "Castle upgraded"), false)
        "koniec" -> ZnakBitwy(longArrayOf(0, 120, 80, 120), Color.White, tr("Koniec bitwy", "The battle is over"), false)
        else -> return
    }
    try { wibrator.vibrate(VibrationEffect.createWaveform(drgania, -1)) } catch (_: Exception) {}
    if (barwa != null) { migKolor.value = barwa; migNr.intValue++ }
    if (tekst != null) pokaz(komunikat, komunikatZly, komunikatMs, tekst, zly)
}

private data class ZnakBitwy(val drgania: LongArray, val barwa: Color?, val tekst: String?, val zly: Boolean)
