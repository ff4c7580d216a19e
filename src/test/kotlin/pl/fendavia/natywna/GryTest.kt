package pl.fendavia.natywna

import android.Manifest
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor
import pl.fendavia.stubs.AgentKomputera
import kotlin.math.PI
import kotlin.math.sin

/**
 * Karaoke na komputerze z ekranu gier, skoki (telefon to skoczek), menu zawodów, Bitwa, Desk Defence, BoberBomb,
 * bóbr skacze na komputerze, kontroler, układ jego przycisków i śpiew z przycisku pada, z pilota przez „Gry”.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GryTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() { ShadowAudioRecord.clearSource(); Sterowanie.narzedzie = ""; Sterowanie.dymek = ""; Sterowanie.dymekDo = 0; Startowy.gry = false; agent.stop() }

    private fun dostal(sciezka: String, tresc: String) = agent.wpisy.any { it.sciezka == sciezka && it.cialo.contains(tresc) }

    private fun gry(): Ekran {
        val e = zalogowanaGlowna(agent)
        // Kafel „Gry” (@gry) otwiera wybór gier.
        Sterowanie.narzedzie = "gry"; e.czekaj()
        assertTrue(e.az { e.widac("Ski jumping") })
        return e
    }

    @Test fun skokiPrzechylIStuk() {
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val grawitacja = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(sm).addSensor(grawitacja)
        val e = gry()
        e.stuknij("Ski jumping")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/open" && it.cialo.contains("skoki") } })
        // Telefon przechylony w prawo o 30°: x = g·sin 30°.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(grawitacja)
            .setValues(floatArrayOf(4.9f, 0f, 8.5f)).build())
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/skoki/ws" && it.cialo.contains("\"p\":0.500") } })
        assertTrue(e.az(15_000) { !e.widac("Opening the hill") })
        e.stuknijW(0.5f, 0.5f)              // rozbieg
        e.stuknijW(0.5f, 0.5f); e.czekaj(600)   // wybicie i lot
        e.stuknijW(0.5f, 0.5f)              // lądowanie
        assertTrue(e.az { e.widac("metres") })
        assertTrue(e.widac("100") && e.widac("Score 45"))
    }

    @Test fun szufladaSterowaniaWSkokach() {
        val e = gry()
        e.stuknij("Ski jumping")
        assertTrue(e.az(15_000) { !e.widac("Opening the hill") })
        e.stuknijAkcje("Mouse and keys")
        assertTrue(e.az { e.widac("Esc") && e.widac("↑") })
        // Palec na strzałce ↑ kółka sterowania: komputer dostaje klawisz w górę.
        e.przytrzymaj("↑", 300)
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/input" && it.cialo.contains("""["up"]""") } })
        e.stuknij("Enter")
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/input" && it.cialo.contains("""["enter"]""") } })
    }

    @Test fun skokiMenuZawodow() {
        val e = gry()
        e.stuknij("Ski jumping")
        // „Menu gry” pojawia się z pierwszym menu od komputera.
        assertTrue(e.az(15_000) { runCatching { e.stuknijAkcje("Game menu") }.isSuccess })
        assertTrue(e.az { e.widac("Jumpers") && e.widac("No record") })
        // Imię, strój nr 3, Misiowa Góra, drugi zawodnik.
        val wezly = e.wezlyOkien()
        wezly.first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Kamil"))
        e.czekaj()
        assertTrue(e.az { dostal("/api/skoki/ws", "{\"m\":\"im\",\"s\":\"Kamil\"}") })
        // Kółka strojów (dziesięć ostatnich klikalnych bez napisu i bez opisu akcji).
        val stroje = wezly.filter { w -> w.config.contains(SemanticsActions.OnClick) && w.config[SemanticsActions.OnClick].label == null &&
            !w.config.contains(SemanticsActions.SetText) &&
            w.config.getOrElseNullable(SemanticsProperties.Text) { null }.isNullOrEmpty() &&
            w.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }.isNullOrEmpty() }
        stroje.takeLast(10)[3].config[SemanticsActions.OnClick].action!!.invoke(); e.czekaj()
        e.stuknij("Bear Mountain")
        e.stuknij("Add")
        assertTrue(e.az { dostal("/api/skoki/ws", "{\"m\":\"ko\",\"w\":3}") && dostal("/api/skoki/ws", "{\"m\":\"sk\",\"w\":2}") })
        // Drugi zawodnik od komputera; wyniki tej skoczni jeszcze puste.
        assertTrue(e.az { e.widac("Jumper 2") && e.widac("Kamil") })
        e.stuknij("Results")
        assertTrue(e.az { e.widac("Nobody has landed a jump here yet.") })
    }

    @Test fun bobrSkaczeNaKomputerze() {
        val e = zalogowanaGlowna(agent)
        // Przycisk „Bóbr skacze” (@gra) na padzie pilota.
        przycisk(e, "@gra")
        assertTrue(e.az { dostal("/api/open", "\"gra\"") })
        e.stuknij("hop!")
        assertTrue(e.az { dostal("/api/input", "[\"space\"]") })
        // Przytrzymanie przenosi grę na telefon.
        e.przytrzymaj("Hold: play on the phone")
        assertTrue(e.az { e.widac("Beaver jumps over logs") })
    }

    @Test fun kontrolerGalkaIGlosnosc() {
        val e = gry()
        e.stuknij("Controller")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, e.akt.requestedOrientation)
        // Kciuk na lewej połowie pcha gałkę w górę: komputer trzyma W.
        val w = e.akt.window.decorView.width; val h = e.akt.window.decorView.height
        e.gest(listOf(w * 0.2f to h * 0.6f), listOf(w * 0.2f to h * 0.6f - 90 * e.dp), ms = 200, przed = 100)
        assertTrue(e.az { dostal("/api/input", "\"hold\",\"keys\":[\"w\"]") })
        // Palec w prawo po prawej połowie: rozglądanie, ruch myszy w prawo.
        e.gest(listOf(w * 0.6f to h * 0.4f), listOf(w * 0.6f + 80 * e.dp to h * 0.4f), ms = 200, przed = 60)
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/ws" && it.cialo.startsWith("{\"t\":\"move\",\"dx\":") && !it.cialo.contains("\"dx\":-") } })
        // Głośniej to strzał: przycisk myszy w dół i w górę.
        e.klawisz(KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(e.az { dostal("/api/input", "\"down\"") && dostal("/api/input", "\"up\"") })
    }

    /** Zębatka kontrolera (bez napisu) stoi tam, gdzie ją kładzie układ: otwiera panel ustawień. */
    private fun zebatka(e: Ekran) {
        val w = e.akt.window.decorView.width / e.dp; val h = e.akt.window.decorView.height / e.dp
        val ust = pl.fendavia.lacze.UkladFps.miejsca(KontrolerFps.uklad, w, h).first { it.rola == "ust" }
        e.palcem(ust.x * e.dp, ust.y * e.dp)
    }

    @Test fun kontrolerZapisyUstawien() {  // Wczytaj / Zapisz jako
        val e = gry()
        e.stuknij("Controller")
        zebatka(e)
        // Palcem w [nr]-ty napis równy [t] (rzędy Load i Save as).
        fun przycisk(t: String, nr: Int) {
            val r = e.wezlyOkien().filter { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { a -> a.text } == listOf(t) }[nr]
            e.palcem(r.boundsInWindow.center.x, r.boundsInWindow.center.y)
        }
        // Pusty zapis B tylko to mówi; „Zapisz jako A” zapisuje ustawienia pod A.
        przycisk("B", 0)
        assertTrue(e.az { e.widac("B is empty") })
        przycisk("A", 1)
        assertTrue(e.az { e.widac("Saved: A") })
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).getString("fpsZapisA", "")!!.contains("\"fpsUklad\""))
    }

    @Test fun kontrolerUstawianiePrzyciskow() {
        val e = gry()
        e.stuknij("Controller")
        assertTrue(e.az { e.widac("FIRE") })
        zebatka(e)
        e.stuknij("Arrange buttons")
        // Wybrany na start jest strzał: ukryty i zapisany znika z kontrolera.
        e.stuknij("Hide")
        e.stuknij("Save")
        assertTrue(e.az { !e.widac("Cancel") })
        assertTrue(!e.widac("FIRE"))
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).getString("fpsMoje${KontrolerFps.uklad}", "")!!.contains("strzal"))
    }

    @Test fun deskDefenceTelefonJakoMysz() {
        val e = gry()
        e.stuknij("Desk Defence")
        assertTrue(e.az { dostal("/api/open", "desk") })
        assertTrue(e.az { e.widac("Ołówek 50") && e.widac("120") })
        // Palec po padzie rusza kursorem, KLIKNIJ stawia ołówek za 50 monet.
        val (x, y) = e.srodek("Ołówek 50")
        e.gest(listOf(x to y), listOf(x + 120 to y + 40), ms = 200)
        assertTrue(e.az { dostal("/api/desk/ws", "\"r\":\"m\"") })
        e.stuknij("CLICK")
        assertTrue(e.az { dostal("/api/desk/ws", "{\"r\":\"k\",\"id\":1}") })
        assertTrue(e.az { e.widac("70") })
    }

    @Test fun boberBombPadGracza() {
        val e = gry()
        e.stuknij("BoberBomb")
        assertTrue(e.az { e.widac("♥ 3") })
        // Zwierzak nr 3, ruch w prawo i BUM.
        e.stuknij("3")
        assertTrue(e.az { dostal("/api/boberbomb/ws", "{\"r\":\"z\",\"n\":3}") })
        val (x, y) = e.srodek("Drag to move")
        e.gest(listOf(x to y), listOf(x + 60 * e.dp to y), ms = 200, przed = 60)
        assertTrue(e.az { dostal("/api/boberbomb/ws", "{\"r\":\"k\",\"k\":3}") })
        e.stuknij("BUM")
        assertTrue(e.az { dostal("/api/boberbomb/ws", "{\"r\":\"b\"}") })
    }

    @Test fun bitwaNowaPartiaIKupno() {
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val zyroskop = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sm).addSensor(zyroskop)
        val e = gry()
        e.stuknij("Battle")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, e.akt.requestedOrientation)
        assertTrue(e.az { e.widac("Battle 2") })
        e.stuknij("Battle 2")
        assertTrue(e.az { dostal("/api/bitwa/ws", "\"r\":\"start\",\"m\":1") })
        assertTrue(e.az { e.widac("Gold 500") })
        // Piechota, 8 ludzi, za 40 złota: oddział staje na pasku armii.
        e.stuknij("piech")
        assertTrue(e.az { dostal("/api/bitwa/ws", "{\"r\":\"k\",\"j\":0,\"l\":8}") })
        assertTrue(e.az { e.widac("Gold 460") && e.widac("8/8") })
        // Rycerze po 16: 300 złota raz się mieszczą, drugi raz komputer odmawia, a telefon pokazuje dlaczego.
        e.stuknij("osiem")
        e.stuknij("ryc"); assertTrue(e.az { e.widac("Gold 160") })
        e.stuknij("ryc"); assertTrue(e.az { e.widac("Not enough gold") })
        // Obrót telefonu w lewo (wokół pionu) przesuwa kursor w lewo od środka pola (x 10).
        for (t in 1..3) shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(zyroskop)
            .setTimestamp(t * 20_000_000L).setValues(floatArrayOf(0f, 0f, 1f)).build())
        assertTrue(e.az { agent.wpisy.any { it.sciezka == "/api/bitwa/ws" && Regex("\"r\":\"c\",\"x\":9\\.").containsMatchIn(it.cialo) } })
        // Oddział 1 z paska armii, rozkaz ataku, stuknięcie gładzika: idź.
        e.stuknij("8/8")
        e.stuknij("atak")
        e.stuknij("Touchpad")
        assertTrue(e.az { dostal("/api/bitwa/ws", "{\"r\":\"w\",\"nr\":1,\"d\":0}") && dostal("/api/bitwa/ws", "{\"r\":\"a\"}") &&
            dostal("/api/bitwa/ws", "{\"r\":\"i\"}") })
    }

    @Test fun karaokeNaKomputerzeLiczyPunkty() {
        // Śpiewak trzyma A4 (440 Hz) przed mikrofonem.
        var faza = 0.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, od: Int, ile: Int, blokuj: Boolean): Int {
                for (k in 0 until ile) { a[od + k] = (8000 * sin(faza)).toInt().toShort(); faza += 2 * PI * 440 / SpiewEkran.SR }
                return ile
            }
        })
        Sterowanie.narzedzie = ""
        val e = zalogowanaGlowna(agent)
        // Wybór urządzenia (Ustawienia → Połączenie → „Zmień”) → kafel „Gry”: Startowy.gry.
        Startowy.gry = true
        assertTrue(e.az { e.widac("On your computer") })
        e.stuknij("Karaoke on the computer screen")
        val i = shadowOf(e.akt).nextStartedActivity
        assertEquals(SpiewEkran::class.java.name, i.component?.className)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val c = Robolectric.buildActivity(SpiewEkran::class.java, i).setup()
        try {
            val s = Ekran(c.get())
            // Kanał śpiewu z PIN-em tego telefonu; telefon słyszy A4 i wysyła je komputerowi.
            assertTrue(s.az(8000) { s.widac("Player 1") })
            assertTrue(agent.wpisy.any { it.sciezka == "/api/spiew/ws" && it.pin == agent.pin })
            assertTrue(s.az(5000) { s.widac("A4") })
            assertTrue(agent.wpisy.any { it.sciezka == "/api/spiew/ws" && it.cialo.startsWith("{\"m\":69.") })
            // Tekst piosenki od komputera; A4 trafia nutę gamy: punkty rosną.
            assertTrue(s.az(5000) { s.widac("Do re mi fa") })
            assertTrue(s.az(8000) { s.teksty().let { t -> t.indexOf("points").let { it > 0 && t[it - 1] != "0" } } })
        } finally { c.pause().stop().destroy() }
    }

    @Test fun spiewZPrzyciskuPada() {
        val e = zalogowanaGlowna(agent)
        // Przycisk „Śpiew” (@spiew) otwiera ekran śpiewu; dalej jak w karaoke na komputerze.
        przycisk(e, "@spiew")
        assertEquals(SpiewEkran::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
    }
}
