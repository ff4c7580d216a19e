package pl.fendavia.natywna

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.service.quicksettings.Tile
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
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
import pl.fendavia.lacze.SkodaKanal
import pl.fendavia.stubs.AgentGlosowy
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.naKomputerze

/** Kafelek, powiadomienie, pilot na ekranie blokady, zegarek, Skoda. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PozaEkranemTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()
    private val app = RuntimeEnvironment.getApplication()

    private fun wyslane(sciezka: String) = agent.wpisy.filter { it.sciezka == sciezka }.map { it.cialo }

    /** Start po ludzku; telefon zezwala appce na powiadomienia (zgoda z Androida 13+). */
    private fun start(): Ekran {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Opcje.wyspaDolna = false; Sterowanie.ekran = "pilot"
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

    /** Kafelek szybkich ustawień pauzuje komputer. */
    @Test fun kafelekPauzuje() {
        val e = start()
        val k = Robolectric.buildService(Kafelek::class.java).create().get()
        k.onStartListening()
        assertEquals("Pause on computer", k.qsTile.label)
        k.onClick()
        assertTrue(e.az { wyslane("/api/input").contains("""{"t":"keys","keys":["playpause"]}""") })
        assertTrue(e.az { k.qsTile.state == Tile.STATE_INACTIVE })
    }

    /** Błąd: komputer zmienił PIN — kafelek mówi, że trzeba połączyć, a appka się wylogowuje. */
    @Test fun kafelekBezDostepuWylogowuje() {
        val e = start()
        agent.pin = "9999"
        val k = Robolectric.buildService(Kafelek::class.java).create().get()
        k.onClick()
        assertTrue(e.az { !Pilot.zalogowany })
        assertTrue(e.az { ShadowToast.getTextOfLatestToast()?.contains("connect your phone") == true })
    }

    /** Przyciski powiadomienia (pilot na blokadzie wyłączony) — następny i głośniej. */
    @Test fun przyciskiPowiadomienia() {
        val e = start()
        pilotNaBlokadzie(false)
        e.czekaj(300)
        assertEquals(listOf("Quieter", "Previous", "Pause", "Next", "Louder"), powiadomienie(1).actions.map { it.title.toString() })
        przycisk(1, "Next")
        przycisk(1, "Louder")
        assertTrue(e.az { wyslane("/api/input").size >= 2 })
        assertEquals(listOf("""{"t":"keys","keys":["next"]}""", """{"t":"keys","keys":["volup"]}"""), wyslane("/api/input"))
        // Nieznane polecenie w rozgłoszeniu: odbiorca je pomija.
        app.sendBroadcast(Intent(app, Akcje::class.java).setAction(Powiadomienie.AKCJA).putExtra("co", "GLOSNO"))
        e.czekaj(800)
        assertEquals(2, wyslane("/api/input").size)
    }

    /** Pilot na ekranie blokady — głośność komputera, zakładka Media, dalej, szukanie. */
    @Test fun pilotNaEkranieBlokady() {
        val e = start()
        pilotNaBlokadzie(true)
        e.czekaj(300)
        println("BLOKADA ${powiadomienie(2).actions.map { it.title }}")
        przycisk(2, "Głośniej")
        assertTrue(e.az { wyslane("/api/input").contains("""{"t":"keys","keys":["volup"]}""") })
        agent.naKomputerze("spotify", "Utwór 1")
        przycisk(2, "Media")
        e.czekaj(300)
        println("BLOKADA MEDIA ${powiadomienie(2).actions.map { it.title }}")
        przycisk(2, "Dalej")
        assertTrue(e.az { wyslane("/api/teraz-gra").contains("""{"co":"nast"}""") })
        // Szukanie z pola tekstu na blokadzie: zablokowany telefon odmawia, odblokowany puszcza.
        val pole = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("q").build()), pole, Bundle().apply { putCharSequence("q", "Dawid Podsiadło") })
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceLocked(true)
        przycisk(2, "Szukaj", pole)
        e.czekaj(800)
        assertTrue(wyslane("/api/open").isEmpty())
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceLocked(false)
        przycisk(2, "Szukaj", pole)
        assertTrue(e.az(8000) { agent.wpisy.any { it.sciezka == "/api/open/stan" && it.cialo.isEmpty() } && Pusc.dobrze })
        assertEquals(listOf("""{"what":"spotify","q":"Dawid Podsiadło","pierwszy":true}"""), wyslane("/api/open"))
    }

    /** Ustawienia (zakładka na dole) → Telefon → „Zegarek steruje komputerem”: stuka Wł./Wył. tego przełącznika. */
    private fun zegarekWUstawieniach(wl: Boolean): Ekran {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("opcje", 0).edit().putBoolean("wyspaDolna", true).commit()
        Opcje.wyspaDolna = true; Sterowanie.ekran = "pilot"; Ust.otwarta = ""; Startowy.otwarty = false
        val e = zalogowanaGlowna(agent)
        e.stuknijOstatni("Settings")
        assertTrue(e.az { Sterowanie.ekran == "wiecej" })
        e.stuknij("Phone")
        assertTrue(e.az(2000) { Ust.otwarta == "telefon" })
        // Węzły tej sekcji mają zerowe ramki: przełącznik to pierwszy klikalny „On”/„Off” po etykiecie w drzewie.
        val wezly = e.wezlyOkien()
        fun tekst(w: androidx.compose.ui.semantics.SemanticsNode) = w.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text }
        val od = wezly.indexOfFirst { w -> tekst(w)?.any { it.contains("The watch controls the computer") } == true }
        assertTrue(od >= 0)
        val n = wezly.drop(od + 1).first { w ->
            w.config.contains(SemanticsActions.OnClick) && tekst(w) == listOf(if (wl) "On" else "Off")
        }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        e.czekaj()
        return e
    }

    /** Appka zegarka jest na telefonie i ma to samo uprawnienie. */
    private fun appkaZegarka() {
        shadowOf(app).grantPermissions(Zegarek.UPRAWNIENIE)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = Zegarek.PAKIET_GB
            requestedPermissions = arrayOf(Zegarek.UPRAWNIENIE)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
    }

    private fun nacisk(p: String, glos: Int? = null) = app.sendBroadcast(
        Intent(Zegarek.AKCJA_PRZYCISK).setPackage(app.packageName).putExtra("przycisk", p).apply { glos?.let { putExtra("glosnosc", it) } })

    private fun napisy() = shadowOf(app).broadcastIntents.filter { it.action == Zegarek.AKCJA_NAPIS }

    /** Reguła: zegarek wyłączony — naciśnięcie nie idzie do komputera, appka zegarka słyszy, że tryb jest wyłączony. */
    @Test fun zegarekWylaczony() {
        appkaZegarka()
        val e = zegarekWUstawieniach(false)
        nacisk("next")
        e.czekaj(1000)
        assertTrue(wyslane("/api/input").isEmpty())
        assertTrue(napisy().any { it.getBooleanExtra("tryb_bober", true) == false })
    }

    /** Błąd: bez appki zegarka przełącznik zostaje wyłączony i mówi dlaczego. */
    @Test fun zegarekBezAppkiZegarka() {
        val e = zegarekWUstawieniach(true)
        assertTrue(e.az { e.widac("not on this phone") })
        assertFalse(Zegarek.wlaczony(app))
    }

    /** Zegarek włączony w ustawieniach — następny, menu (dwa razy „wstecz”), napis wraca do appki zegarka. */
    @Test fun zegarek() {
        agent.naKomputerze("spotify", "Utwór 1")
        appkaZegarka()
        val e = zegarekWUstawieniach(true)
        assertTrue(e.az { Zegarek.wlaczony(app) })
        assertTrue(napisy().any { it.getBooleanExtra("tryb_bober", false) })
        nacisk("next")
        assertTrue(e.az { wyslane("/api/input").contains("""{"t":"keys","keys":["next"]}""") })
        // Dwa razy „wstecz” otwiera menu poleceń; zegarek dostaje pierwsze z nich, „play” je wykonuje.
        nacisk("prev"); nacisk("prev")
        assertTrue(e.az { napisy().any { it.getStringExtra("tytul")?.contains("Zablokuj komputer") == true } })
        nacisk("play")
        assertTrue(e.az { wyslane("/api/komputer").contains("""{"akcja":"zablokuj"}""") })
        assertTrue(e.az { napisy().any { it.getStringExtra("wykonawca") == "zrobione" } })
    }

    /** Bez identyfikatora agenta Skoda.otworz nie otwiera rozmowy, tylko mówi, że Skody tu nie ma. */
    @Test fun skodaBezAgenta() {
        val e = start()
        assertFalse(Skoda.jest(app))
        Skoda.otworz(e.akt)
        assertEquals(null, shadowOf(e.akt).nextStartedActivity)
        assertTrue(e.az { e.widac("No Skoda here") })
        // Ekran Skody otwarty przez Androida mimo to: nie łączy się nigdzie i mówi to samo.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val c = Robolectric.buildActivity(SkodaEkran::class.java).setup()
        val s = Ekran(c.get())
        assertTrue(s.az { s.widac("No Skoda here") })
        c.pause().stop().destroy()
    }

    /** Kanał rozmowy: głos z mikrofonu idzie do agenta, jego słowa i głos wracają; obcy agent nie jest wpuszczony. */
    @Test fun skodaKanalRozmowy() {
        val glosowy = AgentGlosowy().start()
        try {
            val zdarzenia = java.util.concurrent.CopyOnWriteArrayList<String>()
            val zd = object : SkodaKanal.Zdarzenia {
                override fun polaczono(hzWy: Int, hzWe: Int) { zdarzenia += "start $hzWy $hzWe" }
                override fun tyMowisz(tekst: String) { zdarzenia += "ty $tekst" }
                override fun onaMowi(tekst: String, poprawka: Boolean) { zdarzenia += "ona $tekst" }
                override fun glos(pcm: ByteArray) { zdarzenia += "glos ${pcm.size}" }
                override fun przerwanie() { zdarzenia += "przerwanie" }
                override fun koniec(powod: String) { zdarzenia += "koniec $powod" }
            }
            fun az(warunek: () -> Boolean): Boolean { repeat(50) { if (warunek()) return true; Thread.sleep(100) }; return warunek() }
            val k = SkodaKanal(zd, adres = glosowy.adres)
            assertFalse(k.start("zły agent!"))
            assertTrue(k.start(glosowy.agent))
            assertTrue(az { "start 16000 16000" in zdarzenia })
            // 100 ms mikrofonu (16 kHz, 16 bitów): 3200 bajtów z większego bufora.
            k.mikrofon(ByteArray(4096) { 7 }, 3200)
            assertTrue(az { "glos 3200" in zdarzenia })
            assertEquals(listOf("start 16000 16000", "ty (100 ms)", "ona Słyszę (100 ms)", "glos 3200"), zdarzenia)
            assertEquals("""{"type":"conversation_initiation_client_data"}""", glosowy.wpisy.first())
            k.stop()
            zdarzenia.clear()
            assertTrue(k.start("agent_obcy_123"))
            assertTrue(az { zdarzenia.isNotEmpty() })
            assertEquals(listOf("koniec ElevenLabs nie wpuścił (agent niepubliczny albo zły numer)"), zdarzenia)
        } finally { glosowy.stop() }
    }
}
