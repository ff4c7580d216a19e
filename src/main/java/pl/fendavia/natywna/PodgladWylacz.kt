/*
 * Implements DisposableEffectResult so that dispose sends a one-off POST when the effect leaves
 * composition, with an empty callback that ignores the reply.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult
import org.json.JSONObject

/** Wyjscie z ekranu Podgladu wysyla do komputera {"on":false} na /api/screen. */
class PodgladWylacz : DisposableEffectResult {
    override fun dispose() {
        // nic z odpowiedzi nie potrzebujemy
        Pilot.obok("POST", "/api/screen", JSONObject().put("on", false), cicho = true) {}
    }
}
