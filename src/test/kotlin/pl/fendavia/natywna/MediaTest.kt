package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.naKomputerze
import java.io.File

/** Zakładka Media i Bober Music. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MediaTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    /** Pilot z paskiem zakładek na dole (wybór „Zakładki” z pierwszej konfiguracji), zakładka Media. */
    private fun media(klawiatura: String = "bober"): Ekran {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putBoolean("wyspaDolna", true).putString("klawiatura", klawiatura).commit()
        // Appka startuje od nowa: pilot, bez otwartych arkuszy i pisania.
        Sterowanie.ekran = "pilot"; MediaStan.otw = false; MediaStan.poleQ = null; MediaStan.pisze = false
        MediaStan.wybierz("suwaki")
        Opcje.wyspaDolna = true; Opcje.klawiatura = klawiatura
        val e = zalogowanaGlowna(agent)
        e.stuknijOstatni("Media")
        e.czekaj(500)
        return e
    }

    private fun wyslane(sciezka: String) = agent.wpisy.filter { it.sciezka == sciezka }.map { it.cialo }

    /** Dolny rząd karty (nad karuzelą): kółko wyciszenia przy prawej krawędzi, pastylka obok. */
    private fun dolnyRzad(e: Ekran, odPrawej: Float) {
        val y = e.ramki("Claude").last().center.y - 146 * e.dp
        e.palcem(e.akt.window.decorView.width - odPrawej * e.dp, y)
    }

    /** Środek [i]-tego z pięciu kafelków rzędu karty uniwersalnej (wagi 1, 1, 1,3, 1, 1; odstępy 6 dp). */
    private fun kostka(e: Ekran, i: Int) {
        val wagi = listOf(1f, 1f, 1.3f, 1f, 1f)
        val szer = e.akt.window.decorView.width - 40 * e.dp - 24 * e.dp
        val x = 20 * e.dp + szer * (wagi.take(i).sum() + wagi[i] / 2) / wagi.sum() + i * 6 * e.dp
        e.palcem(x, e.ramki("+10 s").first().center.y)
    }

    /** Błąd: gdy na komputerze nic nie gra, komputer odpowiada, że nie widzi odtwarzacza. */
    @Test fun kartaUniwersalnaBezOdtwarzacza() {
        val e = media()
        assertTrue(e.az(4000) { e.widac("Odtwarzacz") })
        kostka(e, 3)
        assertTrue(e.az { e.tekstyOkien().any { it.contains("Nie widzę odtwarzacza na komputerze") } })
        assertEquals(listOf("""{"co":"przod"}"""), wyslane("/api/teraz-gra/odtwarzacz"))
    }

    /** Kafelki uniwersalnej karty (+10 s, pauza, następny) idą do odtwarzacza na komputerze. */
    @Test fun kartaUniwersalna() {
        agent.naKomputerze("vlc", "Film.mkv", 5400)
        val e = media()
        assertTrue(e.az(6000) { e.widac("Film.mkv") })
        kostka(e, 3)
        kostka(e, 2)
        kostka(e, 4)
        assertTrue(e.az { wyslane("/api/teraz-gra/odtwarzacz").size >= 3 })
        assertEquals(listOf("przod", "pauza", "nast"),
            wyslane("/api/teraz-gra/odtwarzacz").map { org.json.JSONObject(it).getString("co") })
        assertTrue(e.az(4000) { e.widac("Utwór 2") })
    }

    /** Karta Media idzie za tym, co zaczęło grać na komputerze. */
    @Test fun mediaIdzieZaTymCoGra() {
        val e = media()
        assertTrue(e.az(4000) { e.widac("Odtwarzacz") })
        agent.naKomputerze("youtube", "Lofi hip hop radio")
        assertTrue(e.az(6000) { e.widac("Lofi hip hop radio") })
        agent.naKomputerze("vlc", "Film.mkv")
        assertTrue(e.az(6000) { e.widac("Film.mkv") && e.widac("Also playing: YouTube") })
        assertEquals("vlc", MediaUniStan.stan.pokazany)
        assertTrue(wyslane("/api/teraz-gra?graja=1").isNotEmpty())
    }

    /** Kółko wyciszenia wycisza komputer i przywraca dźwięk. */
    @Test fun wyciszenie() {
        val e = media()
        dolnyRzad(e, 34f)
        assertTrue(e.az { Pilot.wyciszony })
        dolnyRzad(e, 34f)
        assertTrue(e.az { !Pilot.wyciszony })
        assertEquals(listOf("""{"muted":true}""", """{"muted":false}"""), wyslane("/api/mute"))
    }

    /** Palec na 3/4 paska jasności w panelu suwaków ustawia jasność monitora komputera. */
    @Test fun suwakJasnosci() {
        val e = media()
        assertTrue(e.az(4000) { MediaStan.karta == "media" })
        serwis(e, "YouTube", "Netflix", "Spotify", "Sliders")
        assertTrue(e.az { e.widac("Brightness") })
        // Pasek pod liczbą: od lewego brzegu napisu karty do środka ekranu bez odstępu i marginesu karty.
        val lewy = e.ramki("Brightness").first().left
        val prawy = e.akt.window.decorView.width / 2f - 19 * e.dp
        val y = e.ramki("%")[1].bottom + 39 * e.dp
        e.palcem(lewy + (prawy - lewy) * 0.75f, y)
        assertTrue(e.az { wyslane("/api/brightness").isNotEmpty() })
        val w = org.json.JSONObject(wyslane("/api/brightness").last()).getInt("value")
        assertTrue("$w", w in 65..85)
        assertEquals(w, Pilot.jasnosc)
    }

    /** Karta serwisu z karuzeli pod kartą, po jednej sąsiedniej na raz (dalsze wychodzą poza ekran). */
    private fun serwis(e: Ekran, vararg nazwy: String) {
        for (n in nazwy) { e.stuknijOstatni(n); e.czekaj(800) }
    }

    private fun wejscia() = wyslane("/api/input").map { org.json.JSONObject(it) }

    /** Płytki Netflix idą klawiszami, płytki Spotify poleceniem; zamknięte Spotify to błąd. */
    @Test fun plytkiSerwisow() {
        val e = media()
        serwis(e, "YouTube", "Netflix")
        assertTrue(e.az { MediaStan.karta == "netflix" })
        e.stuknijOstatni("+10 s")
        assertTrue(e.az { wejscia().any { it.optJSONArray("keys")?.toString() == """["l"]""" } })
        serwis(e, "Spotify")
        assertTrue(e.az { MediaStan.karta == "spotify" })
        e.stuknijOstatni("Next")
        assertTrue(e.az { e.tekstyOkien().any { it.contains("Nie udało się") || it.contains("Didn't work") } })
        agent.naKomputerze("spotify", "Utwór 1")
        e.czekaj(2500)
        e.stuknijOstatni("Next")
        assertTrue(e.az { wyslane("/api/spotify").size >= 2 })
        assertEquals(listOf("""{"co":"nast"}""", """{"co":"nast"}"""), wyslane("/api/spotify"))
        assertTrue(e.az(4000) { e.widac("Utwór 2") })
    }

    /** YouTube otwarte na komputerze: lupa stawia kursor w jego polu, klawiatura appki pisze tam na żywo. */
    @Test fun pisanieNaZywo() {
        agent.naKomputerze("youtube", "Lofi hip hop radio")
        val e = media()
        serwis(e, "YouTube")
        assertTrue(e.az { MediaStan.karta == "youtube" })
        dolnyRzad(e, 93f)
        assertTrue(e.az { MediaStan.pisze })
        e.piszKlawiszami("abba")
        assertTrue(e.az { MediaStan.zywoQ == "abba" })
        val w = wejscia()
        assertEquals(listOf("""["ctrl","a"]""", """["backspace"]"""), w.take(2).map { it.optJSONArray("keys")?.toString() })
        assertEquals("abba", w.filter { it.optString("t") == "text" }.joinToString("") { it.getString("text") })
    }

    /** Kółko pełnego ekranu na karcie Spotify; bez otwartego Spotify komputer odmawia. */
    @Test fun spotifyPelnyEkran() {
        val e = media()
        serwis(e, "YouTube", "Netflix", "Spotify")
        assertTrue(e.az { MediaStan.karta == "spotify" })
        dolnyRzad(e, 90f)
        assertTrue("${agent.wpisy}", e.az { e.tekstyOkien().any { it.contains("Spotify isn't open on the computer") } })
        agent.naKomputerze("spotify", "Utwór 1")
        e.czekaj(2200)
        dolnyRzad(e, 90f)
        assertTrue(e.az { wyslane("/api/spotify-pelny").size >= 2 })
        assertEquals(listOf("{}", "{}"), wyslane("/api/spotify-pelny"))
    }

    /** Klawisz Enter klawiatury appki (prawy dolny, sama ikona): w rzędzie spacji, przy prawej krawędzi. */
    private fun enter(e: Ekran) {
        val y = e.ramki("space").last().center.y
        e.palcem(e.akt.window.decorView.width * 0.9f, y)
    }

    /** Widżet na ekranie głównym: znak przełącza serwis, kafelek otwiera okno Bober Music. */
    @Test fun widzetBoberMusic() {
        zalogowanaGlowna(agent)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val mgr = org.robolectric.Shadows.shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(PuscWidzet::class.java, R.layout.widzet_pusc)
        fun napis() = mgr.getViewFor(id)!!.findViewById<android.widget.TextView>(R.id.pusc_napis)!!.text.toString()
        val przed = napis()
        mgr.getViewFor(id)!!.findViewById<android.view.View>(R.id.pusc_znak)!!.performClick()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val po = napis()
        assertTrue(przed != po)
        assertEquals("Bober Music · " + pl.fendavia.lacze.PuscLogika.nazwa(Pusc.serwis), po)
        mgr.getViewFor(id)!!.findViewById<android.view.View>(R.id.pusc_cala)!!.performClick()
        val intent = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
        assertEquals(PuscOkno::class.java.name, intent.component?.className)
        val okno = Ekran(org.robolectric.Robolectric.buildActivity(PuscOkno::class.java, intent).setup().get())
        assertTrue(okno.az { okno.widac("space") })
        okno.piszKlawiszami("abba")
        enter(okno)
        assertTrue(okno.az(8000) { Pusc.etap == "gra" })
        assertEquals("""{"what":"${Pusc.serwis}","q":"abba","pierwszy":true}""", wyslane("/api/open").single())
    }

    /** Ustawienia → Media → „Services in tabs”: wyłączony Netflix znika z karuzeli; Spotify z karuzeli na karcie. */
    @Test fun serwisyWZakladkach() {
        val e = media()
        assertTrue(e.az { e.widac("Netflix") })
        e.stuknijOstatni("Settings")
        assertTrue(e.az { Sterowanie.ekran == "wiecej" })
        if (Ust.otwarta != "media") e.stuknij("Media")
        assertTrue(e.az { Ust.otwarta == "media" && e.widac("Services in tabs") })
        e.przelacznikPo("Netflix")
        try {
            assertTrue(e.az { "netflix" !in MediaStan.zakladki() })
            e.stuknijOstatni("Media")
            assertTrue(e.az { Sterowanie.ekran == "media" })
            e.czekaj(500)
            assertFalse(e.widac("Netflix"))
            serwis(e, "YouTube", "Spotify")
            assertTrue(e.az { MediaStan.karta == "spotify" })
        } finally { if ("netflix" in MediaStan.wylaczone) MediaStan.przelacz("netflix") }
    }

    /** Zakładka Bober Music na dole otwiera pole; wpisany tytuł komputer znajduje i puszcza. */
    @Test fun boberMusicZZakladki() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
            .putString("menuLista", "media|@pusc|tv").commit()
        Opcje.menuLista = listOf("media", "@pusc", "tv")
        // Okno widżetu z wcześniejszej próby (obiekty żyją w JVM) zostawiło pole przy sobie.
        Pusc.wOknie = false; Pusc.zamknijPole()
        try {
            val e = media()
            e.stuknijOstatni("Bober Music")
            assertTrue(e.az { Pusc.poleQ == "" && e.widac("space") })
            e.piszKlawiszami("abba")
            enter(e)
            assertTrue(e.az(8000) { agent.wpisy.any { it.sciezka == "/api/open/stan" } && Pusc.etap == "gra" })
            assertEquals("""{"what":"${Pusc.serwis}","q":"abba","pierwszy":true}""", wyslane("/api/open").single())
        } finally { Opcje.menuLista = null }
    }

    /** YouTube nie jest otwarte, więc lupa daje pole szukania; szukanie otwiera YouTube z wynikami. */
    @Test fun szukanieWSerwisie() {
        val e = media()
        serwis(e, "YouTube")
        assertTrue(e.az { MediaStan.karta == "youtube" })
        dolnyRzad(e, 93f)
        assertTrue(e.az { MediaStan.poleQ == "" })
        assertEquals(listOf("""{"what":"youtube"}"""), wyslane("/api/open/pole"))
        e.piszKlawiszami("lofi hip hop")
        enter(e)
        assertTrue(e.az(6000) { wyslane("/api/open").isNotEmpty() })
        assertEquals("""{"what":"youtube","q":"lofi hip hop"}""", wyslane("/api/open").single())
    }

    /** Przy wyłączonej historii puszczone hasło nie trafia na listę ostatnich. */
    @Test fun bezHistoriiHasloNieTrafiaDoOstatnich() {
        val e = zalogowanaGlowna(agent)
        Pusc.ustawHistoria(false)
        try {
            assertTrue(Pusc.pusc("abba"))
            assertEquals(emptyList<Any>(), Pusc.ostatnie.pozycje)
            assertTrue(e.az(8000) { Pusc.etap == "gra" })
        } finally { Pusc.ustawHistoria(true) }
    }
}
