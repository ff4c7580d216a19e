/*
 * Keeps the TV pairing screen as Compose state. ekran selects "lista", "bt", "kod" or null for
 * closed, wybrany is the device being paired and kodInfo is the status text.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.MiBoxSam

object ParowanieTv {
    var ekran by mutableStateOf<String?>(null)
    var wybrany by mutableStateOf<MiBoxSam.Znaleziony?>(null)
    var kodInfo by mutableStateOf("")

    fun otworz() {
        Tv.samInfo = ""
        wybrany = null
        ekran = "lista"
    }
    fun otworzBt() { ekran = "bt" }
    fun zamknij() { ekran = null; wybrany = null; kodInfo = "" }

    fun wybierz(z: MiBoxSam.Znaleziony) {
        Tv.samInfo = ""
        // A known device returns before any screen state changes, so the list stays shown.
        if (Tv.samZnany(z.ip)) return // znany, nie pytamy o kod
        wybrany = z
        kodInfo = tr("Proszę telewizor o kod…", "Asking the TV for a code…")
        ekran = "kod"
        // The reply updates kodInfo only while z is still chosen, so a late answer after closing
        // or picking another device is dropped.
        Tv.samPoprosOKod(z.ip) { info ->
            if (ParowanieTv.wybrany == z) kodInfo = info
        }
    }

    /** Łączenie kodem z ekranu idzie jednym przyciskiem.
     *  Jedno znalezione urządzenie to oczywisty wybór, więcej to prosimy
     *  o stuknięcie konkretnego z listy, nie zgadujemy. */
    fun kodSzesciuCyfr() {
        Tv.samInfo = ""
        when (Tv.samZnalezione.size) {
            // With nothing found, the code screen opens with no device chosen and empty status.
            0 -> { wybrany = null; kodInfo = ""; ekran = "kod" }
            1 -> wybierz(Tv.samZnalezione[0])
            else -> Tv.samInfo = tr(
                "Stuknij „Połącz” przy swoim telewizorze na liście.",
                "Tap “Connect” next to your TV in the list.")
        }
    }
}
