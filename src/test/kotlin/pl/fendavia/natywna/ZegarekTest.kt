package pl.fendavia.natywna

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.service.quicksettings.Tile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.naKomputerze

/** Zadanie 150: zegarek. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZegarekTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()
    private val app = RuntimeEnvironment.getApplication()

    private fun wyslane(sciezka: String) = agent.wpisy.filter { it.sciezka == sciezka }.map { it.cialo }

    /** Start po ludzku; telefon zezwala appce na powiadomienia (zgoda z Androida 13+). */
    private fun start(): Ekran {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Sterowanie.ekran = "pilot"
        return zalogowanaGlowna(agent)
    }

    /** Ustawienia → Telefon → „Pilot na ekranie blokady”, tak jak robi to przełącznik. */
    private fun pilotNaBlokadzie(wl: Boolean) {
        Opcje.ekranBlokady = wl
        Opcje.zapisz("ekranBlokady", wl)
        Powiadomienie.odswiez(app)
    }

    private fun powiadomienie(id: Int): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?: throw AssertionError("Nie ma powiadomienia $id")

    /** Stuka przycisk powiadomienia o tym napisie, jak robi to systemowy pasek. */
    private fun przycisk(id: Int, napis: String, wpis: Intent? = null) {
        val n = powiadomienie(id)
        val a = n.actions.firstOrNull { it.title.toString() == napis }
            ?: throw AssertionError("Nie ma „$napis”; są: ${n.actions.map { it.title }}")
        if (wpis == null) a.actionIntent.send() else a.actionIntent.send(app, 0, wpis)
    }

    /** Zadanie 150: zegarek — następny, głośność; napis wraca do appki zegarka. */
    @Test fun zegarek() {
        val e = start()
        agent.naKomputerze("spotify", "Utwór 1")
        // Appka zegarka jest na telefonie i ma to samo uprawnienie.
        shadowOf(app).grantPermissions(Zegarek.UPRAWNIENIE)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = Zegarek.PAKIET_GB
            requestedPermissions = arrayOf(Zegarek.UPRAWNIENIE)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        assertEquals(null, Zegarek.ustaw(app, true))
        fun nacisk(p: String, glos: Int? = null) = app.sendBroadcast(
            Intent(Zegarek.AKCJA_PRZYCISK).setPackage(app.packageName).putExtra("przycisk", p).apply { glos?.let { putExtra("glosnosc", it) } })
        nacisk("next")
        assertTrue(e.az { wyslane("/api/input").contains("""{"t":"keys","keys":["next"]}""") })
    }
}
