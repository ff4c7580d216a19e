/*
 * Holds the shared, observable state of the launch animation. zacznij arms it once. An outside
 * clock then feeds klatka and kartaKlatka with elapsed milliseconds, and koniec clears it all.
 * While trwa is true, other code reads czas, karta, skalaUi and alfaUi to draw, and hands in
 * measured positions through podajZnak, podajSkos and przejmijIkone.
 */
package pl.fendavia.natywna

import android.view.View
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

object Start {
    // Start rusza tylko raz; przy mniejszym ruchu wcale.
    private var byl = false
    var trwa by mutableStateOf(false); private set
    var czas by mutableFloatStateOf(0f); private set
    var ruszyl by mutableStateOf(false); private set
    var karta by mutableFloatStateOf(0f); private set
    var poKarcie by mutableStateOf(true); private set
    internal fun kartaKlatka(ms: Float) {
        karta = ms
        // poKarcie turns true once the card phase reaches KARTA, 900 ms, and only zacznij sets it
        // back to false.
        if (ms >= KARTA) poKarcie = true
    }
    var wejscie by mutableFloatStateOf(1f); private set
    var systemowyZniknal by mutableStateOf(false)
    var znak: Rect? by mutableStateOf(null); private set
    var znakSkala = 1f; private set
    var skos: Offset? by mutableStateOf(null); private set
    var skosSkala = 1f; private set
    var kolorB by mutableStateOf(Color.Transparent)
    var kolorNapis by mutableStateOf(Color.Transparent)
    var zlote by mutableStateOf(false)
    var ikona by mutableStateOf<ImageBitmap?>(null); private set
    var ikonaMiejsce: Rect? by mutableStateOf(null); private set

    fun przejmijIkone(w: View?) {
        // Captures only while the animation runs and the view has a non-zero laid-out size.
        if (!trwa || w == null || w.width <= 0 || w.height <= 0) return
        val b = android.graphics.Bitmap.createBitmap(w.width, w.height, android.graphics.Bitmap.Config.ARGB_8888)
        w.draw(android.graphics.Canvas(b))
        // A fully transparent centre pixel counts as nothing drawn yet, so any earlier capture is
        // kept.
        if (android.graphics.Color.alpha(b.getPixel(w.width / 2, w.height / 2)) == 0) return
        val v = IntArray(2)
        w.getLocationInWindow(v)
        ikonaMiejsce = Rect(v[0].toFloat(), v[1].toFloat(), (v[0] + w.width).toFloat(), (v[1] + w.height).toFloat())
        ikona = b.asImageBitmap()
    }

    const val TEMPO = 1.25f
    const val KARTA = 900f
    const val KONIEC = 720f
    const val JAK_PASEK = true
    val KARTA_RUCH = CubicBezierEasing(0.45f, 0f, 0.15f, 1f)
    val KARTA_OBROT = CubicBezierEasing(0.37f, 0f, 0.63f, 1f)
    var zwolnienie = 1f
    val CIECIE = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    val ROZSUN = CubicBezierEasing(0.76f, 0f, 0.24f, 1f)
    const val SPADEK = 0.24f
    val WEJSCIE_UI = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

    fun zacznij(zimny: Boolean) {
        if (byl) return
        byl = true
        // byl is set before this check, so a warm start or reduced motion also uses up the single
        // chance.
        if (!zimny || Opcje.mniejRuchu) return
        czas = 0f; karta = 0f; poKarcie = false; trwa = true
    }

    // Zegar startu.
    internal fun klatka(ms: Float) { czas = ms; ruszyl = true }
    internal fun koniec() {
        trwa = false; poKarcie = true
        znak = null; skos = null; ikona = null; ikonaMiejsce = null
    }

    fun podajZnak(r: Rect) {
        // The scale in effect at this moment is stored with the rectangle, so both describe the
        // same frame.
        znakSkala = skalaUi()
        znak = r
    }

    fun podajSkos(p: Offset) {
        skosSkala = skalaUi()
        skos = p
    }

    fun skalaUi(): Float = 0.97f + wejscieUi() * 0.03f

    private fun wejscieUi(): Float =
        if (!trwa || !ruszyl) 1f else krok(czas, 260f, 680f, WEJSCIE_UI)

    fun alfaUi(): Float = 0.85f + wejscieUi() * 0.15f

    fun krok(ms: Float, od: Float, doKonca: Float, e: Easing = FastOutSlowInEasing): Float =
        e.transform(((ms - od) / (doKonca - od)).coerceIn(0f, 1f))
}
