/*
 * Builds the control notification's action buttons and removes the notification. Each button is a
 * broadcast PendingIntent to Akcje with action AKCJA, carrying the command name under POLE.
 * odswiez first refreshes Blokada and then always ends by cancelling notification ID.
 */
package pl.fendavia.natywna

import android.Manifest
import android.app.Notification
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

    /** Odswieza blokade i zdejmuje powiadomienie. */
    fun odswiez(ctx: Context) {
        val app = ctx.applicationContext
        val mgr = app.getSystemService(NotificationManager::class.java) ?: return
        // Blokada.odswiez runs before wlaczona is checked, so the check sees the refreshed state.
        Blokada.odswiez(app)
        if (Blokada.wlaczona(app)) {
            mgr.cancel(ID)
            return
        }
        mgr.cancel(ID)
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
