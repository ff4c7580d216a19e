package pl.fendavia.natywna

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.fendavia.stubs.AgentKomputera
import pl.fendavia.stubs.zablokowany
import pl.fendavia.stubs.zablokuj

/** Zadanie 57: PIN Windows na zablokowanym komputerze. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PinWindowsTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    private fun wejscia() = agent.wpisy.filter { it.sciezka == "/api/input" }.map { JSONObject(it.cialo) }

    // Zadanie 57: komputer zablokowany → pigułka „Windows PIN” → PIN wpisany na ekranie blokady i Enter; zły PIN nie odblokowuje.
    @Test fun pinWindows() {
        val e = zalogowanaGlowna(agent)
        agent.zablokuj("2468")
        assertTrue(e.az(8000) { e.widac("Windows PIN") })
        e.stuknij("Windows PIN")
        e.wpiszWOknie("1111")
        e.stuknijWOknie("Type", dokladnie = true)
        assertTrue(e.az { wejscia().any { it.optBoolean("blokada") && it.optJSONArray("keys")?.optString(0) == "enter" } })
        assertTrue(agent.zablokowany)
        assertTrue(e.widac("Windows PIN"))
        e.stuknij("Windows PIN")
        e.wpiszWOknie("2468")
        e.stuknijWOknie("Type", dokladnie = true)
        assertTrue(e.az { e.widac("PIN entered") })
        assertEquals(false, agent.zablokowany)
        assertTrue(e.az(8000) { !e.widac("Windows PIN") })
    }
}
