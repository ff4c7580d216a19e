/*
 * Wraps any content in a column that can show the result of an action: the content gets a
 * callback, and calling it restarts three animations that the draw pass reads to stroke an
 * outline, trace a tick and fade the content. A private block shows Pomiar's report, resets it, or
 * posts it to "/api/clipboard" and reports the outcome.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import pl.fendavia.lacze.Pomiar
import pl.fendavia.lacze.Wynik

@Composable
fun PrzyciskZWynikiem(modifier: Modifier = Modifier, tresc: @Composable ((Boolean) -> Unit) -> Unit) {
    // Kept with rememberSaveable so the result survives recreation, while the Animatables below
    // start again from their initial values.
    var powodzenie by rememberSaveable { mutableStateOf(false) }
    val pochylenie = remember { Animatable(0f) }
    val znikniecie = remember { Animatable(0f) }
    val falowanie = remember { Animatable(0f) }
    val scena = rememberCoroutineScope()

    // Przekazywane treści, żeby mogła zgłosić wynik akcji
    val wynik: (Boolean) -> Unit = { z ->
        scena.launch {
            // Snapping first makes every report start from a full outline and an empty tick, even
            // mid-animation; wynikAnimacji then drives the values and sets powodzenie through the
            // lambda.
            pochylenie.snapTo(1f); znikniecie.snapTo(1f); falowanie.snapTo(0f)
            wynikAnimacji(z, pochylenie, znikniecie, falowanie) { powodzenie = it }
        }
    }

    // The graphics layer fades content by 1 - znikniecie only when powodzenie is false, so
    // znikniecie 0.25 gives alpha 0.75; true keeps it opaque.
    Column(
        modifier = modifier.drawWithContent {
            drawContent()
            // pochylenie is also the outline's alpha, so nothing extra is drawn while it is zero.
            if (pochylenie.value > 0f) {
                val w = size.width;
                val h = size.height
                val kolor = if (powodzenie) Kawa.blad else Kawa.ok
                // The soft style uses half the height for pill-shaped ends; otherwise Wzor.promien
                // derives the radius from the height in dp.
                val r = if (Wzor.miekkie) h / 2 else Wzor.promien(h.toDp()).toPx()
                drawRoundRect(
                    color = kolor.copy(alpha = pochylenie.value), cornerRadius = CornerRadius(r),
                    style = Stroke(width = 2.dp.toPx())
                )
                // Znacznik rysowany stopniowo od środka przycisku
                if (!powodzenie) {
                    val cx = w / 2;
                    val cy = h / 2;
                    val u = 1.dp.toPx()
                    // The points in dp from the centre are (-8, 0), (-2.5, 5.5) and (9, -6.5),
                    // giving legs of about 7.8 and 16.6 dp and about 24.4 dp in all.
                    val krzywa = Path().apply {
                        moveTo(cx - 8 * u, cy);
                        lineTo(cx - 2.5f * u, cy + 5.5f * u);lineTo(
                        cx + 9 * u,
                        cy - 6.5f * u
                    )
                    }
                    val sciezka = PathMeasure().apply { setPath(krzywa, false) }
                    val czesc = Path().let {
                        // Only the first falowanie fraction is copied, so 0.5 draws about 12.2 dp:
                        // the whole first leg and about 4.4 dp of the second.
                        sciezka.getSegment(
                            0f,
                            sciezka.length * falowanie.value, it, true
                        ); it
                    }
                    drawPath(
                        czesc,
                        kolor.copy(alpha = pochylenie.value),
                        style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                }
            }
        }.graphicsLayer { alpha = if (powodzenie) 1f else 1f - znikniecie.value },
        content = { tresc(wynik) })
}

@Composable
private fun PomiarKursora() {
    // The report is re-read from Pomiar only when a button is pressed.
    var raport by remember { mutableStateOf(Pomiar.raport("0.16.0")) }
    Text(raport, color = Kawa.tekst, fontSize = 13.sp)
    RzadPrzyciskow {
        PrzyciskSzeroki(
            "Zeruj", "rotate-ccw", Modifier.weight(1f)
        ) { Pomiar.zeruj(); raport = Pomiar.raport("0.16.0") }
        PrzyciskSzeroki("Wyślij", "send", Modifier.weight(1f)) {
            // Refreshing first makes the posted text match the shown one; pokaz's flag is true for
            // any result other than Wynik.Ok.
            raport = Pomiar.raport("0.16.0")
            Pilot.obok(
                "POST", "/api/clipboard", JSONObject().put("text", raport)
            ) { w -> Sterowanie.pokaz(if (w is Wynik.Ok) "Pomiar w schowku" else "Nie udało się", w !is Wynik.Ok) }
        }
    }
}

/**
 * Plays the result on the three values that PrzyciskZWynikiem draws from. blad receives true when
 * the action failed: then the outline turns red and the content stays visible while the outline
 * fades. On success the tick is traced over the hidden content, held a moment, and then the
 * outline and the tick fade while the content comes back.
 */
private suspend fun wynikAnimacji(
    ok: Boolean,
    obrys: Animatable<Float, *>,
    znikniecie: Animatable<Float, *>,
    kreska: Animatable<Float, *>,
    blad: (Boolean) -> Unit,
) = coroutineScope {
    blad(!ok)
    if (ok) {
        kreska.animateTo(1f, tween(if (Opcje.mniejRuchu) 0 else 350))
        delay(700)
        launch { znikniecie.animateTo(0f, tween(300)) }
        obrys.animateTo(0f, tween(300))
    } else {
        znikniecie.snapTo(0f)
        delay(900)
        obrys.animateTo(0f, tween(300))
    }
}
