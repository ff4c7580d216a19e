package pl.fendavia.natywna

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import java.io.File

/**
 * The host's part of starting the program (README): Robolectric starts Glowna from its launch
 * intent as Android would, with the computer stand-in on loopback and the app's own test hook
 * (extra testKomputer) pointed at it, lets the first frames run and writes a PNG of the screen.
 * Not a test: surefire runs it only when named (-Dtest=Uruchom). -Dczekaj=ms waits longer,
 * -Dzaloguj logs in with the stand-in's PIN first, -Dstuknij=text|text taps texts in turn,
 * -Dzrzut=file names the PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Uruchom {
    @Test fun glowna() {
        val agent = AgentKomputera().start(Integer.getInteger("port", 8765))
        try {
            val ekran = if (System.getProperty("zaloguj") != null) zalogowanaGlowna(agent) else uruchomGlowna(agent)
            ekran.czekaj(java.lang.Long.getLong("czekaj", 3000))
            System.getProperty("stuknij")?.split('|')?.filter { it.isNotEmpty() }?.forEach { ekran.stuknij(it); ekran.czekaj(1500) }
            val plik = File(System.getProperty("zrzut") ?: "target/glowna.png").absoluteFile
            ekran.zrzut(plik)
            println("Ekran: ${ekran.teksty()}")
            println("Zrzut: $plik")
        } finally { agent.stop() }
    }
}
