package pl.fendavia.natywna

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import pl.fendavia.stubs.AgentKomputera
import java.net.InetAddress

/**
 * Wspólne dla testów telewizorów: przestrzeń nazw z przystawką TV (SkrzynkaTv, 8767) i telewizorem
 * LG (TelewizorLg, 3001) pod jednym prywatnym adresem, komputer zastępczy, i co telewizory odebrały
 * w tym teście. Jedna metoda na klasę: klasa to świeża JVM, a Compose po pierwszym teście w tej
 * samej JVM przestaje przerysowywać ekran.
 */
abstract class TvNaTescie {
    protected val agent = AgentKomputera().start(0)
    private var ekran: Ekran? = null
    private var odS = 0
    private var odL = 0
    @Before fun poczatek() { odS = skrzynka.linie.size; odL = lg.linie.size }
    @After fun koniec() { agent.stop() }

    protected val adres get() = siec.adres
    protected fun start(e: Ekran) = e.also { ekran = it }

    /** Co przystawka / telewizor LG odebrały w tym teście. */
    protected fun odebrala(t: String) = skrzynka.linie.drop(odS).filter { it.contains(t) }
    protected fun lgDostal(t: String) = lg.linie.drop(odL).filter { it.contains(t) }
    protected fun Ekran.czekajNa(t: String) =
        assertTrue("przystawka nie dostała $t: ${skrzynka.linie.drop(odS)}", az { odebrala(t).isNotEmpty() })

    /** Ostatni kod, który przystawka pokazuje na ekranie. */
    protected fun kodNaEkranie() = skrzynka.linie.last { it.contains("kod na ekranie") }.substringAfter(": ").take(6)

    /** Kod QR z ekranu przystawki (na ekranie wyboru: najpierw „TV”) → „Tak, połącz”: pilot TV. */
    protected fun sparuj(e: Ekran): Ekran {
        if (!Pilot.zalogowany) e.stuknij("TV")
        tvZeSkanu("http://$adres:8767/#kod=${kodNaEkranie()}")
        e.widzi("Connect to the Mi Box?")
        e.stuknijWOknie("Yes, connect")
        assertTrue(e.az { Tv.tryb })
        e.czekaj(500)
        return e
    }

    /** Przystawka ogłasza się w Wi-Fi (NSD), jak znajduje ją Android. */
    protected fun ogloszenie(nazwa: String, ip: String = adres) {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java)
        val cien = Shadow.extract<ShadowNsdManager>(nm)
        val info = NsdServiceInfo().apply { serviceName = nazwa; serviceType = "_fendavia-tv._tcp." }
        cien.getDiscoveryListeners("_fendavia-tv._tcp.")?.forEach { it.onServiceFound(info) }
        val r = cien.getResolveListeners(info).orEmpty().toList()
        val znany = NsdServiceInfo().apply {
            serviceName = nazwa; serviceType = "_fendavia-tv._tcp."; port = 8767
            setHost(InetAddress.getByName(ip))
            setAttribute("v", "1.0")
        }
        r.forEach { it.onServiceResolved(znany) }
    }

    protected fun Ekran.wpiszCyfry(c: String) = c.forEach { stuknijRowne(it.toString()) }

    /** Zalogowany pilot z paskiem zakładek na dole: „Settings” → karta „TV”. */
    protected fun ustawieniaTv(): Ekran {
        RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit().putBoolean("wyspaDolna", true).commit()
        Opcje.wyspaDolna = true
        val e = start(zalogowanaGlowna(agent))
        e.stuknijOstatni("Settings")
        assertTrue(e.az { Sterowanie.ekran == "wiecej" })
        // Tytuł karty „TV” (nie zakładka „TV” paska na dole).
        val r = e.ramki("TV").first { it.bottom < e.akt.window.decorView.height * 0.8f }
        e.palcem(r.center.x, r.center.y)
        assertTrue(e.az { Ust.otwarta == "tv" })
        return e
    }

    /** Adres LG wpisany w „Łączenie ręczne” → „Połącz z LG”; telewizor pyta u siebie, użytkownik przyjmuje. */
    protected fun polaczLg(e: Ekran) {
        e.stuknij("Manual connection")
        e.stuknijAkcje("LG TV address")
        repeat(8) { e.stuknij("Delete") }
        e.wpiszCyfry(adres)
        e.stuknij("Connect to LG")
        assertTrue(e.az { Sterowanie.dymek.contains("Confirm on the TV") })
        assertTrue(lg.czekajNa("użytkownik przyjął") != null)
        assertTrue(lg.czekajNa("GET /resources/pointer") != null)
        assertTrue(e.az { Tv.tryb && !Tv.laczy })
    }

    /** Stuka w przełącznik, który stoi w drzewie zaraz po napisie [napis]. */
    protected fun Ekran.przelacznikPo(napis: String) {
        val w = wezlyOkien()
        val i = w.indexOfFirst { n -> (n.config.getOrElseNullable(SemanticsProperties.Text) { null } ?: emptyList()).any { it.text == napis } }
        val p = w.drop(i).first { it.config.contains(SemanticsProperties.ToggleableState) }
        p.config[SemanticsActions.OnClick].action!!.invoke()
        czekaj()
    }

    companion object {
        lateinit var siec: SiecTv
        lateinit var skrzynka: SiecTv.Gospodarz
        lateinit var lg: SiecTv.Gospodarz
        @BeforeClass @JvmStatic fun wstan() {
            siec = SiecTv(); skrzynka = siec.uruchom("SkrzynkaTv"); lg = siec.uruchom("TelewizorLg")
        }
        @AfterClass @JvmStatic fun sprzatnij() = siec.close()
    }
}
