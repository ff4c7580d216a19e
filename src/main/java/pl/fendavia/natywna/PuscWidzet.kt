/*
 * Draws the Pusc home-screen tile from the service saved in the "pusc" preferences and handles
 * taps on it. Tapping the tile body opens PuscOkno. Tapping the mark sends a PRZELACZ broadcast
 * back to this provider, which loads Pusc and switches to the next service. odswiezWszystkie
 * redraws every placed tile with one shared view.
 */
package pl.fendavia.natywna

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import pl.fendavia.lacze.PuscLogika

/** Widżet Pusc: dotknięcie kafelka otwiera okno Pusc, dotknięcie znaku przełącza serwis. */
class PuscWidzet : AppWidgetProvider() {

    /**
     * widok reads the preferences again for each id, so every tile shows the currently saved
     * service.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) mgr.updateAppWidget(id, widok(ctx))
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Dotknięcie znaku przełącza serwis na następny.
        if (intent.action == PRZELACZ) {
            // Pusc state is loaded before serwis is read, so the next service is computed from the
            // stored one.
            Pusc.wczytaj(ctx)
            Pusc.ustawSerwis(ctx, PuscLogika.nastepny(Pusc.serwis))
        } else super.onReceive(ctx, intent)
    }

    companion object {
        private const val PRZELACZ = "pl.fendavia.natywna.PUSC_PRZELACZ"

        private fun serwis(ctx: Context): String {
            // serwisOk turns the stored value, which may be null, into the service id used for
            // drawing.
            val s = ctx.getSharedPreferences("pusc", Context.MODE_PRIVATE).getString("serwis", null)
            return PuscLogika.serwisOk(s)
        }

        /** Rysuje kafelek wg wybranego serwisu: znak i napis. */
        fun widok(ctx: Context): RemoteViews {
            val serwis = serwis(ctx)
            return RemoteViews(ctx.packageName, R.layout.widzet_pusc).apply {
                setTextViewText(R.id.pusc_napis, "Bober Music · ${PuscLogika.nazwa(serwis)}")
                setImageViewResource(R.id.pusc_znak,
                    if (serwis == "youtube") R.drawable.widzet_pusc_youtube
                    else R.drawable.widzet_pusc_spotify)
                // Reszta kafelka startuje Pusc, znak przełącza serwis.
                setOnClickPendingIntent(R.id.pusc_cala, PendingIntent.getActivity(ctx, 0,
                    Intent(ctx, PuscOkno::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                // The explicit component targets this provider, so the tap arrives in onReceive
                // with action PRZELACZ.
                setOnClickPendingIntent(R.id.pusc_znak, PendingIntent.getBroadcast(ctx, 1,
                    Intent(ctx, PuscWidzet::class.java).setAction(PRZELACZ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
        }

        /** Odmalowuje każdy dodany kafelek. */
        fun odswiezWszystkie(ctx: Context) {
            // Any exception from the widget manager or view building is swallowed, so a refresh
            // never throws to its caller.
            try {
                val mgr = AppWidgetManager.getInstance(ctx)
                val ids = mgr.getAppWidgetIds(ComponentName(ctx, PuscWidzet::class.java))
                // With no tiles placed, no view is built.
                if (ids.isEmpty()) return
                val widok = widok(ctx)
                for (id in ids) mgr.updateAppWidget(id, widok)
            } catch (e: Exception) {}
        }
    }
}
