/*
 * Gesture timestamps come from uptime, which skips deep sleep and ignores wall-clock changes.
 */
package pl.fendavia.natywna

import android.os.SystemClock

/** Źródło czasu dla gestów: SystemClock.uptimeMillis. */
private object GestyCzas : () -> Long {
    override fun invoke(): Long = SystemClock.uptimeMillis()
}
