/*
 * Shows the Pusc panel as a standalone activity opened from the widget tile. onCreate starts
 * Pilot, loads Pusc state, sets wOknie and hosts Okienko, whose close callback calls finish().
 * onStop finishes the activity once it leaves the screen, and onDestroy resets Pusc only when the
 * activity is really finishing.
 */
package pl.fendavia.natywna

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Pusc w osobnym oknie, otwierane z widżetu. Okno zamyka się przyciskiem w Okienku. */
class PuscOkno : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touches are discarded while another window covers this one.
        window.decorView.filterTouchesWhenObscured = true
        Pilot.start(this, true)
        Pusc.wczytaj(this)
        Pusc.wOknie = true
        // Pole czyścimy tylko wtedy, gdy nie trwa polecenie.
        if (!Pusc.trwa) { Pusc.wyczysc(); Pusc.poleQ = "" }
        setContent {
            MotywPilota { Okienko { finish() } }
        }
    }

    // Po zejściu z ekranu okno się zamyka, ale nie przy zmianie konfiguracji (np. obrocie).
    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sprzątamy tylko przy prawdziwym zamknięciu, nie przy odtworzeniu Activity.
        if (isFinishing) {
            Pusc.zamknijPole()
            Pusc.wOknie = false
        }
    }
}
