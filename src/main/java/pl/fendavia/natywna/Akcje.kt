/*
 * Runs broadcast commands in the background: intents with another action, or whose "co" extra
 * Polecenie.z rejects, are ignored, and any non-Ok result is shown through pokazBlad.
 */
package pl.fendavia.natywna

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import pl.fendavia.lacze.Wynik

/**
 * Odbiorca rozgłoszonych poleceń. Działa w tle, nie otwiera okna.
 */
class Akcje : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "pl.fendavia.natywna.POLECENIE") return
        val polecenie = Polecenie.z(intent.getStringExtra("co") ?: return) ?: return
        // `goAsync()` trzyma odbiorcę przy życiu, aż wróci wynik polecenia.
        val result = goAsync()
        Pilot.wTle(ctx, polecenie) { w ->
            if (w !is Wynik.Ok) pokazBlad(ctx, w)
            // Finishing inside the callback releases the broadcast whichever result came.
            result.finish()
        }
    }
}
