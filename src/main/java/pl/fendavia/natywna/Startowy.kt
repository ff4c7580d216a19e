/*
 * Backs the start menu's visibility flags and its three choices. Each choice hides the menu before
 * acting, except komputer, which hides it only when logged in and otherwise goes to the "start"
 * screen.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Startowy {
    var otwarty by mutableStateOf(false)

    var gry by mutableStateOf(false)

    var bobr by mutableStateOf(false)

    fun telewizor() {
        otwarty = false
        // Bez logowania marka "atv" przechodzi na "sam".
        if (!Pilot.zalogowany && Tv.marka == "atv") Tv.ustawMarke("sam")
        if (Tv.trzebaParowac()) ParowanieTv.otworz() else Tv.wlacz()
    }

    fun rzutnik() {
        otwarty = false; Tv.rzutnik()
    }

    fun komputer() {
        if (Pilot.zalogowany) otwarty = false else Pilot.naEkran("start")
    }
}
