/*
 * Draws one tile: a 50 dp icon with an optional round close badge over its top-right corner, and a
 * caption of up to two lines below it. Tap and long-press on the whole tile go through
 * stukIPrzytrzymanie keyed by the name. The badge has its own handler keyed "x:" plus the name, so
 * the two gestures stay separate. The czerwony flag fills the tile with Kawa.blad and swaps the
 * badge and caption colors so they stay readable on that fill.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Kafel: ikona obrazu + podpis, opcjonalnie okragly krzyzyk w prawym gornym rogu.
@Composable
internal fun Kafel(
    nazwa: String,
    obraz: ImageBitmap?,
    modifier: Modifier,
    podpis: String = nazwa,
    czerwony: Boolean = false,                // caly kafel na tle w kolorze bledu
    stuk: () -> Unit,
    przytrzymanie: (() -> Unit)?,
    krzyzyk: (() -> Unit)? = null,            // gdy podane — okragly przycisk w prawym-gornym rogu
) {
    // Aktualne akcje, bez odtwarzania lambd przy kazdej zmianie parametrow
    val aktualnyKrzyzyk by rememberUpdatedState(krzyzyk)
    val aktualnyStuk by rememberUpdatedState(stuk)
    // przytrzymanie may be null, but the tile still passes a non-null wrapper that does nothing
    // then, because the wrapper reads the state only when the gesture fires.
    val aktualnePrzytrzymanie by rememberUpdatedState(przytrzymanie)
    // Background and gestures come before padding, so both the fill and the touch area cover the
    // padded edges.
    Column(
        modifier = modifier.background(
            if (czerwony) Kawa.blad else Color.Transparent,
            Wyglad.R_MALY,
        ).stukIPrzytrzymanie(nazwa, { aktualnyStuk() }, { aktualnePrzytrzymanie?.invoke() })
            .padding(horizontal = 2.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            IkonaPozycji(nazwa, obraz, rozmiar = 50.dp)

            // The badge shows only when krzyzyk is given. Its 30 dp touch box is larger than the
            // 22 dp circle, and it has no long-press handler.
            if (krzyzyk != null) Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 9.dp, y = (-9).dp) // krzyzyk lekko wystaje poza rog
                    .size(30.dp)
                    .stukIPrzytrzymanie("x:$nazwa", { aktualnyKrzyzyk?.invoke() }, null),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .background(if (czerwony) Kawa.naKolorze else Kawa.blad, CircleShape)
                        .border(1.5.dp, Kawa.tlo, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The colors invert against the tile: red circle with light mark normally,
                    // light circle with red mark on a red tile.
                    Text("✕", color = if (czerwony) Kawa.blad else Kawa.naKolorze, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 12.sp)
                }
            }
        }
        // Two lines at 13 sp line height take 26 sp. At default font scale, the fixed 27 dp keeps
        // every caption the same height whether it has one line or two.
        Text(
            text = podpis,
            color = if (czerwony) Kawa.naKolorze else Kawa.tekst,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.height(27.dp)
        )
    }
}
