/*
 * When the presentation screen is disposed, this ends the laser, pen, sensor and channel through
 * PrezStan.rozlacz, then turns presentation mode off in Zegarek.
 */
package pl.fendavia.natywna

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Przy zwolnieniu ekranu prezentacji: rozlacza laser i pisak oraz wylacza tryb
 * prezentacji w [Zegarek]. */
class PrezentacjaOnDispose(val ctx: Context) : DisposableEffectResult {
    override fun dispose() {
        PrezStan.rozlacz()
        Zegarek.prezentacja(ctx, false)
    }
}
