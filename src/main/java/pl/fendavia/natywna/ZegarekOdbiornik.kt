/*
 * Accepts only the ZEGAREK_PRZYCISK broadcast, reads its "przycisk" and "glosnosc" extras and
 * passes them to Zegarek.przycisk, finishing the async result from that call's callback.
 */
package pl.fendavia.natywna

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

// Odbiera przycisk z zegarka i przekazuje go do Zegarek; goAsync trzyma
// odbiornik przy zyciu do konca obslugi.
class ZegarekOdbiornik : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "pl.fendavia.natywna.ZEGAREK_PRZYCISK") return
        // Missing or unreadable extras end handling before goAsync, so no pending result is left
        // open.
        val (co, glosnosc) = try {
            val ex = intent.extras ?: return
            pole(ex, "przycisk") to pole(ex, "glosnosc")
        } catch (_: RuntimeException) { // np. BadParcelableException przy rozpakowaniu extras
            return
        }
        val potok = goAsync()
        Zegarek.przycisk(ctx, co, glosnosc) { potok.finish() }
    }

    private fun pole(b: Bundle, klucz: String): Any? = b.get(klucz)
}
