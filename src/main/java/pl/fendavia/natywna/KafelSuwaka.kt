/*
 * Exposes a slot-surface composable that just forwards to KafelSuwaka, the slider tile itself, and
 * a modifier that paints a dashed outline behind content, as a rounded rectangle or a circle inset
 * by half the stroke width.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import pl.fendavia.lacze.Slot

// powierzchnia slotu na siatce — rysowana przez KafelSuwaka
@Composable
fun SuwakSlotu(
    slot: Slot,
    modifier: Modifier,
    przestawiany: Boolean,
) = KafelSuwaka(slot, modifier, przestawiany)

/**
 * Kafel suwaka (głośność, jasność, tryb nocny, rozmiar tekstu, przewijanie). Palec ustawia
 * wartość w miejscu dotknięcia i dalej za sobą (suwakRuch); "scroll" przewija komputer, dopóki
 * palec jest wychylony od miejsca dotknięcia, tym szybciej, im dalej.
 */
@Composable
fun KafelSuwaka(slot: Slot, modifier: Modifier, przestawiany: Boolean) {
    val typ = slot.k.getOrNull(1)
    val wartosc: Int? = when (typ) {
        "vol" -> Pilot.glosnosc
        "bri" -> Pilot.jasnosc
        "warm" -> Pilot.cieplo
        "tsz" -> Pilot.tekstRozm
        else -> null
    }
    var trzyma by remember { mutableStateOf(false) }
    if (typ == "scroll") {
        LaunchedEffect(trzyma) {
            // Every 40 ms while held: full deflection (1.0) scrolls 30 steps, half gives 15.
            while (trzyma) {
                val v = Sterowanie.suwakPrzew
                if (v != 0.0) Pilot.padPrzewin((v * 30).roundToInt())
                delay(40L)
            }
        }
    }
    val ksztalt = Wzor.przycisk(56.dp)
    Box(
        modifier
            .kafelNadPadem(przestawiany)
            .clip(ksztalt)
            .pointerInput(slot) {
                val margines = 12.dp.toPx()
                awaitEachGesture {
                    val dotyk = awaitFirstDown()
                    dotyk.consume()
                    // Przestaw.suwak tells the card scroll gesture to leave this finger alone.
                    Przestaw.suwak = true
                    trzyma = true
                    Sterowanie.wibruj(10L)
                    val x0 = dotyk.position.x
                    suwakRuch(slot, x0, size.width.toFloat(), x0, margines)
                    try {
                        while (true) {
                            val c = awaitPointerEvent().changes.firstOrNull { it.id == dotyk.id } ?: break
                            c.consume()
                            if (!c.pressed) break
                            suwakRuch(slot, c.position.x, size.width.toFloat(), x0, margines)
                        }
                    } finally {
                        Przestaw.suwak = false
                        trzyma = false
                        Sterowanie.suwakPrzew = 0.0
                    }
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The filled part shows the value, e.g. 40 fills 40 % of the width.
        if (wartosc != null) {
            Box(
                Modifier.fillMaxHeight().fillMaxWidth((wartosc / 100f).coerceIn(0f, 1f))
                    .background(Kawa.akcent.copy(alpha = 0.28f)),
            )
        }
        Row(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IkonaSlotu(slot, Kawa.tekst)
            Text(
                Wyglad.napisSlotu(slot),
                modifier = Modifier.weight(1f),
                color = Kawa.tekst,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (wartosc != null) {
                Text("$wartosc%", color = Kawa.tekstCichy, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

// rysuje przerywaną obwódkę — kształt WEDŁUG FIGURY (prostokąt z zaokrąglonymi
// rogami albo okrąg), wsunięta o pół grubości, żeby nie wychodziła poza obrys
// kształtu. Grubość 2dp, kreski 6dp / przerwy 5dp, płaskie końcówki
internal fun Modifier.przerywana(kolor: Color, promien: Float, kolowy: Boolean = false): Modifier =
    drawBehind {
        val grubosc = 2.dp.toPx()
        // Intervals alternate drawn and gap: 6dp on, then 5dp off, repeating.
        val kreska = PathEffect.dashPathEffect(
            floatArrayOf(6.dp.toPx(), 5.dp.toPx()))
        val pociag = Stroke(width = grubosc, cap = StrokeCap.Butt, pathEffect = kreska)
        if (kolowy) {
            // The shorter side sets the radius, so a 100x60 px box with a 4 px stroke gives 30 - 2
            // = 28 px.
            drawCircle(
                kolor,
                radius = min(size.width, size.height) / 2f - grubosc / 2f,
                style = pociag)
        } else {
            // Shifting by half the stroke and shrinking by a whole stroke keeps the outer edge on
            // the bounds; promien is read as dp.
            drawRoundRect(
                kolor,
                topLeft = Offset(grubosc / 2f, grubosc / 2f),
                size = Size(size.width - grubosc, size.height - grubosc),
                cornerRadius = CornerRadius(promien.dp.toPx()),
                style = pociag)
        }
    }
