/*
 * Holds the computer's resource readout as Compose state and refreshes it with a GET to
 * /api/zasoby, guarded so that only one request is pending at a time.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Wynik
import pl.fendavia.lacze.ZasobyLogika

// Zasoby komputera pobierane z /api/zasoby i trzymane jako stan interfejsu.
object Zasoby {
    var okno by mutableStateOf(false)
    var dane by mutableStateOf<pl.fendavia.lacze.Zasoby?>(null)
    var blad by mutableStateOf(false)
    var potrzeby by mutableIntStateOf(0)
    var pierwszyPlan by mutableStateOf(true)
    // Trwa zapytanie: drugiego naraz nie wysylamy.
    private var wisi = false

    /**
     * Calls made while a request is pending are ignored; the callback clears the flag before
     * looking at the result, so a failed or 429 response still allows the next refresh.
     */
    fun odswiez() {
        if (wisi) return
        wisi = true
        Pilot.obok("GET", "/api/zasoby", null) { wynik ->
            wisi = false
            when (wynik) {
                is Wynik.Ok -> {
                    val z = ZasobyLogika.czytaj(wynik.tresc)
                    // A body that cannot be parsed keeps the previous data and only raises the
                    // error flag.
                    if (z != null) { dane = z; blad = false } else blad = true
                }
                // Przy 429 (zbyt wiele zapytan) zostawiamy poprzedni stan.
                is Wynik.Blad -> if (wynik.kod != 429) blad = true
                else -> blad = true
            }
        }
    }
}
