/*
 * A one-shot suspending sequence: wait, magnify, then run ekranPulpitUloz; cancelling the
 * coroutine during the delay skips both later steps.
 */
package pl.fendavia.natywna

import kotlinx.coroutines.delay
import pl.fendavia.lacze.PulpitGesty

// Po 8 s włącza lupę 2.5× i ponownie układa scenę.
internal suspend fun pulpitOdliczUloz(gesty: PulpitGesty, r: EkranPulpitRzeczy) {
    delay(8000)
    gesty.lupa(2.5)
    ekranPulpitUloz(r, gesty)
}
