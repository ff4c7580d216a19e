/*
 * Runs the main activity against a local computer agent, logs in with the agent's address and PIN,
 * and steps through the six-step first-run configurator by tapping labels. It checks in-memory
 * Opcje values along the way, then the values saved to the "opcje" preferences after "Let's go".
 */
package pl.fendavia.natywna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera

/** Konfigurator po pierwszym logowaniu i kolor wybrany w nim. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PierwszaKonfigTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    @Test fun konfiguratorZapisujeWybory() {
        val e = uruchomGlowna(agent)
        Pilot.zaloguj(agent.adres, agent.pin)
        // Waits up to 10 000 ms for step 1. Step 1 shows no Back button.
        assertTrue(e.az(10_000) { e.widac("Step 1 of 6") })
        e.czekaj(1000)
        assertFalse(e.widac("Back"))
        e.stuknij("Mint")
        assertEquals("monolit", Opcje.motyw)
        e.stuknij("Next"); e.stuknij("Next")
        // Wstecz wraca o krok i zostawia wybór.
        e.stuknij("Gesture"); e.stuknij("Next"); e.stuknij("Back")
        // Going Back from step 4 returns to step 3 with wyspaDolna still false. Tapping "Tabs"
        // next is what makes the saved value true.
        assertTrue(e.widac("Step 3 of 6"))
        assertFalse(Opcje.wyspaDolna)
        e.stuknij("Tabs"); e.stuknij("Next")
        e.stuknij("Full"); e.stuknij("Next")
        e.stuknij("Icons only"); e.stuknij("Next")
        e.stuknij("They work as usual")   // kafel „Phone”
        assertFalse(Opcje.klawiszeGlosnosci)
        e.stuknij("Next")
        assertTrue(e.widac("All set!"))
        e.stuknij("Let's go")
        assertFalse(e.widac("All set!"))
        // Each default below is the opposite of the expected value, so a missing key fails the
        // check.
        val p = RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0)
        assertEquals("monolit", p.getString("motyw", ""))
        assertEquals(true, p.getBoolean("konfigStart2", false))
        assertEquals(true, p.getBoolean("wyspaDolna", false))
        assertEquals("wszystko", p.getString("rosnieStart", ""))
        assertEquals("nie", p.getString("napisy", ""))
        assertEquals(false, p.getBoolean("klawiszeGlosnosci", true))
        assertEquals("rosnie", Opcje.uklad)
    }
}
