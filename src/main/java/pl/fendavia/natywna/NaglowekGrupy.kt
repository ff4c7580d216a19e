/*
 * The heading of a group of rows (settings, media, games): an optional icon, the title in the
 * quiet text colour, and an optional slot at the right end for a small action.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Nagłówek grupy: ikona (opcjonalna), tytuł i miejsce na akcję po prawej. */
@Composable
fun NaglowekGrupy(tytul: String, modifier: Modifier = Modifier, ikona: String? = null, reszta: @Composable RowScope.() -> Unit = {}) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 36.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (ikona != null) Ik(ikona, Kawa.akcent, Modifier, 18.dp)
        Text(tytul, Modifier.weight(1f), color = Kawa.tekstCichy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
        reszta()
    }
}
