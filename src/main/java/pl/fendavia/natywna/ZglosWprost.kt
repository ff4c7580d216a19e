/*
 * Sends a problem report straight from the phone to the report receiver, not through the
 * computer: used when the link is not ready or the computer does not take the report. It runs on
 * the caller's thread (the report screen starts its own) and answers with a small code.
 */
package pl.fendavia.natywna

import android.content.Context
import org.json.JSONObject
import pl.fendavia.lacze.Wynik

/** Zgłoszenie błędu wprost z telefonu. */
object ZglosWprost {
    /** Najdłużej czekamy, aż łącze wstanie (ms). */
    private const val CZEKAJ_MS = 5000L

    /** 0 = wysłane, -1 = brak internetu, 429 = za często, każdy inny kod = nie udało się. */
    fun wyslij(ctx: Context, cialo: JSONObject): Int {
        // Łącze wstaje na wątku Pilota; gdy appka dopiero startuje, krótko na nie czekamy.
        Pilot.start(ctx.applicationContext, true)
        val koniec = System.currentTimeMillis() + CZEKAJ_MS
        while (!Pilot.laczeGotowe && System.currentTimeMillis() < koniec) Thread.sleep(100)
        return when (val w = Pilot.zglosWprost(cialo)) {
            null, is Wynik.BrakSieci -> -1
            is Wynik.Ok -> 0
            is Wynik.Blokada -> 429
            is Wynik.Blad -> if (w.kod == 0 || w.kod == -1) 1 else w.kod
            else -> 1
        }
    }
}
