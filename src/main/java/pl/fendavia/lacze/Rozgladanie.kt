/*
 * Turns scaled float deltas into integer steps and carries the fractions between calls, so slow
 * movement still adds up; zeruj drops the carried fractions.
 */
package pl.fendavia.lacze

internal class Rozgladanie {
    private var resztaX = 0.0
    private var resztaY = 0.0

    fun ruch(dx: Float, dy: Float, czulosc: Double): Pair<Int, Int> {
        val sx = dx * czulosc + resztaX
        val sy = dy * czulosc + resztaY
        // A tiny bias with the value's sign stops 2.9999999 from truncating to 2.
        val rx = (sx + 0.000001 * Math.copySign(1.0, sx)).toInt()
        val ry = (sy + 0.000001 * Math.copySign(1.0, sy)).toInt()
        // fractional remainder is carried over to the next call
        resztaX = sx - rx
        resztaY = sy - ry
        return rx to ry
    }

    fun zeruj() {
        resztaX = 0.0
        resztaY = 0.0
    }
}
