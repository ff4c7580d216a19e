/*
 * Draws a tappable search box that shows the query or a placeholder, a blinking cursor while klaw
 * is true, and a clear button once q has text. Tapping the box calls stuk and tapping the clear
 * area calls wyczysc, so the caller holds the query and focus state and this function only renders
 * them.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search field with a blinking cursor, its text and a clear button.
@Composable
internal fun PoleSzukajWyboru(
  q: String,
  klaw: Boolean,
  modifier: Modifier,
  stuk: () -> Unit,
  wyczysc: () -> Unit,
) {
  // The alpha runs from 1 to 0 over 530 ms and then reverses, so one full blink takes 1060 ms;
  // only the cursor reads this value.
  val kursor by rememberInfiniteTransition(label = "kursorWyboru").animateFloat(
    initialValue = 1f,
    targetValue = 0f,
    animationSpec = infiniteRepeatable(animation = tween(530), repeatMode = RepeatMode.Reverse),
    label = "kursorWyboruA",
  )
  val ksztalt = RoundedCornerShape(12.dp)
  val szukaj = tr("Szukaj", "Search")
  // Clip comes before background and clickable so the ripple stays inside the 12 dp corners; the
  // border goes from 1 to 2 dp and takes the accent colour while klaw is true.
  Row(
    modifier.height(44.dp).clip(ksztalt).background(Kawa.karta, ksztalt)
      .border(
        if (klaw) 2.dp else 1.dp,
        if (klaw) Kawa.akcent else Kawa.linia,
        ksztalt,
      )
      .clickable(
        onClickLabel = szukaj,
        role = Role.Button,
        onClick = { stuk() },
      )
      .padding(start = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Ik("search", Kawa.tekstCichy, rozmiar = 18.dp)
    // weight(1f) gives this inner row the width left over after the icon and the clear button, so
    // long text is ellipsized instead of pushing the clear button off the row.
    Row(Modifier.weight(1f).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      if (q.isEmpty()) {
        Text(tr("Szukaj", "Search"), Modifier.weight(1f), color = Kawa.tekstCichy, fontSize = 16.sp, maxLines = 1)
      } else {
        Text(q, Modifier.weight(1f), color = Kawa.tekst, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
      // The cursor is drawn after the text rather than at a caret position, so it always marks the
      // end of q.
      if (klaw) Box(Modifier.padding(start = 1.dp).width(2.dp).height(20.dp).background(Kawa.akcent.copy(alpha = kursor)))
    }
    // The 44 dp box matches the row height to give a full-height touch target, and its own
    // clickable takes the tap, so stuk is not called as well.
    if (q.isNotEmpty()) Box(Modifier.size(44.dp).clickable { wyczysc() }, Alignment.Center) {
      Ik("x", Kawa.tekstCichy, rozmiar = 18.dp)
    }
  }
}
