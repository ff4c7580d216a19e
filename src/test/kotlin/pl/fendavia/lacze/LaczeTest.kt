/*
 * Exercises Lacze against an AgentKomputera on loopback, built with a TunelTestowy made from the
 * agent's tunnel and url. Tests cover pairing by code and QR, login by address and PIN, PIN
 * rejection, lockout after failed attempts, the dictation channel handshake, the cursor moving
 * from REST to a socket, and pairing from away with a foreign computer at the home address. Each
 * check reads the agent's request log, wpisy, to see what actually arrived.
 */
package pl.fendavia.lacze

import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.fendavia.stubs.AgentKomputera

/** Łącze z zastępczym komputerem na pętli zwrotnej: parowanie, logowanie, PIN, blokada, kanały, kursor. */
class LaczeTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh agent, and koniec
     * stops it afterwards.
     */
    private val agent = AgentKomputera().start(0)
    /**
     * lacze keeps this same pamiec, so setting pamiec.serwer later changes the home address it
     * will use.
     */
    private val pamiec = PamiecWPamieci()
    private val lacze = Lacze.nowe(pamiec, TunelTestowy(agent.tunel, agent.url, agent.url))

    @After fun koniec() = agent.stop()

    /**
     * Polls the condition every 20 ms and fails once 5 seconds pass without it holding.
     */
    private fun czekaj(warunek: () -> Boolean) {
        val do_ = System.currentTimeMillis() + 5000
        while (!warunek()) {
            assertTrue("nie doczekałem się", System.currentTimeMillis() < do_)
            Thread.sleep(20)
        }
    }

    private fun zalogowany() = assertTrue(lacze.zaloguj(agent.adres, agent.pin) is Wynik.Ok)

    @Test fun parowanieKodemIQrDajePinKolejnymZapytaniom() {
        assertTrue(lacze.parujPopros(agent.adres, false) is Wynik.Ok)
        // Picks a code guaranteed to differ from the agent's, so the 403 is never a lucky match.
        val zly = if (agent.kod == "000000") "111111" else "000000"
        assertEquals(403, (lacze.parujKod(agent.adres, zly, false) as Wynik.Blad).kod)
        val w = lacze.parujKod(agent.adres, agent.kod, false) as Wynik.Ok
        assertEquals(50, w.json!!.getInt("volume"))
        assertEquals(agent.nazwa, lacze.nazwaKomputera())
        assertTrue(lacze.api("POST", "/api/input", JSONObject("""{"t":"keys","keys":["enter"]}""")) is Wynik.Ok)
        val wpis = agent.wpisy.last { it.sciezka == "/api/input" }
        // The last /api/input entry in the agent's log must carry the PIN obtained by pairing and
        // the exact JSON body.
        assertEquals(agent.pin, wpis.pin)
        assertEquals("""{"t":"keys","keys":["enter"]}""", wpis.cialo)

        lacze.rozlacz()
        assertFalse(lacze.maPin())
        // After rozlacz no PIN remains, a QR link for an outside address gives ZlyAdres, and the
        // agent's own QR pairs again.
        assertSame(Wynik.ZlyAdres, lacze.parujQr("https://example.com/#kod=123456", false))
        assertTrue(lacze.parujQr(agent.qr, false) is Wynik.Ok)
        assertTrue(lacze.maPin())
    }

    @Test fun logowanieAdresemIPinemTylkoWTrybieTestowym() {
        // Without a test tunnel, and for a host that is not the agent, zaloguj refuses with
        // ZlyAdres.
        assertSame(Wynik.ZlyAdres, Lacze.nowe(PamiecWPamieci(), null).zaloguj(agent.adres, agent.pin))
        assertSame(Wynik.ZlyAdres, lacze.zaloguj("example.com", agent.pin))
        zalogowany()
        assertEquals(agent.url, lacze.adresDomu())
        assertTrue(lacze.api("POST", "/api/volume", JSONObject().put("value", 30)) is Wynik.Ok)
        assertEquals(30, (lacze.api("GET", "/api/state") as Wynik.Ok).json!!.getInt("volume"))
    }

    @Test fun zlyAlboZmienionyPinWylogowuje() {
        assertSame(Wynik.ZlyPin, lacze.zaloguj(agent.adres, "0000"))
        assertFalse(lacze.maPin())
        assertSame(Wynik.BrakUstawien, lacze.api("GET", "/api/state"))
        zalogowany()
        agent.pin = "4321"
        // A PIN changed on the agent makes the next call fail with ZlyPin and drops the stored
        // PIN.
        assertSame(Wynik.ZlyPin, lacze.api("GET", "/api/state"))
        assertFalse(lacze.maPin())
        // Każde następne zapytanie też mówi o odrzuconym PIN-ie, aż do nowego logowania.
        assertSame(Wynik.ZlyPin, lacze.api("GET", "/api/state"))
        zalogowany()
        lacze.rozlacz()
        assertSame(Wynik.BrakUstawien, lacze.api("GET", "/api/state"))
    }

    @Test fun zaDuzoProbDajeBlokadeZCzasemKomputera() {
        // Five wrong PINs trigger the agent's lockout; afterwards even the correct PIN gets
        // Blokada, and so does pairing by code.
        repeat(5) { assertSame(Wynik.ZlyPin, lacze.zaloguj(agent.adres, "0000")) }
        // Czas blokady to Retry-After komputera (30 s, po drodze może ubyć sekunda).
        assertTrue((lacze.zaloguj(agent.adres, agent.pin) as Wynik.Blokada).sekundy in 25..30)
        assertTrue((lacze.parujKod(agent.adres, agent.kod, false) as Wynik.Blokada).sekundy in 25..30)
    }

    @Test fun kanalJestGotowyDopieroPoRamceOk() {
        zalogowany()
        // Records only the polaczony flag of each state callback, under its own lock because the
        // test thread reads the list while the channel reports into it.
        val stany = mutableListOf<Boolean>()
        val zd = object : DyktKanal.Zdarzenia {
            override fun stan(polaczony: Boolean, gotowy: Boolean, opis: String) { synchronized(stany) { stany += polaczony } }
            override fun wynik(tekst: String, blad: String, msKomputer: Int, uciete: Boolean, koniec: Boolean) {}
        }
        val kanal = lacze.dyktKanal(zd)
        // Recording is refused before the channel has been started and connected.
        assertFalse(kanal.nagrywaj())
        kanal.start()
        czekaj { kanal.polaczony }
        val zGniazda = agent.wpisy.filter { it.sciezka == "/api/dyktuj/ws" }
        assertEquals("(powitanie)", zGniazda.first().cialo)
        assertEquals(agent.pin, zGniazda.first().pin)
        assertTrue(kanal.nagrywaj())
        czekaj { agent.wpisy.any { it.sciezka == "/api/dyktuj/ws" && it.cialo.startsWith("""{"t":"start"""") } }
        kanal.stop()

        // Zmieniony PIN: gniazdo się otwiera, ale bez ramki ok kanał nie rusza, a PIN przepada.
        agent.pin = "4321"
        stany.clear()
        val drugi = lacze.dyktKanal(zd)
        drugi.start()
        czekaj { !lacze.maPin() }
        assertFalse(drugi.polaczony)
        assertFalse(synchronized(stany) { true in stany })
        drugi.stop()
    }

    /**
     * Until gotowy is true a move goes as a POST; after that, later moves go over the socket and
     * are logged with method WS.
     */
    @Test fun kursorIdzieRestemDoRamkiOkPotemGniazdem() {
        zalogowany()
        val kursor = Kursor(lacze)
        kursor.ruch(5, -3)
        czekaj { agent.wpisy.any { it.metoda == "POST" && it.cialo == """{"t":"move","dx":5,"dy":-3}""" } }
        czekaj { kursor.gotowy() }
        kursor.ruch(1, 2)
        czekaj { agent.wpisy.any { it.metoda == "WS" && it.cialo == """{"t":"move","dx":1,"dy":2}""" } }
        val pad = AtomicBoolean(false)
        kursor.padOdp = { pad.set(it) }
        kursor.padStart()
        czekaj { pad.get() }
        kursor.zamknij()
        assertFalse(kursor.gotowy())
    }

    @Test fun parowanieSpozaDomuIObcyKomputerPodAdresemDomu() {
        val znak = (lacze.spozaDomuKod(agent.kod) as Wynik.Ok).json!!.getString("znak")
        assertTrue(znak.isNotEmpty())
        assertEquals("czeka", (lacze.spozaDomuStan() as Wynik.Ok).json!!.getString("stan"))
        assertTrue(lacze.spozaDomuStan() is Wynik.Ok)
        assertTrue(lacze.maKlucz())
        // Komputer pod adresem domu dowiódł, że zna klucz telefonu.
        assertEquals(Droga.DOM, lacze.stanDrogi().droga)

        // Pod adresem domu odpowiada obcy komputer: nie dostaje PIN-u, zapytania idą tunelem.
        val obcy = AgentKomputera().start(0)
        try {
            // Points the stored home address at a second agent and tells lacze the network
            // changed, so the next call meets that agent at the home address.
            pamiec.serwer = obcy.url
            lacze.zmianaSieci()
            assertTrue(lacze.api("GET", "/api/state") is Wynik.Ok)
            assertEquals(Droga.TUNEL, lacze.stanDrogi().droga)
            // The foreign agent only ever sees /api/dowod requests without a PIN, while the real
            // agent's last entry carries the PIN, so the state call went through the tunnel.
            assertTrue(obcy.wpisy.all { it.sciezka.startsWith("/api/dowod") && it.pin == null })
            assertEquals(agent.pin, agent.wpisy.last().pin)
        } finally {
            obcy.stop()
        }
    }
}
