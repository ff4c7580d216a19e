/*
 * Renders a now-playing media tile in Compose. While the tile is on screen it polls
 * Odtwarzacz.odswiez every two seconds and reads the Odtwarzacz.dane snapshot. While that snapshot
 * is playing, a second loop bumps Odtwarzacz.tik once a second, and the progress bar and time
 * label add tik to the last reported position so the display moves between polls. A compact and a
 * large layout share the subtitle, progress and button pieces, and buttons pass their action code
 * to Odtwarzacz.steruj on release. Helpers draw the play/pause morph and bouncing bars, and
 * scrolling titles fall back to ellipsis when Opcje.mniejRuchu is set.
 */
package pl.fendavia.natywna

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.fendavia.lacze.TerazGra
import pl.fendavia.lacze.TerazGraLogika

/**
 * Picks the tile palette: with something present (t.jest) the text is Kawa.tekst and the accent is
 * Kawa.akcent, otherwise muted text and Kawa.linia as the accent. The first value,
 * Kawa.kartaMocna, is the same in both cases.
 */
private fun barwy(t: TerazGra?): Barwy =
    if (t != null && t.jest) Barwy(Kawa.kartaMocna, Kawa.tekst, Kawa.akcent)
    else Barwy(Kawa.kartaMocna, Kawa.tekstCichy, Kawa.linia)

@Composable
private fun ZnakSerwisu(t: TerazGra?, b: Barwy, rozmiar: Dp) {
    Box(
        Modifier.size(rozmiar).kosteczka(Kawa.karta, Wzor.przycisk(rozmiar)),
        contentAlignment = Alignment.Center
    ) {
        // The "przegladarka" service gets the "globe" icon directly; every other value, including
        // null when t is null, goes through ikonaSerwisu. The icon is 55% of the badge size.
        Ik(
            if (t?.serwis == "przegladarka") "globe" else ikonaSerwisu(t?.serwis),
            Kawa.akcent,
            rozmiar = rozmiar * 0.55f
        )
    }
}

@Composable
private fun PrzyciskOdtw(p: TerazGraLogika.Przycisk, b: Barwy, gra: Boolean, rozmiar: Dp, glowny: Boolean) {
    // Local pressed flag, set and cleared only by the gesture loop below, and drives both the
    // background and the icon colour.
    var wcisniety by remember { mutableStateOf(false) }
    // Pressed wins over both the primary (akcent) and plain (karta) backgrounds, and colour
    // changes are animated rather than instant.
    val tlo by animateColorAsState(
        if (wcisniety) b.tekst.copy(alpha = 0.35f) else if (glowny) Kawa.akcent else Kawa.karta,
        label = "przyciskOdtw"
    )
    // Only an unpressed primary button uses Kawa.naAkcencie, matching its akcent background;
    // pressed or plain buttons use the palette text colour.
    val kolorIkony = if (glowny && !wcisniety) Kawa.naAkcencie else b.tekst
    val ikona = if (p.co == "pauza") (if (gra) "pause" else "play") else p.ikona
    Box(
        Modifier.size(rozmiar).kosteczka(tlo, Wzor.przycisk(rozmiar), false)
            .pointerInput(p) {
                awaitEachGesture {
                    awaitFirstDown()
                    wcisniety = true
                    // Returns null when the gesture is cancelled, for example by the pointer
                    // leaving the bounds or being consumed, and then no action is sent.
                    val puszczenie = waitForUpOrCancellation()
                    wcisniety = false
                    // The action fires on release, not on press, so a cancelled press does
                    // nothing.
                    if (puszczenie != null) Odtwarzacz.steruj(p)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        if (p.co == "pauza") {
            // gra is passed as the pauza flag, so while playing the button shows the pause bars
            // and otherwise the play triangle.
            IkonaGrajPauza(gra, kolorIkony, rozmiar * 0.5f)
        } else {
            Ik(ikona, kolorIkony, rozmiar = rozmiar * 0.5f)
        }
    }
}

@Composable
private fun PasekPostepu(t: TerazGra, b: Barwy, modifier: Modifier) {
    // while playing, the last measured position is advanced by the local clock
    val postep = TerazGraLogika.postep(
        t.poz?.let { it + (if (t.gra) Odtwarzacz.tik else 0) },
        t.dl
    ) ?: return
    // A 3dp track in Kawa.linia, filled from the left to the postep fraction in the palette
    // accent.
    Box(modifier.height(3.dp).clip(RoundedCornerShape(2.dp)).background(Kawa.linia)) {
        Box(Modifier.fillMaxWidth(postep).height(3.dp).background(b.akcent))
    }
}

@Composable
fun KafelOdtwarzacza(modifier: Modifier, przestawiany: Boolean, duzy: Boolean) {
    // Runs for as long as the tile stays in composition. It refreshes only in the foreground and
    // when logged in, but the 2 s delay runs either way, so the loop keeps its pace.
    LaunchedEffect(Unit) {
        while (true) {
            if (Zasoby.pierwszyPlan && Pilot.zalogowany) Odtwarzacz.odswiez()
            delay(2000)
        }
    }
    val t = Odtwarzacz.dane
    // Keyed on the snapshot, so each new t cancels the old ticking loop. The condition reads the
    // captured t, and nothing is ticked when it is null or not playing.
    LaunchedEffect(t) {
        while (t != null && t.gra) {
            delay(1000)
            Odtwarzacz.tik++
        }
    }
    val b = barwy(t)
    Box(modifier.kafelNadPadem(przestawiany)) {
        if (t != null && t.jest) {
            // Joins nazwa and wykonawca with " · ", dropping blanks, any part equal to the title,
            // and duplicates. For example, nazwa "Radio", wykonawca "Radio" and title "Song" give
            // "Radio"; if both equal the title the result is empty.
            val podpis = listOf(TerazGraLogika.nazwa(t), t.wykonawca)
                .filter { it.isNotBlank() && it != TerazGraLogika.tytul(t) }
                .distinct()
                .joinToString(" · ")
            val przyciski = TerazGraLogika.przyciski(t.serwis, duzy)
            if (!duzy) {
                Column(Modifier.fillMaxSize()) {
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                        // Below 236dp the tile drops the service badge and uses tighter spacing
                        // and 32dp buttons instead of 36dp.
                        val waski = maxWidth < 236.dp
                        Row(
                            Modifier.fillMaxSize().padding(start = (if (waski) 10 else 8).dp, end = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(if (waski) 4.dp else 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (!waski) ZnakSerwisu(t, b, 30.dp)
                            // The title takes all width left over after the badge and buttons.
                            TytulKafla(TerazGraLogika.tytul(t), podpis, b, Modifier.weight(1f).fillMaxHeight())
                            for (p in przyciski) {
                                // Only the "pauza" button is drawn as the primary one.
                                PrzyciskOdtw(p, b, t.gra, if (waski) 32.dp else 36.dp, p.co == "pauza")
                            }
                        }
                    }
                    PasekPostepu(
                        t, b,
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = 4.dp)
                    )
                }
            } else {
                // Large layout: header, progress row and button row, spread vertically by
                // SpaceBetween.
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ZnakSerwisu(t, b, 34.dp)
                        Column(Modifier.weight(1f)) {
                            Text(
                                TerazGraLogika.tytul(t),
                                Modifier.przewijanyTytul(),
                                color = b.tekst,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = przewijanyOverflow(),
                                maxLines = 1
                            )
                            Text(
                                podpis.ifEmpty { TerazGraLogika.nazwa(t) },
                                color = b.tekst.copy(alpha = 0.8f),
                                fontSize = 11.5.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        if (t.gra) SlupkiGra(true, Kawa.akcent)
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PasekPostepu(t, b, Modifier.weight(1f))
                        // Same extrapolated position as in PasekPostepu, so the bar and the label
                        // agree.
                        val poz = t.poz?.let { it + (if (t.gra) Odtwarzacz.tik else 0) }
                        val dl = t.dl
                        if (poz != null && dl != null && dl > 0) {
                            Text(
                                "${TerazGraLogika.czas(minOf(poz, dl))} / ${TerazGraLogika.czas(dl)}",
                                color = b.tekst.copy(alpha = 0.8f),
                                fontSize = 10.5.sp,
                                maxLines = 1
                            )
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        for (p in przyciski) {
                            // The "pauza" button is 44dp and the others are 38dp.
                            PrzyciskOdtw(p, b, t.gra, if (p.co == "pauza") 44.dp else 38.dp, p.co == "pauza")
                        }
                    }
                }
            }
        } else {
            Row(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Ik("music", Kawa.tekstCichy, rozmiar = 20.dp)
                Text(
                    when {
                        // Null with the error flag means no player, null without it means still
                        // waiting for the first answer, and a non-null snapshot without jest means
                        // nothing is playing.
                        t == null && Odtwarzacz.blad -> tr("Brak odtwarzacza", "No player")
                        t == null -> tr("Sprawdzam…", "Checking…")
                        else -> tr("Nic nie gra", "Nothing is playing")
                    },
                    color = Kawa.tekstCichy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun TytulKafla(tytul: String, podpis: String, b: Barwy, modifier: Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.CenterStart) {
        val styl = LocalTextStyle.current.merge(
            TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
        )
        val mierniczy = rememberTextMeasurer()
        // Both values are pixel constraints of the space the title gets inside the row.
        val szer = constraints.maxWidth
        val wys = constraints.maxHeight
        // 1 or 2 = lines that fit; 3 = title does not fit and scrolls in one line
        val linie = remember(tytul, szer, wys, styl) {
            // Zero or negative width means there is no usable space yet, so a single line is
            // assumed.
            if (szer <= 0) return@remember 1
            val wynik = mierniczy.measure(tytul, styl, constraints = Constraints(maxWidth = szer))
            // If the title wraps and any single word alone is wider than the space, that word
            // would be broken mid-word, so scrolling (3) is chosen. For example, a 240px word with
            // szer 200px.
            if (wynik.lineCount > 1 && tytul.split(' ').any {
                    it.isNotEmpty() && mierniczy.measure(it, styl, softWrap = false).size.width > szer
                }
            ) return@remember 3
            // Two lines taller than the height also scroll. Otherwise the raw lineCount is kept,
            // and three or more lines likewise end in the one-line scrolling branch below.
            if (wynik.lineCount == 2 && wynik.size.height > wys) 3 else wynik.lineCount
        }
        Column {
            // A two-line title uses the whole space, so no subtitle is shown under it.
            if (linie == 2) {
                Text(tytul, color = b.tekst, overflow = TextOverflow.Ellipsis, maxLines = 2, style = styl)
            } else {
                Text(
                    tytul,
                    if (linie <= 1) Modifier else Modifier.przewijanyTytul(),
                    color = b.tekst,
                    overflow = if (linie <= 1) TextOverflow.Ellipsis else przewijanyOverflow(),
                    softWrap = false,
                    maxLines = 1,
                    style = styl
                )
                // The subtitle appears only under a one-line or scrolling title, and only when
                // podpis is not empty.
                if (podpis.isNotEmpty()) {
                    Text(
                        podpis,
                        color = b.tekst.copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
fun IkonaGrajPauza(pauza: Boolean, kolor: Color, rozmiar: Dp) {
    // postep 0 draws the play triangle and 1 draws the pause bars; with reduced motion the change
    // jumps instead of animating.
    val postep by animateFloatAsState(
        if (pauza) 1f else 0f,
        if (Opcje.mniejRuchu) snap() else tween(300, easing = FastOutSlowInEasing),
        label = "grajPauza"
    )
    Canvas(Modifier.size(rozmiar)) {
        // The shape fits a square of 72% of the smaller side, centred in the canvas.
        val bok = size.minDimension * 0.72f
        // At play the shape sits 2dp right of centre, and the shift shrinks linearly to zero at
        // pause.
        val x0 = 2.dp.toPx() * (1f - postep) + (size.width - bok) / 2f
        val y0 = (size.height - bok) / 2f
        // point morphing from its place in the play triangle to its place in the pause bars
        fun p(xGraj: Float, yGraj: Float, xPauza: Float, yPauza: Float) = Offset(
            x0 + (xGraj + (xPauza - xGraj) * postep) * bok,
            y0 + bok * (yGraj + (yPauza - yGraj) * postep)
        )
        // The left half of the triangle, split at x 0.5, becomes the bar spanning 0.08–0.38.
        val lewa = Path().apply {
            p(0f, 0f, 0.08f, 0f).let { moveTo(it.x, it.y) }
            p(0.5f, 0.25f, 0.38f, 0f).let { lineTo(it.x, it.y) }
            p(0.5f, 0.75f, 0.38f, 1f).let { lineTo(it.x, it.y) }
            p(0f, 1f, 0.08f, 1f).let { lineTo(it.x, it.y) }
            close()
        }
        // The right tip is a triangle with two corners at (1, 0.5); they separate into the bar
        // spanning 0.62–0.92.
        val prawa = Path().apply {
            p(0.5f, 0.25f, 0.62f, 0f).let { moveTo(it.x, it.y) }
            p(1f, 0.5f, 0.92f, 0f).let { lineTo(it.x, it.y) }
            p(1f, 0.5f, 0.92f, 1f).let { lineTo(it.x, it.y) }
            p(0.5f, 0.75f, 0.62f, 1f).let { lineTo(it.x, it.y) }
            close()
        }
        drawPath(lewa, kolor)
        drawPath(prawa, kolor)
    }
}

@Composable
fun SlupkiGra(gra: Boolean, kolor: Color, modifier: Modifier = Modifier) {
    // With reduced motion the target is 0, so the bars rest flat at their minimum height.
    val sila by animateFloatAsState(
        if (gra && !Opcje.mniejRuchu) 1f else 0f,
        if (Opcje.mniejRuchu) snap() else tween(350),
        label = "slupkiSila"
    )
    // Different periods and start offsets keep the three bars moving out of step.
    val czasy = intArrayOf(550, 800, 650)
    val opoznienia = intArrayOf(0, 200, 400)
    val wysokosci = FloatArray(3) { 0f }
    // The infinite transition exists only while sila is above 0.001, so it leaves composition once
    // the fade-out ends; heights stay 0 until then.
    if (sila > 0.001f) {
        val przejscie = rememberInfiniteTransition(label = "slupki")
        for (i in 0 until 3) {
            val h by przejscie.animateFloat(
                0f,
                1f,
                infiniteRepeatable(
                    tween(czasy[i], easing = FastOutSlowInEasing),
                    RepeatMode.Reverse,
                    StartOffset(opoznienia[i])
                ),
                "slupek$i"
            )
            wysokosci[i] = h
        }
    }
    Canvas(modifier.size(18.dp, 24.dp)) {
        val szer = 4.dp.toPx()
        val odstep = 3.dp.toPx()
        val najnizszy = 4.dp.toPx()
        val wys = size.height
        for (i in 0 until 3) {
            // For example, with a 24dp canvas, a 4dp minimum, h 0.5 and sila 1, the bar is 14dp.
            // Bars are drawn up from the bottom edge.
            val h = najnizszy + (wys - najnizszy) * wysokosci[i] * sila
            drawRoundRect(
                kolor,
                Offset(i * (szer + odstep), size.height - h),
                Size(szer, h),
                CornerRadius(szer / 2f)
            )
        }
    }
}

/**
 * Under reduced motion the modifier is returned unchanged. Otherwise the text scrolls at 28dp per
 * second, repeating Int.MAX_VALUE times, with 1.5 s pauses before the first run and between runs.
 */
fun Modifier.przewijanyTytul(): Modifier =
    if (Opcje.mniejRuchu) this
    else basicMarquee(
        iterations = Int.MAX_VALUE,
        repeatDelayMillis = 1500,
        initialDelayMillis = 1500,
        velocity = 28.dp
    )

/**
 * Paired with przewijanyTytul: clipping while it scrolls, and an ellipsis when reduced motion
 * stops the scrolling.
 */
fun przewijanyOverflow(): TextOverflow =
    if (Opcje.mniejRuchu) TextOverflow.Ellipsis else TextOverflow.Clip
