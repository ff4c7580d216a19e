/*
 * Keeps ready-made composable lambdas for the lock screen. The first is a header row with the
 * "computer locked" title and, when BlokadaWin allows it, a pill for entering the Windows PIN. The
 * other two are short labels that callers place inside buttons. Every string goes through tr as a
 * Polish and English pair.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsEkranBlokady {
    @JvmField
    var naglowekBlokady: @Composable () -> Unit = {
            Row(
                Modifier
                    .padding(
                        horizontal = 18.dp, vertical = 12.dp
                    ),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    tr("Komputer zablokowany", "Computer locked"),
                    color = Kawa.naKolorze, fontSize = 15.sp, fontWeight = FontWeight.Bold
                )
                // The pill appears only while BlokadaWin.dostepny is true. Its text is read again
                // on each recomposition: it shows the typing status while wysyla is true and the
                // enter-PIN prompt otherwise.
                if (BlokadaWin.dostepny) {
                    Surface(
                        shape = RoundedCornerShape(50), color = Kawa.naKolorze
                    ) { Text(                        if (BlokadaWin.wysyla) tr("Wpisuję…", "Typing…")                        else tr("Wpisz PIN Windows", "Enter Windows PIN"), Modifier.padding(
                            horizontal = 12.dp, vertical = 6.dp
                        ), color = Kawa.ostrzezenie,                            fontSize = 14.sp, fontWeight = FontWeight.Bold
                        ) }
                }
            }
        }
    /**
     * The RowScope receiver lets this label go straight into a button's content slot.
     */
    @JvmField
    var napisAnuluj: @Composable RowScope.() -> Unit = {
            Text(tr("Anuluj", "Cancel"))
        }
    @JvmField
    var napisWpisz: @Composable RowScope.() -> Unit = {
            Text(tr("Wpisz", "Enter"))
        }
}
