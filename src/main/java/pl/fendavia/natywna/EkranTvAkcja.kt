/*
 * Receives the three buttons of the "computer on the TV" notification and hands each to EkranTv:
 * turn off, switch the frame rate, switch the picture quality. Any other action is ignored.
 */
package pl.fendavia.natywna

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Przyciski powiadomienia „Komputer na telewizorze”. */
class EkranTvAkcja : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            EkranTv.AKCJA_WYLACZ -> EkranTv.wylacz(ctx)
            EkranTv.AKCJA_KLATKI -> EkranTv.przelaczKlatki(ctx)
            EkranTv.AKCJA_JAKOSC -> EkranTv.przelaczJakosc(ctx)
        }
    }
}
