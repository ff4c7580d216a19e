/*
 * Pure helpers for configuration cards: the order of steps, plus each card's opacity and angle
 * from a fractional centre index. The centre comes from srodekPoRuchu while dragging and is
 * snapped to a whole card by celPoPuszczeniu on release.
 */
package pl.fendavia.lacze

import kotlin.math.abs
import kotlin.math.roundToInt

public object KonfigKroki {
    /** Kolejne kroki konfiguracji; „start" tylko gdy trzeba o niego pytać. */
    public fun lista(pytajStart: Boolean): List<String> = buildList {
        add("kolor")
        add("pad")
        add("dol")
        if (pytajStart) add("start")
        add("napisy")
        add("glosnosc")
    }

    public fun kryciaKarty(i: Int, srodek: Float): Float =
        (1f - abs(i - srodek) / 6f).coerceIn(0f, 1f)

    public fun srodekPoRuchu(start: Float, dxPx: Float, krokPx: Float, ile: Int): Float =
        if (ile <= 0 || krokPx <= 0f) 0f
        else (start + (-dxPx / krokPx)).coerceIn(0f, (ile - 1).toFloat())

    /** Po puszczeniu: najbliższa karta z poprawką na prędkość rzutu. */
    public fun celPoPuszczeniu(srodek: Float, predkoscPx: Float, krokPx: Float, ile: Int): Int {
        if (ile <= 0 || krokPx <= 0f) return 0
        // Only 15% of the fling counts. For example, velocity -2000 with krok 200 gives skok 10,
        // which moves the centre by 1.5.
        val skok = -predkoscPx / krokPx
        return (srodek + 0.15f * skok).roundToInt().coerceIn(0, ile - 1)
    }

    public fun katKarty(i: Int, srodek: Float, otwarcie: Float, krokStopni: Float = 11f): Float =
        (i - srodek) * krokStopni * otwarcie
}
