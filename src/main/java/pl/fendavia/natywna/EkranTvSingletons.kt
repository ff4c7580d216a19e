/*
 * Holds the prompt's texts and buttons as lambdas created once in an object, so callers get the
 * same instances on every recomposition. The buttons reuse the RowScope text lambdas as their
 * content, and clicking them acts on EkranTv.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal object EkranTvSingletons {
    val pokazTekst: @Composable RowScope.() -> Unit = { Text(tr("Pokaż", "Show")) }
    val nieTekst: @Composable RowScope.() -> Unit = { Text(tr("Nie", "No")) }
    val nieButton: @Composable () -> Unit = { TextButton(onClick = { EkranTv.nie() }, content = nieTekst) }
    val pytanieTekst: @Composable () -> Unit = { Text(tr("Pokazać komputer na telewizorze?", "Show the computer on the TV?")) }
    val wylaczTekst: @Composable RowScope.() -> Unit = { Text(tr("Wyłącz rzucanie", "Stop casting")) }
    val zamknijTekst: @Composable RowScope.() -> Unit = { Text(tr("Zamknij", "Close")) }
    /**
     * Clicking only sets EkranTv.panel to false; nothing else is reset here.
     */
    val zamknijButton: @Composable () -> Unit = { TextButton(onClick = { EkranTv.panel = false }, content = zamknijTekst) }
    val komputerTekst: @Composable () -> Unit = { Text(tr("Komputer na telewizorze", "Computer on the TV")) }
}
