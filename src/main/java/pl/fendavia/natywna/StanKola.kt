/*
 * Keeps the selection wheel's state in Compose snapshot state, so readers recompose when it
 * changes, and forwards pointer events through replaceable callbacks.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import pl.fendavia.lacze.KoloGeometria

// Stan koła wyboru: czy jest otwarte, wskazane pole (-1 gdy brak), cel pod
// palcem oraz przeciąganie.
open class StanKola {
    var otwarte by mutableStateOf(false)
    var pole by mutableIntStateOf(-1)
    var pod by mutableStateOf(KoloGeometria.Cel.NIC)
    var przesuwa by mutableStateOf(false)
    // Punkt bieżącego przeciągania.
    var przesuwaPkt by mutableStateOf(Offset.Zero)
    /**
     * Both callbacks default to no-ops, so najedz and pusc do nothing until an owner assigns them.
     */
    internal var najedzZ: (Offset) -> Unit = {}
    internal var puscZ: (Offset) -> Unit = {}

    /**
     * zamknij and otworz reset pole and pod the same way; neither touches przesuwa or przesuwaPkt.
     */
    fun zamknij() {
        otwarte = false; pole = -1; pod = KoloGeometria.Cel.NIC
    }

    fun otworz() {
        otwarte = true; pole = -1; pod = KoloGeometria.Cel.NIC
    }

    fun najedz(p: Offset) = najedzZ(p)
    fun pusc(p: Offset) = puscZ(p)
}
