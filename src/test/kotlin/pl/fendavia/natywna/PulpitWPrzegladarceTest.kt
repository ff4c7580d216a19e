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

/** Pulpit komputera w przeglądarce telefonu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PulpitWPrzegladarceTest {
    private val agent = AgentKomputera().start(0)
    @After fun stop() = agent.stop()

    // Zanim przyjdzie obraz, pulpit otwiera się w przeglądarce telefonu pod adresem komputera;
    // bez przeglądarki w telefonie napis ekranu to mówi, a pulpit w appce zostaje.
    @Test fun pulpitWPrzegladarce() {
        val e = pilot(agent)
        przycisk(e, "@pulpit")
        // Pilot żyje w procesie i trzyma aplikację pierwszego testu w nim: ten test ma swoją klasę (swój proces).
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        val app = org.robolectric.Shadows.shadowOf(ctx)
        app.checkActivities(true)
        e.stuknij("Open in the browser")
        assertTrue(e.az { e.widac("This phone has no browser") } && PulpitStan.otwarty)
        // Przeglądarka w telefonie: okno, które otwiera adresy http.
        val www = android.content.ComponentName("przegladarka", "przegladarka.Www")
        org.robolectric.Shadows.shadowOf(ctx.packageManager).apply { addActivityIfNotPresent(www) }.addIntentFilterForActivity(www,
            android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply { addCategory(android.content.Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        e.stuknij("Open in the browser")
        val wpis = generateSequence { app.nextStartedActivity }.toList()
        assertEquals(listOf(agent.url + "/pulpit"), wpis.filter { it.action == android.content.Intent.ACTION_VIEW }.map { it.dataString })
        assertFalse(PulpitStan.otwarty)
    }
}
