/*
 * A picture icon by name. When the app has a drawable of that name (".png" dropped, "-" read as
 * "_"), that picture is shown; otherwise a plain drawn shape stands for it: the green delivery
 * mark is a green disc with a tick, any other name a page with a folded corner and a short tag
 * taken from the name (the file kind).
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** Ikona-obrazek [nazwa] w rozmiarze [rozmiar]; [opis] — opis dla czytnika ekranu. */
@Composable
fun IkonaPng(nazwa: String, rozmiar: Dp, opis: String) {
    val ctx = LocalContext.current
    val rdzen = nazwa.removeSuffix(".png")
    val id = remember(rdzen) {
        ctx.resources.getIdentifier(rdzen.replace('-', '_'), "drawable", ctx.packageName)
    }
    if (id != 0) {
        Image(painterResource(id), opis, Modifier.size(rozmiar))
        return
    }
    val mierz = rememberTextMeasurer()
    val znak = rdzen.substringAfterLast('-').take(4).uppercase()
    val kolor = Kawa.tekstCichy
    Canvas(Modifier.size(rozmiar).semantics { contentDescription = opis }) {
        val w = size.width
        val h = size.height
        if (rdzen == "kolej-zielona") {
            drawCircle(Color(0xFF2E9E4F))
            val haczyk = Path().apply {
                moveTo(w * 0.28f, h * 0.52f); lineTo(w * 0.44f, h * 0.68f); lineTo(w * 0.73f, h * 0.36f)
            }
            drawPath(haczyk, Color.White, style = Stroke(w * 0.11f, cap = StrokeCap.Round))
            return@Canvas
        }
        // Kartka z zagiętym rogiem.
        val rog = w * 0.26f
        val kartka = Path().apply {
            moveTo(w * 0.18f, h * 0.06f); lineTo(w * 0.82f - rog, h * 0.06f); lineTo(w * 0.82f, h * 0.06f + rog)
            lineTo(w * 0.82f, h * 0.94f); lineTo(w * 0.18f, h * 0.94f); close()
        }
        drawPath(kartka, kolor, style = Stroke(w * 0.05f))
        drawLine(kolor, Offset(w * 0.82f - rog, h * 0.06f), Offset(w * 0.82f - rog, h * 0.06f + rog), w * 0.05f)
        drawLine(kolor, Offset(w * 0.82f - rog, h * 0.06f + rog), Offset(w * 0.82f, h * 0.06f + rog), w * 0.05f)
        if (znak.isNotEmpty()) {
            val styl = TextStyle(color = kolor, fontSize = (h.toDp().value * 0.2f).sp, fontWeight = FontWeight.Bold)
            val uklad = mierz.measure(znak, styl)
            drawText(uklad, topLeft = Offset((w - uklad.size.width) / 2f, h * 0.58f - uklad.size.height / 2f))
        }
    }
}
