/*
 * Undoes the screen's setup when its Compose effect leaves composition. It resets global keyboard
 * state and may ask the server to restore the scale. It then ends the session, stops dictation,
 * shows the system bars again, and restores the volume stream and orientation.
 */
package pl.fendavia.natywna

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import pl.fendavia.lacze.DzwiekKanal
import pl.fendavia.lacze.PulpitGesty

internal class PulpitDisposeEffect(
    private val skalaZmieniona: BooleanArray,
    private val wTunelu: Boolean,
    private val ster: WindowInsetsControllerCompat?,
    private val akt: Activity?,
    private val strumienBylo: Int?,
    private val obrotBylo: Int?,
    private val kanalDz: Array<DzwiekKanal?>,
    private val glosnikDz: KompGlosnik,
    private val r: EkranPulpitRzeczy,
    private val gesty: PulpitGesty,
    private val trzymajUi: MutableState<Boolean>,
    private val prawyUi: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Zeruje stan klawiatury pulpitu.
        KlawBober.trybCel = null
        KlawBober.sys = false
        KlawBober.mody = emptySet()
        PulpitStan.pisze = false
        // Przywraca skalę pulpitu, jeśli została zmieniona poza tunelem.
        if (skalaZmieniona[0] && !wTunelu) Pilot.obok("POST", "/api/pulpit/skala/powrot", null) {}
        ekranPulpitKoniecSesji(kanalDz, glosnikDz, r, gesty, trzymajUi, prawyUi)
        // A recording still in progress is cancelled rather than sent before dictation may be
        // switched off.
        if (Dyktowanie.nagrywa) Dyktowanie.pusc(anuluj = true)
        if (!Sterowanie.dyktowanie) Dyktowanie.wylacz()
        // The volume stream is restored only when both the activity and the saved stream are
        // non-null.
        ster?.show(WindowInsetsCompat.Type.systemBars()); akt?.let { a -> strumienBylo?.let { a.setVolumeControlStream(it) } }
        // Orientację przywraca tylko przy wyjściu, nie przy zmianie konfiguracji.
        if (akt != null && obrotBylo != null && !akt.isChangingConfigurations) {
            akt.requestedOrientation = obrotBylo
        }
    }
}
