/*
 * Holds the whole state of a side-scrolling runner in which a character hops along floating logs
 * with up to two jumps, scores by distance travelled and keeps its best score in
 * SharedPreferences. rozmiar must run first: until it sets a nonzero width, skocz and krok do
 * nothing. After that, taps go to skocz and each frame calls krok and then rysuj. stan ("start",
 * "gra", "koniec"), pkt and best are Compose state so UI reading them updates; the other fields
 * are plain mutable data that krok changes and rysuj reads.
 */
package pl.fendavia.natywna

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.sin
import kotlin.random.Random

/**
 * Stan gry: fizyka podwójnego skoku po kłodach, punkty i rekord zapisywany w [prefs].
 *
 * Wymiary liczone w jednostkach [u] (setna część min(h, 1,4·w)), by gra wyglądała tak
 * samo na każdym ekranie.
 */
class GraStan(private val prefs: SharedPreferences) {

    companion object {
        /**
         * Gravity and jump speed in units of u; krok and skocz multiply the same numbers by u.
         */
        const val G = 190f
        const val V0 = 64f
    }

    var w = 0f
    var h = 0f
    /**
     * Starts at 1 so the scale is nonzero before the first rozmiar.
     */
    var u = 1f

    var stan by mutableStateOf("start")
    var pkt by mutableIntStateOf(0)
    /**
     * Read from the "rekord" key once, at construction.
     */
    var best by mutableIntStateOf(prefs.getInt("rekord", 0))

    // pozycja/fizyka
    var by = 0f
    var vy = 0f
    /**
     * Jumps left; landing on a log restores it to 2.
     */
    var skoki = 2
    /**
     * Distance scrolled in pixels; the score and the background and leg animations are derived
     * from it.
     */
    var dist = 0f
    /**
     * Scroll speed in u per time unit: it starts at 30 and krok raises it up to 62.
     */
    var speed = 30f
    var tKoniec = 0L
    var plusk = false

    /**
     * x is the left edge in pixels and decreases as the logs scroll; w is a width in pixels.
     */
    class Klada(var x: Float, val w: Float)
    val klody = ArrayList<Klada>()

    /**
     * The character stays at 24% of the width, and the log surface sits at 66% of the height.
     */
    private fun bx() = w * 0.24f
    private fun top() = h * 0.66f

    /** Ustawia rozmiar pola gry i skalę; przy zmianie rozmiaru zaczyna od nowa. */
    fun rozmiar(nowaW: Float, nowaH: Float) {
        // Repeated calls with an unchanged size keep the current run.
        if (nowaW == w && nowaH == h) return
        w = nowaW
        h = nowaH
        // Example: w=400, h=800 gives min(800, 560)/100 = 5.6 px per u.
        u = minOf(nowaH, nowaW * 1.4f) / 100f
        reset()
        stan = "start"
    }

    private fun reset() {
        klody.clear()
        // The first log spans from -10u to bx()+30u, so the character starts standing on it.
        klody.add(Klada(-10f * u, bx() + 40f * u))
        by = top(); vy = 0f; skoki = 2
        dist = 0f; speed = 30f; plusk = false; pkt = 0
        dodajKlody()
    }

    private fun dodajKlody() {
        var last = klody.last()
        // Appends logs until the last right edge is more than 60u beyond the screen.
        while (last.x + last.w < w + 60f * u) {
            // The gap widens with speed. At 30 it is 6–13.8u, and at 62 it is 6–25.32u, so the 20
            // cap is never reached.
            val gap = (6f + Random.nextFloat() * minOf(20f, speed * .36f - 3)) * u
            val szerokosc = (20 + Random.nextFloat() * 28f) * u
            val c = Klada(last.x + last.w + gap, szerokosc)
            klody.add(c); last = c
        }
    }

    /** Ze startu zaczyna grę, po upadku ją restartuje, w grze — skok (najwyżej dwa). */
    fun skocz() {
        if (w == 0f) return
        when {
            stan == "start" -> { reset(); stan = "gra" }
            stan == "koniec" -> {
                // restart dopiero 500 ms po upadku
                if (System.currentTimeMillis() - tKoniec > 500) { reset(); stan = "gra" }
            }
            // Only reached in "gra". Setting vy replaces any fall, so the second jump restarts the
            // rise. With skoki at 0 the tap is ignored.
            skoki > 0 -> { vy = -V0 * u; skoki-- }
        }
    }

    fun krok(dt: Float) {
        if (w == 0f) return
        // After a fall, gravity still acts but there is no scrolling or landing, so the character
        // sinks out of view.
        if (stan == "koniec") {
            vy += G * u * dt
            by += vy * dt
            return
        }
        if (stan != "gra") return

        speed = minOf(62f, speed + dt * .9f)
        val dx = speed * u * dt
        dist += dx
        klody.forEach { it.x -= dx }
        // Drops logs whose right edge has passed 20u left of the screen.
        while (klody.isNotEmpty() && klody[0].x + klody[0].w < -20f * u) klody.removeAt(0)
        dodajKlody()

        // The height before this step lets the landing test detect a crossing of the surface
        // rather than just a position.
        val prev = by
        vy += G * u * dt
        by += vy * dt

        val prog = top()
        val szer = bx()
        val player = 3.2f * u
        // True if any log overlaps the character's horizontal span of bx()±3.2u. Over a gap, the
        // character falls through.
        val najblizsza = klody.any { szer + player > it.x && szer - player < it.x + it.w }
        // Tylko kłody działają jak podłoże (trzeba przeskoczyć).
        if (velocityCheck(prev, prog) &&
            najblizsza
        ) {
            by = prog; vy = 0f; skoki = 2
        }

        // Example: dist = 500u gives 50 points.
        pkt = (dist / (10 * u)).toInt()
        if (by > prog + 22 * u) {    // spadł poniżej kłód -> koniec serii
            plusk = true; stan = "koniec"; tKoniec = System.currentTimeMillis()
            // The record is written only when it is beaten.
            if (pkt > best) { best = pkt; prefs.edit().putInt("rekord", best).apply() }
        }
    }

    // lądowanie: opadanie i przejście przez poziom kłód w tym kroku
    private fun velocityCheck(prev: Float, prog: Float) =
        vy >= 0 && prev <= prog + .5f * u && by >= prog

    // ── render ───────────────────────────────────────────────────────────────

    fun rysuj(d: DrawScope) = with(d) {
        val prog = top()
        val szer = bx()
        val s = u

        // tło pod kłodami + dekoracje (paralaksa)
        drawRect(Color(0xFF378ADD), Offset(0f, prog), Size(w, h - prog))
        drawCircle(Color(0xFFE9F5FB), 6 * s, Offset(w * .8f, h * .14f))
        repeat(9) { i ->
            val tx = ((i * 23 * s - dist * .6f) % (w + 40 * s) + (w + 40 * s)) % (w + 40 * s) - 20 * s
            drawRect(Color.White.copy(alpha = .35f), Offset(tx, prog + 6 * s + (i % 3) * 7 * s),
                Size(8 * s, .9f * s))
        }

        // kłody — do przeskoczenia
        klody.forEach { c ->
            drawRoundRect(
                Color(0xFF854F0B),
                topLeft = Offset(c.x, prog),
                size = Size(c.w, 7 * s),
                cornerRadius = CornerRadius(3.5f * s),
            )
            drawRect(Color(0xFFBA7517), Offset(c.x + 4 * s, prog + 1.2f * s), Size(c.w - 8 * s, 1.2f * s))
            // czoło kłody ze słojem
            drawOval(Color(0xFFEF9F27), Offset(c.x + .9f * s, prog + 3.5f * s - 3 * s), Size(5.2f * s, 6 * s))
            drawOval(Color(0xFF854F0B), Offset(c.x + 2.4f * s, prog + 3.5f * s - 1.4f * s), Size(2.2f * s, 2.8f * s),
                style = Stroke(width = .7f * s))
        }

        // postać
        // Faza kroku: nogi kołyszą się tylko w biegu po kłodzie; `dist/(2.2*u)` to faza w radianach.
        val faza = if (stan == "gra" && vy == 0f) sin(dist / (2.2f * u)) else 0f
        // The origin moves to the character's feet (bx, by); on a fall the figure tips 34° around
        // them.
        withTransform({
            translate(bx(), by)
            if (stan == "koniec") rotate(34f, Offset.Zero)
        }) {
            val kolorKurtki = Color(0xFF4A2F18)
            // ogon
            drawRoundRect(kolorKurtki, Offset(-9.5f * s, -4.4f * s), Size(7 * s, 3 * s), CornerRadius(1.5f * s))
            // tułów
            drawOval(Color(0xFF6B4423), Offset(-7.2f * s, -9.8f * s), Size(12.4f * s, 9.2f * s))
            // głowa
            drawCircle(Color(0xFF6B4423), 3.9f * s, Offset(4.8f * s, -8.2f * s))
            // ucho
            drawCircle(Color(0xFF6B4423), 1.3f * s, Offset(3.2f * s, -11.6f * s))
            // ząb
            drawRect(Color.White, Offset(7.4f * s, -7.4f * s), Size(1.7f * s, 2.2f * s))
            // oko
            drawCircle(Color(0xFF222222), .7f * s, Offset(6 * s, -9.2f * s))
            // nogi — przesuwane w rytm fazy kroku
            drawRect(Color(0xFF3D2510), Offset(-3 * s + faza * 1.2f * s, -1.6f * s), Size(2.4f * s, 1.6f * s))
            drawRect(Color(0xFF3D2510), Offset(2.4f * s - faza * 1.2f * s, -1.6f * s), Size(2.4f * s, 1.6f * s))
        }

        // krople plusku — poza transformacją
        if (plusk) repeat(5) { i ->
            drawCircle(
                Color.White.copy(alpha = .7f), .9f * s,
                Offset(szer + (i - 2) * 2 * s, prog - 2 * s - (i % 2) * 2 * s),
            )
        }
    }
}
