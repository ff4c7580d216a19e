/*
 * Draws short looping explanatory scenes on a Compose Canvas, picking the scene by the `rodzaj`
 * key. AnimacjaInfo turns one progress value t into a whole frame. Normally t runs from 0 to 1
 * every 2600 ms; when Opcje.mniejRuchu is set it stays fixed at 0.6. Phone-only scenes centre a
 * phone frame and draw inside it, while every other scene lays out a monitor on the left and a
 * phone on the right. The private DrawScope helpers at the bottom are shared primitives that take
 * pixel rectangles and a BarwyInfo. Later draw calls paint over earlier ones, so the order of
 * calls inside a scene sets what stays on top.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Krótkie zapętlone animacje (2,6 s) pokazujące działanie opcji ułatwień.
 * `rodzaj` wybiera scenę z [ANIMACJE_INFO]; przy ograniczonym ruchu
 * rysowana jest nieruchoma klatka.
 */

val ANIMACJE_INFO = listOf(
    "lupa", "pas", "myszy", "chwyt", "dwaPad", "lewa", "prawa", "odwroc",
    "autoPisanie", "autokor", "okienka", "zakladki", "wRzedzie", "gora",
)

/**
 * Every scene reads only t, the canvas size and the colours, so a frame can be redrawn at any t
 * without keeping other state.
 */
@Composable
fun AnimacjaInfo(rodzaj: String, modifier: Modifier) {
    // With the reduced-motion flag set, no transition is created and animacja stays null.
    val animacja = if (Opcje.mniejRuchu) null else
        rememberInfiniteTransition(label = "info").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
            label = "infoT",
        )
    // The still frame at 0.6 lands late in most timelines. For example, autokor shows the
    // corrected word (0.6 > 0.55), lupa is fully zoomed (0.45 ≤ 0.6 < 0.75), and okienka shows the
    // dialog with its left button not yet highlighted (0.6 < 0.62).
    val t = animacja?.value ?: 0.6f
    // The arguments are positional, so their order must follow the BarwyInfo constructor; the
    // helpers below read them as karta, mocna, linia/liniaM, tekst/cichy, akcent and naAkcencie.
    val b = BarwyInfo(
        Kawa.karta, Kawa.kartaMocna, Kawa.linia, Kawa.liniaMocna,
        Kawa.tekst, Kawa.tekstCichy, Kawa.akcent, Kawa.naAkcencie,
    )
    // Only the autokor scene draws text, and it goes through this measurer.
    val trad = rememberTextMeasurer()
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // Sceny z samego telefonu nie rysują monitora. Pozostałe:
        // monitor po lewej, telefon po prawej.
        val naKomorce = rodzaj in setOf("zakladki", "wRzedzie", "gora", "autokor")
        if (naKomorce) {
            // The phone keeps a fixed 0.56 aspect ratio of the canvas height. With h = 200 px the
            // phone is 112 px wide, centred horizontally.
            val cw = 0.56f * h
            val left = (w - cw) / 2f
            val tel = Rect(Offset(left, 0f), Size(cw, h))
            telefon(tel, b)
            when (rodzaj) {
                "zakladki" -> zakladki(tel, t, b)
                "wRzedzie" -> wRzedzie(tel, t, b)
                "gora" -> gora(tel, t, b)
                "autokor" -> {
                    // błędnie wpisane słowo jest podkreślone; po wciśnięciu
                    // spacji zmienia się na poprawione
                    val pasek = Rect(
                        tel.left + 8.dp.toPx(), tel.top + 22.dp.toPx(),
                        tel.right - 8.dp.toPx(), tel.top + 50.dp.toPx(),
                    )
                    // The text field sits 22–50 dp below the phone top, above the keyboard drawn
                    // later.
                    drawRoundRect(b.karta, pasek.topLeft, pasek.size, CornerRadius(6.dp.toPx()))
                    // The word flips to its corrected form at t = 0.55. That falls inside both the
                    // space-key highlight (0.45–0.60) and the finger (0.42–0.62), so the change
                    // lines up with the press.
                    val dzien = t > 0.55f
                    val podp = if (dzien) "dzień" else "dzirń"
                    drawText(
                        trad, podp,
                        topLeft = Offset(pasek.left + 8.dp.toPx(), pasek.top + 5.dp.toPx()),
                        style = TextStyle(
                            color = if (dzien) b.akcent else b.tekst,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // The underline is a fixed 42 dp stroke and is drawn only while the misspelt
                    // form is shown.
                    if (!dzien) {
                        drawLine(
                            b.akcent,
                            Offset(pasek.left + 8.dp.toPx(), pasek.bottom - 5.dp.toPx()),
                            Offset(pasek.left + 50.dp.toPx(), pasek.bottom - 5.dp.toPx()),
                            strokeWidth = 2.dp.toPx(),
                        )
                    }
                    // The keyboard fills the bottom 70 dp of the phone, inset 5 dp on the sides;
                    // its space bar lights up during the press window.
                    klawiatura(
                        Rect(tel.left + 5.dp.toPx(), tel.bottom - 70.dp.toPx(),
                            tel.right - 5.dp.toPx(), tel.bottom - 6.dp.toPx()),
                        b, t in 0.45f..0.60f,
                    )
                    if (t in 0.42f..0.62f) palec(Offset(tel.center.x, tel.bottom - 13.dp.toPx()), b, 1f)
                }
            }
            // Phone-only scenes end here so the monitor layout below is never drawn for them.
            return@Canvas
        }
        val cw = 0.56f * h
        // In the two-device layout the phone is pinned to the right edge with a 4 dp margin.
        val tel = Rect(Offset(w - cw - 4.dp.toPx(), 0f), Size(cw, h))
        // Monitor wypełnia miejsce na lewo od telefonu, najwyżej 1,45×
        // wysokość płótna.
        val monLewyPrzez = tel.left - 18.dp.toPx()
        // Example at density 1 with w = 500 and h = 200: tel.left = 384, so the free space is 366,
        // capped at 290. Then monH = 179.8, monLeft = 80 and monTop ≈ 4.1.
        val monW = monLewyPrzez.coerceAtMost(1.45f * h)
        val monH = monW * 0.62f
        val monLeft = tel.left - 14.dp.toPx() - monW
        // The monitor is lifted 6 dp above vertical centre because monitor() draws its stand up to
        // 11 dp below the rectangle.
        val monTop = (h - monH) / 2f - 6.dp.toPx()
        val mon = Rect(Offset(monLeft, monTop), Size(monW, monH))
        monitor(mon, b)
        telefon(tel, b)
        // tekst is the phone's screen area, inset from the bezel; the phone scenes below draw
        // inside it.
        val tekst = Rect(
            tel.left + 5.dp.toPx(), tel.top + 16.dp.toPx(),
            tel.right - 5.dp.toPx(), tel.bottom - 8.dp.toPx(),
        )
        when (rodzaj) {
            // Kursor przesuwa się do pola na monitorze i klika je,
            // a na telefonie wysuwa się klawiatura.
            "autoPisanie" -> {
                // The input field spans the middle 76% of the monitor width and 40–62% of its
                // height.
                val okno = Rect(
                    mon.left + (mon.right - mon.left) * 0.12f,
                    mon.top + (mon.bottom - mon.top) * 0.40f,
                    mon.right - (mon.right - mon.left) * 0.12f,
                    mon.top + (mon.bottom - mon.top) * 0.62f,
                )
                drawRoundRect(b.karta, okno.topLeft, okno.size,
                    CornerRadius(3.dp.toPx()), style = Stroke(1.5f.dp.toPx()))
                // The pointer travels during the first 35% of the cycle and then rests on the
                // field; at t = 0.175, postep = 0.5 and it is halfway there.
                val postep = (t / 0.35f).coerceIn(0f, 1f)
                val pocz = Offset(mon.left + (mon.right - mon.left) * 0.8f,
                    mon.top + (mon.bottom - mon.top) * 0.2f)
                val cel = Offset(
                    pocz.x - (mon.right - mon.left) * 0.45f * postep,
                    pocz.y + (okno.center.y - pocz.y) * postep,
                )
                // The click ring expands from 0.35 to 0.55, so its argument runs from 0 to 1
                // across those 0.20 of the cycle.
                if (t in 0.35f..0.55f) kolkoKliku(cel, b, (t - 0.35f) / 0.20f)
                kursorStrzalka(cel, b)
                // The finger rises with the same postep as the pointer and vanishes at 0.45, when
                // the keyboard starts to slide in.
                if (t < 0.45f) palec(
                    Offset(tekst.center.x, tekst.center.y - (tekst.bottom - tekst.top) * 0.20f * postep),
                    b, 1f,
                )
                // reka goes from 0 at t = 0.45 to 1 at t = 0.65, growing the keyboard to 55% of
                // the screen height; at t = 0.55 it is half grown.
                val reka = ((t - 0.45f) / 0.20f).coerceIn(0f, 1f)
                if (reka > 0f) klawiatura(
                    Rect(tekst.left, tekst.bottom - (tekst.bottom - tekst.top) * 0.55f * reka,
                        tekst.right, tekst.bottom), b, false,
                )
                return@Canvas
            }
            "lupa" -> {
                // dzieki ramps up over 0–0.45, holds at 1 until 0.75, then falls back to 0 at t =
                // 1. The zoom therefore ends where it starts, and the Restart loop has no visible
                // jump.
                val dzieki = when {
                    t < 0.45f -> t / 0.45f
                    t < 0.75f -> 1f
                    else -> 1f - (t - 0.75f) / 0.25f
                }
                // The zoom factor runs from 1 to 1.9; at t = 0.225, dzieki = 0.5 and k = 1.45.
                val k = 1f + 0.9f * dzieki
                // The clip keeps the scaled lines from spilling past the monitor frame.
                clipRect(mon.left, mon.top, mon.right, mon.bottom) { linie(mon, b, skala = k) }
                // dwa palce rozsuwają się po skosie (gest szczypania)
                val c = tekst.center
                // The 0.7 factor splits the spread over both axes: each finger ends about 0.99 ×
                // (8 dp + 22 dp·dzieki) from the centre along the diagonal.
                val off = (8.dp.toPx() + 22.dp.toPx() * dzieki) * 0.7f
                palec(Offset(c.x - off, c.y + off), b, 1f)
                palec(Offset(c.x + off, c.y - off), b, 1f)
            }
            "pas" -> {
                // The scroll strip is a 12 dp wide track along the right edge of the phone screen.
                val pasek = Rect(tekst.right - 12.dp.toPx(), tekst.top,
                    tekst.right, tekst.bottom)
                drawRoundRect(b.linia, pasek.topLeft, pasek.size,
                    CornerRadius(5.dp.toPx()))
                // The finger moves linearly with t from 10 dp below the strip top to 10 dp above
                // its bottom.
                val y = pasek.top + 10.dp.toPx() +
                    (pasek.bottom - pasek.top - 20.dp.toPx()) * t
                palec(Offset(pasek.center.x, y), b, 1f)
                clipRect(mon.left, mon.top, mon.right, mon.bottom) {
                    // The content moves up by at most 60% of the monitor height. Because linie
                    // draws rows down to 1.63 × the height, the lowest row sits at about 1.03 ×
                    // height at t = 1 and the monitor stays filled.
                    linie(mon, b, przesuniecie = -t * (mon.bottom - mon.top) * 0.6f)
                }
            }
            "okienka" -> {
                linie(mon, b)
                // The dialog is shown from 0.12 to 0.78; the phone buttons further down also
                // depend on this flag.
                val widoczne = t > 0.12f && t < 0.78f
                if (widoczne) {
                    // The dialog is inset 22% horizontally and 24% vertically from the monitor
                    // edges.
                    val ok = Rect(
                        mon.left + (mon.right - mon.left) * 0.22f,
                        mon.top + (mon.bottom - mon.top) * 0.24f,
                        mon.right - (mon.right - mon.left) * 0.22f,
                        mon.bottom - (mon.bottom - mon.top) * 0.24f,
                    )
                    drawRoundRect(b.karta, ok.topLeft, ok.size, CornerRadius(4.dp.toPx()))
                    drawRoundRect(b.liniaM, ok.topLeft, ok.size, CornerRadius(4.dp.toPx()),
                        style = Stroke(1.dp.toPx()))
                    // dwa przyciski okienka; lewy podświetla się po wyborze
                    val szer = (ok.right - ok.left) * 0.36f
                    // The left dialog button turns to the accent colour at t > 0.62, during the
                    // finger tap on the matching phone button.
                    drawRoundRect(
                        if (t > 0.62f) b.akcent else b.mocna,
                        Offset(ok.left + (ok.right - ok.left) * 0.08f, ok.bottom - 12.dp.toPx()),
                        Size(szer, 8.dp.toPx()), CornerRadius(2.dp.toPx()),
                    )
                    drawRoundRect(
                        b.mocna,
                        Offset(ok.right - (ok.right - ok.left) * 0.08f - szer, ok.bottom - 12.dp.toPx()),
                        Size(szer, 8.dp.toPx()), CornerRadius(2.dp.toPx()),
                    )
                }
                // im slides the phone buttons up over 0.30–0.45. At im = 0 they would sit entirely
                // below the screen, which is why the draw also needs im > 0.
                val im = ((t - 0.30f) / 0.15f).coerceIn(0f, 1f)
                if (widoczne && im > 0f) {
                    val jedn = tekst.bottom - 24.dp.toPx() * im
                    val lewa = Rect(tekst.left, jedn, tekst.center.x - 2.dp.toPx(), jedn + 20.dp.toPx())
                    val pra = Rect(tekst.center.x + 2.dp.toPx(), jedn, tekst.right, jedn + 20.dp.toPx())
                    drawRoundRect(if (t > 0.62f) b.akcent else b.karta,
                        lewa.topLeft, lewa.size, CornerRadius(5.dp.toPx()))
                    drawRoundRect(b.karta, pra.topLeft, pra.size, CornerRadius(5.dp.toPx()))
                    // The tap window 0.55–0.70 spans the 0.62 switch, so the highlight appears
                    // under the finger.
                    if (t in 0.55f..0.70f) palec(lewa.center, b, 1f)
                }
            }
            "dwaPad" -> {
                linie(mon, b)
                // The selected text appears after the second tap and disappears at 0.92.
                if (t > 0.42f && t < 0.92f)
                    drawRect(b.akcent.copy(alpha = 0.45f),
                        Offset(mon.left + (mon.right - mon.left) * 0.20f,
                            mon.top + (mon.bottom - mon.top) * 0.22f),
                        Size((mon.right - mon.left) * 0.30f, 9.dp.toPx()))
                kursorStrzalka(Offset(mon.left + (mon.right - mon.left) * 0.32f,
                    mon.top + (mon.bottom - mon.top) * 0.28f), b)
                val punkt = tekst.center
                // dwa stuknięcia w krótkim odstępie (podwójne kliknięcie)
                if (t in 0.10f..0.20f || t in 0.28f..0.38f) palec(punkt, b, 1f)
                // Each ring lasts 0.20. The second starts at 0.28, so the two overlap briefly from
                // 0.28 to 0.30.
                if (t in 0.10f..0.30f) kolkoKliku(punkt, b, (t - 0.10f) / 0.20f)
                if (t in 0.28f..0.48f) kolkoKliku(punkt, b, (t - 0.28f) / 0.20f)
            }
            "odwroc" -> {
                // dwa palce przesuwają się w górę, a treść na monitorze
                // przewija się w przeciwną stronę
                val skok = (t / 0.7f).coerceIn(0f, 1f)
                // The finger pair rises from 75% to 25% of the screen height.
                val ygora = tekst.bottom - (tekst.bottom - tekst.top) * 0.25f -
                    (tekst.bottom - tekst.top) * 0.5f * skok
                palec(Offset(tekst.center.x - 10.dp.toPx(), ygora), b, 1f)
                palec(Offset(tekst.center.x + 10.dp.toPx(), ygora), b, 1f)
                strzalka(Offset(tekst.right, tekst.center.y), b, wGore = true,
                    dl = (tekst.bottom - tekst.top) * 0.5f)
                clipRect(mon.left, mon.top, mon.right, mon.bottom) {
                    // The lines move down by up to half the monitor height, opposite to the
                    // fingers.
                    linie(mon, b, przesuniecie = skok * (mon.bottom - mon.top) * 0.5f)
                }
                // The downward arrow is half the monitor height long, centred on the monitor's
                // vertical middle and 10 dp in from its right edge.
                strzalka(Offset(mon.right - 10.dp.toPx(), mon.center.y), b, wGore = false,
                    dl = (mon.bottom - mon.top) * 0.5f)
            }
            "lewa", "prawa" -> {
                // The two scenes share this code; looki picks the mirror direction and which panel
                // appears.
                val looki = rodzaj == "lewa"
                // kurs goes from 0 at t = 0.10 to 1 at t = 0.45, driving the horizontal swipe.
                val kurs = ((t - 0.10f) / 0.35f).coerceIn(0f, 1f)
                // po przesunięciu palcem pojawia się klawiatura (lewa)
                // albo siatka kafelków (prawa)
                val reka = t > 0.45f && t < 0.92f
                if (reka) {
                    // The keyboard takes the lower 55% of the screen; the 3×3 grid takes the upper
                    // 60%.
                    if (looki) klawiatura(
                        Rect(tekst.left, tekst.bottom - (tekst.bottom - tekst.top) * 0.55f,
                            tekst.right, tekst.bottom), b, false,
                    )
                    else siatka(
                        Rect(tekst.left, tekst.top, tekst.right,
                            tekst.top + (tekst.bottom - tekst.top) * 0.60f), b, 3, 3,
                    )
                }
                // The finger sweeps 70% of the screen width, starting from the left edge for lewa
                // and from the right edge for prawa.
                if (t in 0.10f..0.50f) {
                    palec(
                        Offset(if (looki) tekst.left + (tekst.right - tekst.left) * 0.7f * kurs
                        else tekst.right - (tekst.right - tekst.left) * 0.7f * kurs,
                            tekst.center.y), b, 1f,
                    )
                }
                linie(mon, b)
                // przy klawiaturze na monitorze przybywa wpisanych znaków
                if (looki && reka) {
                    // One mark per sixth of 0.50–0.85; for example t = 0.675 gives 3 marks. Before
                    // 0.50 the negative value truncates to 0, and coerceIn caps the count at 6.
                    val hasla = ((t - 0.50f) / 0.35f * 6f).toInt().coerceIn(0, 6)
                    for (i in 0 until hasla)
                        drawRect(b.tekst,
                            Offset(mon.left + (mon.right - mon.left) * 0.12f + i * 7.dp.toPx(),
                                mon.top + (mon.bottom - mon.top) * 0.78f), Size(5.dp.toPx(), 6.dp.toPx()))
                }
            }
            "myszy" -> {
                // lewy i prawy przycisk myszy na ekranie telefonu
                val rząd = Rect(tekst.left, tekst.bottom - 22.dp.toPx(),
                    tekst.right, tekst.bottom)
                val l = Rect(rząd.left, rząd.top, rząd.center.x - 2.dp.toPx(), rząd.bottom)
                val p = Rect(rząd.center.x + 2.dp.toPx(), rząd.top, rząd.right, rząd.bottom)
                // The left button is pressed during 0.20–0.38 and the right during 0.60–0.78.
                val lewy = t in 0.20f..0.38f; val prawy = t in 0.60f..0.78f
                drawRoundRect(if (lewy) b.akcent else b.karta, l.topLeft, l.size, CornerRadius(5.dp.toPx()))
                drawRoundRect(if (prawy) b.akcent else b.karta, p.topLeft, p.size, CornerRadius(5.dp.toPx()))
                // lewy klik rysuje kółko kliknięcia, prawy otwiera menu
                val miejsce = Offset(mon.left + (mon.right - mon.left) * 0.42f,
                    mon.top + (mon.bottom - mon.top) * 0.45f)
                linie(mon, b)
                // The click ring lags the left press by 0.04 and runs for 0.26.
                if (t in 0.24f..0.50f) kolkoKliku(miejsce, b, (t - 0.24f) / 0.26f)
                // The context menu opens 4 dp below and right of the pointer and stays until 0.98.
                if (t in 0.64f..0.98f)
                    drawRoundRect(b.mocna,
                        Offset(miejsce.x + 4.dp.toPx(), miejsce.y + 4.dp.toPx()),
                        Size((mon.right - mon.left) * 0.30f, (mon.bottom - mon.top) * 0.36f),
                        CornerRadius(3.dp.toPx()))
                // The pointer is drawn after the menu so that it stays on top of it.
                kursorStrzalka(miejsce, b)
                if (lewy) palec(l.center, b, 1f)
                if (prawy) palec(p.center, b, 1f)
            }
            "chwyt" -> {
                // The drag runs from t = 0.35 to 0.75 and then holds at its end point.
                val p = ((t - 0.35f) / 0.40f).coerceIn(0f, 1f)
                // palec przeciąga po skosie ekranu telefonu
                val grzb = Offset(tekst.left + (tekst.right - tekst.left) * 0.3f,
                    tekst.top + (tekst.bottom - tekst.top) * 0.35f)
                // The finger moves 40% of the screen width right and 35% of its height down.
                val koniec = grzb + Offset((tekst.right - tekst.left) * 0.4f * p,
                    (tekst.bottom - tekst.top) * 0.35f * p)
                // okno na monitorze jedzie razem z palcem
                val unio = Offset(mon.left + (mon.right - mon.left) * (0.12f + 0.4f * p),
                    mon.top + (mon.bottom - mon.top) * (0.15f + 0.35f * p))
                drawRoundRect(b.mocna, unio,
                    Size((mon.right - mon.left) * 0.38f, (mon.bottom - mon.top) * 0.34f),
                    CornerRadius(3.dp.toPx()))
                // A 4 dp accent band marks the window's title bar, which the pointer grabs.
                drawRect(b.akcent, unio, Size((mon.right - mon.left) * 0.38f, 4.dp.toPx()))
                kursorStrzalka(unio + Offset((mon.right - mon.left) * 0.12f, 1.dp.toPx()), b)
                if (t < 0.90f) {
                    palec(koniec, b, 1f)
                    // łuk odmierza czas przytrzymania palca
                    val moc = (t / 0.30f).coerceIn(0f, 1f)
                    drawArc(b.akcent, -90f, 360f * moc, false,
                        koniec - Offset(14.dp.toPx(), 14.dp.toPx()),
                        Size(28.dp.toPx(), 28.dp.toPx()), style = Stroke(3.dp.toPx()))
                }
            }
            else -> linie(mon, b)
        }
    }
}

// — prymitywy —

private fun DrawScope.monitor(r: Rect, b: BarwyInfo) {
    // The body is filled first and then outlined, so the outline stays visible.
    drawRoundRect(b.karta, r.topLeft, r.size, CornerRadius(6.dp.toPx()))
    drawRoundRect(b.liniaM, r.topLeft, r.size, CornerRadius(6.dp.toPx()),
        style = Stroke(2.dp.toPx()))
    // The stand and its 36 dp base are drawn below r, up to 11 dp plus half the stroke, so callers
    // must leave that room under the rectangle.
    drawLine(b.liniaM, Offset(r.center.x, r.bottom), Offset(r.center.x, r.bottom + 10.dp.toPx()),
        strokeWidth = 3.dp.toPx())
    drawLine(b.liniaM, Offset(r.center.x - 18.dp.toPx(), r.bottom + 11.dp.toPx()),
        Offset(r.center.x + 18.dp.toPx(), r.bottom + 11.dp.toPx()),
        strokeWidth = 3.dp.toPx())
}

private fun DrawScope.telefon(r: Rect, b: BarwyInfo) {
    drawRoundRect(b.mocna, r.topLeft, r.size, CornerRadius(12.dp.toPx()))
    drawRoundRect(b.liniaM, r.topLeft, r.size, CornerRadius(12.dp.toPx()),
        style = Stroke(2.dp.toPx()))
    // The 16 dp bar 7 dp below the top edge is the phone's earpiece slot.
    drawLine(b.liniaM, Offset(r.center.x - 8.dp.toPx(), r.top + 7.dp.toPx()),
        Offset(r.center.x + 8.dp.toPx(), r.top + 7.dp.toPx()),
        strokeWidth = 3.dp.toPx())
}

/** Paski linii tekstu w okienku; `skala` rozciąga je wokół środka, `przesuniecie` przesuwa w pionie. */
private fun DrawScope.linie(r: Rect, b: BarwyInfo, skala: Float = 1f, przesuniecie: Float = 0f) {
    // Twelve rows, i = −2…9, are placed at (i + 0.8) · krok with krok = height / 6, so some rows
    // lie above or below r and can slide into view when the content is shifted.
    val mid = r.center
    val krok = (r.bottom - r.top) / 6f
    for (i in -2..9) {
        var text = r.top + (i + 0.8f) * krok + przesuniecie
        // Scaling is about the centre of r. With skala = 1.9, a row 30 px above the centre moves
        // to 57 px above it.
        text = mid.y + (text - mid.y) * skala
        // Rows with i % 3 == 1 (i = 1, 4, 7) are shorter. Kotlin's remainder keeps the sign, so −2
        // and −1 never match.
        val d = (r.right - r.left) * (if (i % 3 == 1) 0.45f else 0.7f)
        // The start point, length and stroke width are all scaled, so the block of lines grows as
        // one piece.
        val startX = mid.x + (r.left + (r.right - r.left) * 0.12f - mid.x) * skala
        drawLine(b.cichy.copy(alpha = 0.55f), Offset(startX, text),
            Offset(startX + d * skala, text), strokeWidth = 3.dp.toPx() * skala)
    }
}

/** Okrągły kursor palca. */
private fun DrawScope.palec(c: Offset, b: BarwyInfo, alfa: Float) {
    // A 30% translucent fill under an opaque ring, both 11 dp in radius; alfa scales both.
    drawCircle(b.akcent.copy(alpha = 0.30f * alfa), 11.dp.toPx(), c)
    drawCircle(b.akcent.copy(alpha = alfa), 11.dp.toPx(), c, style = Stroke(2.dp.toPx()))
}

private fun DrawScope.kolkoKliku(c: Offset, b: BarwyInfo, f: Float) {
    // As f goes from 0 to 1, the radius grows from 6 to 20 dp and the ring fades out. The clamp
    // keeps alpha valid if f leaves that range.
    drawCircle(b.akcent.copy(alpha = (1f - f).coerceIn(0f, 1f)),
        6.dp.toPx() + 14.dp.toPx() * f, c, style = Stroke(2.dp.toPx()))
}

/** Strzałka kursora myszy z obwódką. */
private fun DrawScope.kursorStrzalka(p: Offset, b: BarwyInfo) {
    // The path is built in dp steps with its tip at p, so p is the pointer's hotspot.
    val d = 1.dp.toPx()
    val strz = Path().apply {
        moveTo(p.x, p.y)
        lineTo(p.x, p.y + 14 * d)
        lineTo(p.x + 4 * d, p.y + 10.5f * d)
        lineTo(p.x + 9.5f * d, p.y + 10 * d)
        close()
    }
    drawPath(strz, b.tekst)
    drawPath(strz, b.karta, style = Stroke(1.2f * d))
}

/** Pionowa strzałka z grotem. */
private fun DrawScope.strzalka(p: Offset, b: BarwyInfo, wGore: Boolean, dl: Float) {
    // Nothing is drawn for a zero or negative length.
    if (dl <= 0f) return
    val kier = if (wGore) -1f else 1f
    // d is the signed half-length. The head sits at p + d, and the two barbs point 6 dp back
    // toward the tail.
    val d = kier * dl / 2f
    drawLine(b.akcent, p - Offset(0f, d), p + Offset(0f, d), strokeWidth = 2.dp.toPx())
    drawLine(b.akcent, p + Offset(0f, d),
        p + Offset(-5.dp.toPx(), d - kier * 6.dp.toPx()), strokeWidth = 2.dp.toPx())
    drawLine(b.akcent, p + Offset(0f, d),
        p + Offset(5.dp.toPx(), d - kier * 6.dp.toPx()), strokeWidth = 2.dp.toPx())
}

/** Uproszczona klawiatura: trzy rzędy liter i pasek spacji. */
private fun DrawScope.klawiatura(r: Rect, b: BarwyInfo, spacjaWcisnieta: Boolean) {
    drawRoundRect(b.karta, r.topLeft, r.size, CornerRadius(6.dp.toPx()))
    val w = r.right - r.left; val h = r.bottom - r.top
    // The height is split into four equal rows: three rows of keys and one for the space bar.
    val wiersze = 4
    val hk = h / wiersze.toFloat()
    for (wiersz in 0 until 3) {
        // The first row has 8 keys and the next two have 7, each key inset 1.5 dp on each side.
        val kol = if (wiersz == 0) 8 else 7
        val sz = w / kol
        for (k in 0 until kol)
            drawRoundRect(b.mocna,
                Offset(r.left + k * sz + 1.5f.dp.toPx(), r.top + wiersz * hk + 2.dp.toPx()),
                Size(sz - 3.dp.toPx(), hk - 4.dp.toPx()), CornerRadius(2.dp.toPx()))
    }
    val y = r.top + 3 * hk
    // The space bar takes the middle half of the width in the fourth row.
    drawRoundRect(if (spacjaWcisnieta) b.akcent else b.mocna,
        Offset(r.left + w * 0.25f, y + 2.dp.toPx()), Size(w * 0.5f, hk - 4.dp.toPx()),
        CornerRadius(2.dp.toPx()))
}

/** Siatka kafelków: `kol` kolumn × `rz` rzędów; kafelek `akcentNr` jest podświetlony. */
private fun DrawScope.siatka(r: Rect, b: BarwyInfo, kol: Int, rz: Int,
                             akcentNr: Int = -1) {
    // The cells divide r evenly. The default akcentNr of −1 matches no index, so no tile is
    // highlighted.
    val sz = (r.right - r.left) / kol; val wr = (r.bottom - r.top) / rz
    for (wiersz in 0 until rz) for (k in 0 until kol) {
        // Tiles are numbered row by row, so in a 4-column grid index 5 is the second tile of the
        // second row.
        val nr = wiersz * kol + k
        drawRoundRect(if (nr == akcentNr) b.akcent else b.karta,
            Offset(r.left + k * sz + 2.dp.toPx(), r.top + wiersz * wr + 2.dp.toPx()),
            Size(sz - 4.dp.toPx(), wr - 4.dp.toPx()), CornerRadius(3.dp.toPx()))
    }
}

private fun DrawScope.zakladki(tel: Rect, t: Float, b: BarwyInfo) {
    val rama = Rect(tel.left + 6.dp.toPx(), tel.top + 16.dp.toPx(),
        tel.right - 6.dp.toPx(), tel.bottom - 8.dp.toPx())
    // 0–.2 bez paska, .2–.4 pasek się wysuwa, .4–.8 pełny, .8–1 chowa się
    val f = when {
        t < 0.2f -> 0f; t < 0.4f -> (t - 0.2f) / 0.2f
        t < 0.8f -> 1f; else -> 1f - (t - 0.8f) / 0.2f
    }
    val pasek = 22.dp.toPx() * f
    // The body shrinks by the bar height, plus a 3 dp gap only while the bar is showing.
    val korpus = Rect(rama.left, rama.top, rama.right, rama.bottom - pasek - (if (f > 0f) 3.dp.toPx() else 0f))
    drawRoundRect(b.karta, korpus.topLeft, Size(korpus.right - korpus.left, korpus.bottom - korpus.top),
        CornerRadius(6.dp.toPx()))
    if (f > 0f) {
        val rz = Rect(rama.left, rama.bottom - pasek, rama.right, rama.bottom)
        drawRoundRect(b.liniaM, rz.topLeft, rz.size, CornerRadius(6.dp.toPx()))
        // Four evenly spaced dots; the first is in the accent colour, and all grow with f as the
        // bar slides in.
        for (i in 0 until 4) {
            val x = rz.left + (rz.right - rz.left) * (i + 0.5f) / 4f
            drawCircle(if (i == 0) b.akcent else b.karta, 3.dp.toPx() * f,
                Offset(x, rz.center.y))
        }
    }
}

private fun DrawScope.wRzedzie(tel: Rect, t: Float, b: BarwyInfo) {
    // The cycle is cut into quarters, giving 3, 4, 5 and 6 columns. The clamp keeps t = 1 at the
    // last stage.
    val etap = (t * 4f).toInt().coerceIn(0, 3)
    val n = 3 + etap
    // The grid height is twice the column width, so its two rows hold square cells.
    val siatka = Rect(tel.left + 6.dp.toPx(), tel.top + 16.dp.toPx(),
        tel.right - 6.dp.toPx(), tel.top + 16.dp.toPx() + (tel.right - tel.left - 12.dp.toPx()) / n * 2)
    // The highlighted index etap + 2 is n − 1, which is always the last tile of the top row.
    siatka(siatka, b, n, 2, akcentNr = etap + 2)
    // The remaining screen below the grid is drawn as one card, with a 4 dp gap above it.
    drawRoundRect(b.karta, Offset(siatka.left, siatka.bottom + 4.dp.toPx()),
        Size(siatka.right - siatka.left, tel.bottom - 8.dp.toPx() - siatka.bottom - 4.dp.toPx()),
        CornerRadius(6.dp.toPx()))
}

private fun DrawScope.gora(tel: Rect, t: Float, b: BarwyInfo) {
    // For the first half of the cycle the grid sits above the screen area; after that the two swap
    // places.
    val duza = t < 0.5f
    val szer = tel.right - tel.left - 12.dp.toPx()
    // Four columns of square cells, two rows high.
    val sz = szer / 4; val wys = sz * 2
    // The screen area gets the phone height minus 24 dp of insets, the grid and a 4 dp gap.
    val wysEkranu = tel.bottom - tel.top - 24.dp.toPx() - wys - 4.dp.toPx()
    val gorny = tel.top + 16.dp.toPx()
    // The bottom given here is only a placeholder; the copy on the next line sets it from the grid
    // height.
    val cal = Rect(tel.left + 6.dp.toPx(),
        if (duza) gorny else gorny + wysEkranu + 4.dp.toPx(),
        tel.right - 6.dp.toPx(), 0f)
    val c = cal.copy(bottom = cal.top + wys)
    siatka(c, b, 4, 2, akcentNr = 0)
    // The screen card takes whichever slot the grid left free.
    val displejTop = if (duza) c.bottom + 4.dp.toPx() else gorny
    drawRoundRect(b.karta, Offset(tel.left + 6.dp.toPx(), displejTop), Size(szer, wysEkranu),
        CornerRadius(6.dp.toPx()))
}
