/*
 * Polls the computer for a pending dialog and clicks its buttons, keeping the current dialog in
 * teraz for Compose. pytaj is meant to be called repeatedly, returns the delay before the next
 * call and starts at most one request at a time. It pauses after client errors and slows down
 * after three failures in a row. klik ignores taps while a click is pending and for CZEKAJ_MS
 * after a dialog with a new nr appears.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Okienko
import pl.fendavia.lacze.OkienkoPytanie
import pl.fendavia.lacze.Wynik

/**
 * Stan okienka (dialogu) na komputerze, odpytywany z /api/okienko,
 * i klikanie w nie.
 */
object OkienkoStan {
    /** Po bledzie 4xx nie pytamy przez tyle ms. */
    private const val BRAK_MS = 15_000L

    /**
     * Holds the uptimeMillis until which pytaj sends nothing after a 4xx reply other than 429.
     * odNowa clears it.
     */
    private var brakDo = 0L

    /** Zeruje przerwe i licznik bledow. */
    fun odNowa() { brakDo = 0; bledy = 0 }

    /** Zapomina biezace okienko. */
    fun wyczysc() { teraz = null }

    /** Kolejne nieudane pytania; od 3 okienko znika i pytamy rzadziej. */
    private var bledy = 0

    /** Tyle ms po pojawieniu sie nowego okienka klik jest ignorowany. */
    const val CZEKAJ_MS = 700L
    /**
     * Set while a click request is pending, so further taps only vibrate.
     */
    private var klika = false
    /**
     * Set while a poll is pending, so overlapping pytaj calls do not stack requests.
     */
    private var pytam = false

    var teraz by mutableStateOf<OkienkoPytanie?>(null)
        private set

    /** Pyta komputer o okienko; zwraca, za ile ms zapytac ponownie. */
    fun pytaj(): Long {
        // During the pause no request is sent, and the caller waits 5 s.
        if (SystemClock.uptimeMillis() < brakDo) return 5_000L
        // If a poll is still pending nothing new starts, but a delay is still returned.
        if (!pytam) {
        pytam = true
        Pilot.obok("GET", "/api/okienko", null, 3_000, true) { wynik ->
            pytam = false
            when {
                wynik is Wynik.Ok -> {
                    bledy = 0
                    val nowy = Okienko.stan(wynik.tresc)
                    if (nowy != teraz) {
                        // nowe okienko: od teraz liczymy CZEKAJ_MS
                        if (nowy != null && nowy.nr != teraz?.nr)
                            odKiedy = SystemClock.uptimeMillis()
                        teraz = nowy
                    }
                }
                // za duzo zapytan - nic nie zmieniamy
                wynik is Wynik.Blad && wynik.kod == 429 -> {}
                // This is matched after the 429 case, so throttling never triggers the pause.
                wynik is Wynik.Blad && wynik.kod in 400..499 -> {
                    // komputer nie zna tej funkcji - przerwa na BRAK_MS
                    brakDo = SystemClock.uptimeMillis() + BRAK_MS
                    teraz = null
                    return@obok
                }
                else -> if (++bledy >= 3) teraz = null
            }
        }
        }
        // With three or more failures in a row each call returns 4000 instead of 1000, until an Ok
        // reply resets bledy.
        return if (bledy >= 3) 4_000L else 1_000L
    }

    /**
     * Holds the uptimeMillis when a dialog with a new nr was first seen. klik measures CZEKAJ_MS
     * from it.
     */
    private var odKiedy = 0L

    fun klik(ktory: Int) {
        val o = teraz ?: return
        // Example: a new dialog seen at t=5000 answers taps only with a short vibration until
        // t=5700.
        if (klika || SystemClock.uptimeMillis() - odKiedy < CZEKAJ_MS) {
            Sterowanie.wibruj(5); return
        }
        // When Okienko.cialoKlik gives no body, the tap is dropped without feedback.
        val c = Okienko.cialoKlik(o, ktory) ?: return
        klika = true
        Sterowanie.wibruj(10)
        Pilot.wyslij("/api/okienko/klik", c, true) { wynik ->
            klika = false
            // The dialog is cleared only if it is still the one clicked, so a newer dialog picked
            // up by a poll meanwhile stays.
            if (wynik is Wynik.Ok) {
                // klikniete okienko znika od razu
                if (teraz?.nr == o.nr) teraz = null
            } else Sterowanie.pokaz(
                when {
                    wynik is Wynik.Blad && wynik.kod == 409 ->
                        tr("To okienko już się zmieniło", "That dialog has changed")
                    wynik is Wynik.Blad && wynik.kod == 429 ->
                        tr("Za szybko, poczekaj chwilę", "Too fast, wait a moment")
                    else -> tr("Nie udało się kliknąć", "Could not click")
                }, true)
        }
    }
}
