/*
 * Holds the Compose state for the computer's sleep mode and syncs it with /api/sen through Pilot.
 * A successful reply from pobierz or wyslij replaces stan and stamps odczyt with the local clock,
 * so zostalo can count down from the server's zostalo_s. komunikat and zly hold the last status
 * message and whether it reported a failure.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import pl.fendavia.lacze.Wynik

object Sen {
    var okno by mutableStateOf(false)
    var stan by mutableStateOf<JSONObject?>(null)
    var odczyt by mutableLongStateOf(0L)
    var komunikat by mutableStateOf("")
    var zly by mutableStateOf(false)
    fun pobierz() {
        Pilot.obok("GET", "/api/sen", null) { w ->
            if (w is Wynik.Ok) {
                stan = runCatching { JSONObject(w.tresc) }.getOrNull()
                odczyt = System.currentTimeMillis()
            } else {
                komunikat = tr("Brak połączenia z komputerem","No connection to the computer")
                zly = true
            }
        }
    }
    fun wyslij(cialo: JSONObject) {
        Pilot.wyslij("/api/sen", cialo) { w ->
            if (w is Wynik.Ok) {
                stan = runCatching { JSONObject(w.tresc) }.getOrNull()
                odczyt = System.currentTimeMillis()
                komunikat = tr(
                    if (cialo.optString("akcja") == "anuluj") "Tryb snu wyłączony" else "Tryb snu włączony",
                    if (cialo.optString("akcja") == "anuluj") "Sleep mode off" else "Sleep mode on")
                zly = false
            } else {
                komunikat = tr("Nie udało się","Didn't work")
                zly = true
            }
        }
    }
    fun zostalo(): Long {
        val s = stan ?: return 0L
        // Example: zostalo_s of 300 read 42.9 s ago subtracts 42 whole seconds, giving 258; past
        // 300 s, or with no stan, the result is 0.
        return maxOf(0L, s.optLong("zostalo_s") - (System.currentTimeMillis() - odczyt) / 1000)
    }
}
