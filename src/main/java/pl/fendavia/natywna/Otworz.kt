/*
 * Draws an item's icon in Compose, either as a bitmap clipped to rounded corners or as a coloured
 * tile showing a letter of the name. A single grey factor fades both forms towards grey. Otworz
 * supplies the tile's letter and its palette index. A small white "G" tile and a modifier that
 * handles tap and long press together complete the file.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Otworz

/** Kolory tła kafli z literą. */
private val KOLORY_KAFLI = listOf(
    Color(0xFF1A73E8), 
    Color(0xFFD93025), 
    Color(0xFF188038), 
    Color(0xFFE37400), 
    Color(0xFF8430CE), 
    Color(0xFF007B83), 
    Color(0xFFC2185B), 
    Color(0xFF5F6368), 
)

/**
 * Ikona pozycji: obraz przycięty do zaokrąglonego kształtu albo, gdy obrazu brak,
 * kolorowy kafel z pierwszą literą nazwy.
 *
 * `szary` (0..1) odbarwia ikonę: 0 = pełne kolory, 1 = całkiem szara.
 */
@Composable
fun IkonaPozycji(nazwa: String, obraz: ImageBitmap?, rozmiar: Dp, szary: Float = 0f) {
    val ksztalt = RoundedCornerShape(24)
    // Clamping keeps both paths in range: 1.5 acts as 1 and -0.2 acts as 0.
    val k = szary.coerceIn(0f, 1f)
    if (obraz != null) {
        // Odbarwienie obrazu przez macierz nasycenia (1 − k).
        val filtr = if (k > 0f) {
            // Saturation is 1 − k, so k = 0.25 gives 0.75 saturation. At k = 0 no filter is
            // created at all.
            val mx = ColorMatrix().apply { setToSaturation(1f - k) }
            ColorFilter.colorMatrix(mx)
        } else {
            null
        }
        Image(bitmap = obraz, contentDescription = null, modifier = Modifier.size(rozmiar).clip(ksztalt),
            colorFilter = filtr)
    } else {
        // Kafel-litera: kolor kafla przechodzi w szary razem z k.
        val kolor = lerp(KOLORY_KAFLI[Otworz.kolor(nazwa)], Color(0xFF8E8E93), k)
        Box(modifier = Modifier.size(rozmiar).background(kolor, ksztalt), contentAlignment = Alignment.Center) {
            // The letter is sized at 46% of the tile, so a 48 dp tile gets 22.08 sp text.
            Text(Otworz.litera(nazwa), color = Color.White, fontSize = (0.46f * rozmiar.value).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The letter is sized at 56% of the tile, so a 40 dp tile gets a 22.4 sp "G".
 */
@Composable
internal fun IkonaGoogle(rozmiar: Dp) {
    // Biała płytka z niebieską literą G.
    Box(modifier = Modifier.size(rozmiar).background(Color.White, RoundedCornerShape(24)), contentAlignment = Alignment.Center) {
        Text("G", color = Color(0xFF1A73E8), fontSize = (0.56f * rozmiar.value).sp, fontWeight = FontWeight.Bold)
    }
}

/** Stuknięcie + przytrzymanie na jednym modyfikatorze. */
fun Modifier.stukIPrzytrzymanie(klucz: Any, stuk: () -> Unit, przytrzymanie: (() -> Unit)?) = this.pointerInput(klucz) {
    // pointerInput restarts only when klucz changes, so a change of klucz is needed to pick up new
    // callbacks. A null przytrzymanie passes a null onLongPress, which leaves taps only.
    detectTapGestures(onLongPress = przytrzymanie?.let { h -> { _: Offset -> h() } }, onTap = { stuk() })
}
