/*
 * Lock, sleep, shutdown and cancel each take a Boolean callback and pass it with a command string
 * to Ust.komputer; powerButtonsRow places three of them beside a sleep timer tile.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sets height 72.dp explicitly, matching the sleep timer tile in the same row.
 */
internal val lockButton: @Composable ((Boolean) -> Unit) -> Unit = w@{ w -> PrzyciskKostka(tr("Zablokuj", "Lock"), "lock", Modifier.fillMaxWidth(), wysokosc = 72.dp) { Ust.komputer("zablokuj", w) } }

internal val sleepButton: @Composable ((Boolean) -> Unit) -> Unit =
    { w -> KostkaPewna(tr("Uśpij", "Sleep"), "moon", Modifier.fillMaxWidth()) { Ust.komputer("uspij", w) } }

internal val shutdownButton: @Composable ((Boolean) -> Unit) -> Unit =
    { w -> KostkaPewna(tr("Wyłącz", "Shut down"), "power", Modifier.fillMaxWidth()) { Ust.komputer("wylacz", w) } }

/**
 * Each cell has weight 1f, so the four tiles split the row width equally.
 */
internal val powerButtonsRow: @Composable RowScope.() -> Unit = {
    PrzyciskZWynikiem(Modifier.weight(1f), lockButton)
    PrzyciskZWynikiem(Modifier.weight(1f), sleepButton)
    PrzyciskZWynikiem(Modifier.weight(1f), shutdownButton)
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        // This tile sends no command; it only sets Sen.okno to true.
        PrzyciskKostka(tr("Tryb snu", "Sleep timer"), "timer", Modifier.fillMaxWidth(), wysokosc = 72.dp) { Sen.okno = true }
    }
}

/**
 * Uses the wide button with brand set, unlike the row tiles.
 */
internal val cancelShutdownButton: @Composable ((Boolean) -> Unit) -> Unit = { w -> PrzyciskSzeroki(tr("Anuluj wyłączanie", "Cancel shutdown"), "x", Modifier.fillMaxWidth(), wl = true) { Ust.komputer("anuluj", w) } }
