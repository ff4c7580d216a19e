/*
 * A quick settings tile that sends the pause command to the computer. A click unlocks the device
 * first if it is locked, then marks the tile active and runs Pilot.wTle. The callback reports
 * failures and returns the tile to inactive.
 */
package pl.fendavia.natywna

import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import pl.fendavia.lacze.Wynik

/**
 * Kafelek szybkich ustawień: wysyła do komputera polecenie pauzy w tle
 * przez [Pilot.wTle]; na czas wysyłania kafelek jest aktywny.
 */
class Kafelek : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        qsTile?.apply {
            label = tr("Pauza na komputerze", "Pause on computer")
            state = Tile.STATE_INACTIVE
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        if (isLocked) unlockAndRun(::pauza) else pauza()
    }

    private fun pauza() {
        val t = qsTile
        t?.run { state = Tile.STATE_ACTIVE; updateTile() }
        Pilot.wTle(this, Polecenie.PAUZA) { w ->
            if (w !is Wynik.Ok) pokazBlad(this, w)
            // The reset is posted to the main looper, so the tile update runs on the main thread
            // whichever thread calls the callback.
            Handler(Looper.getMainLooper()).post {
                t?.run { state = Tile.STATE_INACTIVE; updateTile() }
            }
        }
    }
}
