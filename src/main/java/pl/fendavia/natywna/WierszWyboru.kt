/*
 * Renders one row of a list that callers build from several rows, passing each row's index and the
 * row count so that consecutive rows join into one rounded card. The row's clickable area,
 * divider, leading slot, main text and trailing mark are all laid out inside that single
 * composable.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one selectable row of a list: a rounded, clickable frame with an optional divider,
// an optional icon or title, the main text, and an optional trailing mark.
@Composable
internal fun WierszWyboru(
    index: Int,
    count: Int,
    icon: String?,
    title: String?,
    text: String,
    color: Color,
    mark: String?,
    onClick: () -> Unit,
) {
    // The corners are chosen by position. A lone row rounds all four corners; this check comes
    // first because index 0 is then also the last index. With count 3, index 0 gets top corners,
    // index 1 none and index 2 bottom corners.
    val shape =
        when {
            count == 1 -> RoundedCornerShape(14.dp)
            index == 0 -> RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
            index == count - 1 -> RoundedCornerShape(bottomEnd = 14.dp, bottomStart = 14.dp)
            else -> RoundedCornerShape(0.dp)
        }
    // Clipping before the background keeps the click ripple of the inner Row inside the rounded
    // shape.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Kawa.karta, shape),
    ) {
        // A divider is drawn above every row except the first, so n rows show n-1 lines. Its 58 dp
        // start inset equals 12 dp row padding plus the 34 dp slot plus the 12 dp text padding, so
        // the divider lines up with the main text.
        if (index > 0) {
            Box(
                Modifier
                    .padding(start = 58.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Kawa.linia),
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable { onClick() }
                .padding(start = 12.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 34 dp slot keeps the main text at the same offset whether the row has an
            // icon, a title or neither. When both an icon and a title are given, the icon wins.
            Box(
                Modifier.width(34.dp),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    // The plain text colour is swapped for the quieter one on icons, while any
                    // other colour passes through unchanged.
                    icon != null ->
                        Ik(
                            icon,
                            if (color == Kawa.tekst) Kawa.tekstCichy else color,
                            rozmiar = 20.dp
                        )
                    title != null -> {
                        // Shrinks the title until it fits on one line, down to 7 sp.
                        var size by remember(title) { mutableStateOf(11f) }
                        Text(
                            title,
                            fontSize = size.sp,
                            fontWeight = FontWeight.Bold,
                            color = Kawa.tekstCichy,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Clip,
                            onTextLayout = { r ->
                                if (r.hasVisualOverflow && size > 7f) {
                                    // Each overflowing layout lowers the size by 0.5 sp, which
                                    // triggers a new layout until the title fits or reaches 7 sp.
                                    // Starting from 11 sp, that is at most 8 steps.
                                    // remember(title) resets the size when the title changes.
                                    size -= 0.5f
                                }
                            },
                        )
                    }
                }
            }
            // weight(1f) gives the text the width left between the slot and the mark. With
            // softWrap off, lines break only at newline characters.
            Text(
                text,
                color = color,
                fontSize = 16.sp,
                maxLines = 2,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            )
            // The mark "✓" becomes Ik("check") in the accent colour, null draws nothing, and any
            // other string is shown as small quiet text.
            when (mark) {
                "✓" -> Ik("check", Kawa.akcent, rozmiar = 20.dp)
                null -> {}
                else ->
                    Text(
                        mark,
                        color = Kawa.tekstCichy,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 8.dp),
                    )
            }
        }
    }
}
