/*
 * Holds process-wide pulpit flags in one object. otwarty, pokolenie and pisze are Compose snapshot
 * state, so readers recompose when they change; the others are plain fields.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Mutowalny stan pulpitu. */
object PulpitStan {
    const val LOG = "PilotPulpit"
    var otwarty by mutableStateOf(false)
    var pokolenie by mutableStateOf(0)
    var pomiarAdres: String? = null
    var pomiarPin = ""
    var testObraz = false
    var testWs = false
    var testTexture = false
    var testLupa = false
    var surfaceZaslonieta = false
    var pisze by mutableStateOf(false)
    @Volatile var dzwiekWTelefonie = false

    /**
     * Clears GraObraz.wl before setting otwarty, and always returns null.
     */
    fun otworz(): String? {
        GraObraz.wl = false
        otwarty = true
        return null
    }
}
