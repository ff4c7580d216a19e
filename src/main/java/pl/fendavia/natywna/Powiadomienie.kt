/*
 * Builds the control notification and its action buttons. Each button is a broadcast
 * PendingIntent to Akcje with action AKCJA, carrying the command name under POLE. odswiez first
 * refreshes Blokada; while the lock-screen remote is shown, or the phone is not connected or may
 * not post notifications, the control notification is removed, otherwise it is posted.
 */
package pl.fendavia.natywna

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build

/**
 * Powiadomienie sterowania i jego przyciski.
 */
object Powiadomienie {
    const val AKCJA = "pl.fendavia.natywna.POLECENIE"
    const val POLE = "co"
    private const val KANAL = "sterowanie"
    private const val ID = 1

    /** Na Androidzie 13+ powiadomienia wymagaja zgody POST_NOTIFICATIONS. */
    fun mozna(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    /** Odswieza blokade; powiadomienie sterowania pokazuje, gdy blokada go nie zastepuje. */
    fun odswiez(ctx: Context) {
        val app = ctx.applicationContext
        val mgr = app.getSystemService(NotificationManager::class.java) ?: return
        // Blokada.odswiez runs before wlaczona is checked, so the check sees the refreshed state.
        Blokada.odswiez(app)
        if (Blokada.wlaczona(app)) {
            mgr.cancel(ID)
            return
        }
        if (!Pilot.zalogowany || !mozna(app)) {
            mgr.cancel(ID)
            return
        }
        mgr.createNotificationChannel(NotificationChannel(KANAL,
            tr("Sterowanie komputerem", "Computer control"), NotificationManager.IMPORTANCE_LOW))
        val otworz = PendingIntent.getActivity(app, 0,
            Intent(app, Glowna::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = Notification.Builder(app, KANAL)
            .setSmallIcon(R.drawable.ic_powiadomienie)
            .setContentTitle("BoberRemote")
            .setContentText(tr("Głośność i muzyka komputera", "Computer volume and music"))
            .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
            .setContentIntent(otworz)
        b.addAction(odswiezAkcja(app, Polecenie.CISZEJ, R.drawable.ic_powiadomienie, tr("Ciszej", "Quieter")))
        b.addAction(odswiezAkcja(app, Polecenie.POPRZEDNI, android.R.drawable.ic_media_previous, tr("Poprzedni", "Previous")))
        b.addAction(odswiezAkcja(app, Polecenie.PAUZA, android.R.drawable.ic_media_pause, tr("Pauza", "Pause")))
        b.addAction(odswiezAkcja(app, Polecenie.NASTEPNY, android.R.drawable.ic_media_next, tr("Następny", "Next")))
        b.addAction(odswiezAkcja(app, Polecenie.GLOSNIEJ, R.drawable.ic_powiadomienie, tr("Głośniej", "Louder")))
        b.style = Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3)
        mgr.notify(ID, b.build())
    }

    /** Przycisk powiadomienia wysylajacy polecenie [co] przez Akcje. */
    private fun odswiezAkcja(
        context: Context,
        co: Polecenie,
        ikona: Int,
        tadu: String,
    ): Notification.Action {
        val intent = Intent(context, Akcje::class.java)
            .setAction(AKCJA)
            .putExtra(POLE, co.name)
        val flagi =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code ordinal + 1 gives each command its own PendingIntent. Extras do not
        // make intents distinct, so with one shared code FLAG_UPDATE_CURRENT would make every
        // button send the last command.
        val pending = PendingIntent.getBroadcast(context, co.ordinal + 1, intent, flagi)
        val builder = Notification.Action.Builder(
            Icon.createWithResource(context, ikona),
            tadu,
            pending,
        )
        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 on, the device must be unlocked before this action fires.
            builder.setAuthenticationRequired(true)
        }
        return builder.build()
    }
}
