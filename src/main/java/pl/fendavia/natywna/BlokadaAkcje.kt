/*
 * Handles lock-screen action broadcasts. It parses the action and checks it against the device
 * lock state and the stored options. It refreshes the lock screen when the action is refused or a
 * search arrives without text, and otherwise runs the action asynchronously.
 */
package pl.fendavia.natywna

import android.app.KeyguardManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pl.fendavia.lacze.EkranBlokady

/**
 * Odbiór akcji z ekranu blokady.
 */
class BlokadaAkcje : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "pl.fendavia.natywna.BLOKADA") return
        val akcja = EkranBlokady.Akcja.z(
            intent.getStringExtra("a")) ?: return
        // If the KeyguardManager service is unavailable, the device counts as locked.
        val zablokowany = ctx.getSystemService(KeyguardManager::class.java)
            ?.isDeviceLocked ?: true
        if (!EkranBlokady.wolno(akcja, zablokowany, Blokada.opcje(ctx))) {
            Blokada.odswiez(ctx); return
        }
        val pytanie = if (akcja == EkranBlokady.Akcja.SZUKAJ)
            RemoteInput.getResultsFromIntent(intent)
                ?.getCharSequence("q")
        else null
        // Puste pytanie: tylko odśwież ekran blokady.
        if (akcja == EkranBlokady.Akcja.SZUKAJ && pytanie.isNullOrBlank()) {
            Blokada.odswiez(ctx); return
        }
        // Akcja wykonuje się asynchronicznie; odbiornik kończy się po jej zakończeniu.
        val pending = goAsync()
        Blokada.wykonaj(ctx, akcja, pytanie) { pending.finish() }
    }
}
