/*
 * Defines label contents for button rows, each passing Polish and English wording to tr.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The open label is bold at 17sp, while the paste label is regular weight at 16sp.
 */
internal val openButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("Otwórz", "Open"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

internal val pasteButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("Wklej", "Paste"), fontSize = 16.sp)
}
