/*
 * Uses the volume keys as remote buttons, sending through Sterowanie.keys one key at a time.
 * Queued presses are replayed from each send's completion callback, so sends stay strictly serial.
 */
package pl.fendavia.natywna

/**
 * Przyciski głośności jako pilot.
 *
 * Naraz w drodze jest tylko jeden klawisz; kolejne naciśnięcia czekają
 * (najwyżej 3), a zmiana kierunku kasuje kolejkę.
 */
object Glosnosc {
    private var wDrodze = false
    private var czeka = 0
    private var czekaGora = true

    /** → true gdy zdarzenie zostało obsłużone. */
    fun klawisz(gora: Boolean): Boolean {
        // Returning false leaves the key to the system when the option is off or Pilot.zalogowany
        // is false.
        if (!Opcje.klawiszeGlosnosci || !Pilot.zalogowany) return false
        if (Tv.tryb) { Tv.klaw(if (gora) "VOLUMEUP" else "VOLUMEDOWN"); return true }
        Sterowanie.wibruj(8)
        if (wDrodze) {
            // Klawisz w drodze — zmiana kierunku kasuje kolejkę.
            if (czekaGora != gora) czeka = 0
            czekaGora = gora
            czeka = minOf(3, czeka + 1)
        } else {
            wyslij(gora)
        }
        return true
    }

    private fun wyslij(gora: Boolean) {
        wDrodze = true
        // The callback clears wDrodze and sends the next queued press in the last direction
        // pressed.
        Sterowanie.keys(listOf(if (gora) "volup" else "voldown")) { _ ->
            wDrodze = false
            if (czeka > 0) { czeka--; wyslij(czekaGora) }
        }
    }
}
