/*
 * Runs a macro's steps one after another on the main thread and allows only one macro at a time.
 * uruchom records the macro in trwa and starts at step 0, and each step schedules the next one
 * through krokDalej. The run ends by clearing trwa, either after the last step or when a key step
 * fails.
 */
package pl.fendavia.natywna

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Krok
import pl.fendavia.lacze.Makra
import pl.fendavia.lacze.Makro
import pl.fendavia.lacze.Slot

/** Wykonuje makro po kolei. */
object MakroBieg {
    /**
     * Every step after the first is posted to this main-thread handler, so the steps run in order
     * without blocking the thread.
     */
    private val glowny = Handler(Looper.getMainLooper())

    /** Id trwajacego makra albo pusty, gdy zadne nie trwa. */
    var trwa by mutableStateOf("")

    fun uruchom(id: String, zrodlo: String) {
        val m = Makra.znajdz(id) ?: return
        // A second macro is refused with a message; it is not queued.
        if (trwa.isNotEmpty()) {
            Sterowanie.pokaz(tr("Poprzednie makro jeszcze trwa", "The previous macro is still running"), true)
            return
        }
        // trwa is Compose state, so setting it updates any UI that observes it. It is set before
        // the first step runs, so a quick second call is refused.
        trwa = id
        Sterowanie.pokaz(tr("Makro: ${m.nazwa}", "Macro: ${m.nazwa}"))
        krok(m, 0, zrodlo)
    }

    private fun krok(m: Makro, i: Int, zrodlo: String) {
        // Once the index passes the last step, the run is finished and trwa is cleared.
        if (i >= m.kroki.size) { trwa = ""; return }
        // A key step moves on only when the Sterowanie.keys callback reports ok, and a false
        // result stops the macro. Action, slider and wait steps always move on.
        when (val k = m.kroki[i]) {
            is Krok.Klaw -> Sterowanie.keys(k.k, zrodlo) { ok ->
                if (ok) krokDalej(m, i, zrodlo)
                else { trwa = ""; Sterowanie.pokaz(tr("Makro przerwane: komputer nie odpowiedział", "Macro stopped: the computer didn't respond"), true) }
            }
            is Krok.Akcja -> {
                // akcja @zrzutTel robi zrzut na telefonie, nie przez komputer
                if (k.a == "@zrzutTel") Narzedzia.zrzutNaTelefon(Sterowanie.kontekst())
                else Sterowanie.wykonaj(Slot(listOf(k.a)), zrodlo)
                krokDalej(m, i, zrodlo, 400) // po akcji dluzsza przerwa
            }
            is Krok.Suwak -> { Sterowanie.suwak(k.cel, k.v); krokDalej(m, i, zrodlo) }
            is Krok.Czekaj -> krokDalej(m, i, zrodlo, k.ms)
        }
    }

    /**
     * The default gap between steps is 120 ms; actions use 400 ms and Czekaj uses its own value.
     * For example, a 1000 ms wait posts the next step one second later.
     */
    private fun krokDalej(m: Makro, i: Int, zrodlo: String, ms: Int = Makra.PRZERWA) {
        glowny.postDelayed({ krok(m, i + 1, zrodlo) }, ms.toLong())
    }
}
