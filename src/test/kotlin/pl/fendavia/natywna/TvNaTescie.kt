package pl.fendavia.natywna

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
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
