/*
 * Polls Pilot.lustro in a loop, passing back the last ref and feeding each parsed result to Pole,
 * while a second loop calls Pole.nalozJesliCisza every 40 ms.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import pl.fendavia.lacze.Lustro
import pl.fendavia.lacze.Wynik

@Composable
internal fun LustroPetla() {
    LaunchedEffect(Unit) {
        try {
            var ref: String? = null
            // Only an explicit false stops the loop; null keeps it running.
            while (Pole.lustro != false) {
                if (!Pilot.naEkranie || Tv.tryb ||
                    !(Sterowanie.pisanie || PulpitStan.pisze)
                ) {
                    // Dropping ref makes the next poll start without a previous reference.
                    ref = null
                    delay(400)
                    continue
                }
                val wynik = suspendCancellableCoroutine<Wynik> { c ->
                    Pilot.lustro(ref) { c.resume(it) }
                }
                // ZlyPin and BrakUstawien end polling; a 429 error waits 1200 ms, other errors and
                // results 2500 ms.
                when (wynik) {
                    is Wynik.Ok -> {
                        // A null from zLustra ends polling.
                        val z = Pole.zLustra(Lustro.czytaj(wynik.json)) ?: break
                        ref = z
                    }
                    is Wynik.ZlyPin, is Wynik.BrakUstawien -> break
                    is Wynik.Blad -> delay(if (wynik.kod == 429) 1200 else 2500)
                    else -> delay(2500)
                }
            }
        } finally {
            // Runs on break and on cancellation when the composable leaves.
            Pole.lustroStop()
        }
    }
    LaunchedEffect(Unit) {
        while (true) {
            delay(40)
            Pole.nalozJesliCisza()
        }
    }
}

@Composable
fun LustroPulpitu() {
    LustroPetla()
}
