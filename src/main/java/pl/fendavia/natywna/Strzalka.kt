/*
 * Draws a fixed arrow-shaped cursor as a custom View, filling and then stroking one path so the
 * outline sits over the fill.
 */
package pl.fendavia.natywna

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import androidx.compose.ui.graphics.toArgb

// Strzałka kursora: biały kształt z czarnym obrysem.
// Wierzchołek to punkt kliknięcia. Chwyt zmienia wypełnienie na akcent.
internal class Strzalka(ctx: Context) : View(ctx) {
    // Kształt strzałki, współrzędne lokalne.
    private val sciezka = Path().apply {
        moveTo(0f, 0f); lineTo(0f, 17f); lineTo(4f, 13f); lineTo(7f, 20f)
        lineTo(10f, 19f); lineTo(7f, 12f); lineTo(12f, 12f); close()
    }
    /**
     * Path units are multiplied by density times 1.15 in onDraw, so the 20-unit-tall arrow is
     * about 23 dp high and the 1.2 stroke scales with it.
     */
    private val d = ctx.resources.displayMetrics.density
    private val biala = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
    private val czarna = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 1.2f; strokeJoin = Paint.Join.ROUND
    }

    var chwyt = false
        set(v) { if (field != v) { field = v; invalidate() } }

    override fun onDraw(c: Canvas) {
        c.save()
        // Shifting by 1.5 dp keeps the outer half of the stroke at the tip from being clipped at
        // the view edge.
        c.translate(1.5f * d, 1.5f * d)
        c.scale(1.15f * d, 1.15f * d)
        biala.color = if (chwyt) Kawa.akcent.toArgb() else Color.WHITE
        c.drawPath(sciezka, biala)   // wypełnienie (białe albo akcent przy chwycie)
        c.drawPath(sciezka, czarna)  // obrys
        c.restore()
    }
}
