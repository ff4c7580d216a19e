/*
 * Handles one press-and-release gesture by consuming its down and up events and keeping palec true
 * while the finger is down. It reports the current tilt from p to the channel, with action 1 on
 * press and 2 on release. With a null channel only palec changes.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import pl.fendavia.lacze.SkokiKanal

/** Nacisk i puszczenie palca: zgłasza do kanału akcję 1 i 2 z bieżącym wychyleniem. */
internal suspend fun AwaitPointerEventScope.skokiDotyk(
    kanal: SkokiKanal?,
    palec: MutableState<Boolean>,
    p: MutableDoubleState,
) {
    val wcisniecie = awaitFirstDown()
    wcisniecie.consume()
    palec.value = true
    kanal?.akcja(p.doubleValue, 1)
    val zwolnienie = waitForUpOrCancellation()
    // A cancelled gesture leaves zwolnienie null but still reports the release.
    zwolnienie?.consume()
    palec.value = false
    kanal?.akcja(p.doubleValue, 2)
}
