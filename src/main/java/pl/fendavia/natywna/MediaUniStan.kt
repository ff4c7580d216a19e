/*
 * Keeps the universal media remote's state as Compose-observable fields: the shown card state from
 * MediaUni, the playing lamp (leci), the dots flag and the mute flag. wczytaj should run first,
 * because it binds the preferences and restores the last shown card; until then prefs is null and
 * no card choice is saved. Polling feeds krok with the list of playing cards, and zamien switches
 * cards by hand. Both save the newly shown card under "uniOst". ster checks a command against the
 * shown card's program, flips the lamp at once for "pauza", posts the command to the computer and
 * flips the lamp back if it fails.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.MediaUni
import pl.fendavia.lacze.Serwis
import pl.fendavia.lacze.Wynik

/**
 * Stan uniwersalnego pilota w appce.
 */
object MediaUniStan {
    var stan by mutableStateOf(MediaUni.Stan())

    /** Kropki przy lampce; gasną po zmianie pokazanej karty. */
    var kropki by mutableStateOf(false)

    /** Czy pokazana karta gra. */
    var leci by mutableStateOf(false)

    /**
     * Uptime in milliseconds of the last pause click; krok uses it to hold the lamp unchanged for
     * 3000 ms afterwards.
     */
    private var leciKlik = 0L

    val UNI = Serwis("media", "Media", "Media", null, false, "media", true)

    fun wczytaj(ctx: Context) {
        val p = ctx.getSharedPreferences("media", Context.MODE_PRIVATE)
        prefs = p
        val ost = p.getString("uniOst", null)
        // A saved name is used only if it is still listed in MediaUni.SLOWA; otherwise the state
        // starts with no shown card.
        stan = MediaUni.Stan(if (ost != null && ost in MediaUni.SLOWA) ost else null)
    }

    private var prefs: SharedPreferences? = null

    /**
     * Odświeża stan według listy grających kart i zapamiętuje nowo pokazaną kartę.
     */
    fun krok(graja: List<String>) {
        val była = stan.pokazany
        stan = MediaUni.krok(stan, graja)
        val jest = stan.pokazany
        // The card is saved and the dots cleared only on a real change, for example null to a
        // card; the same card on every poll causes no write.
        if (jest != null && jest != była) {
            prefs?.edit()?.putString("uniOst", jest)?.apply()
            kropki = false
        }
        // Przez 3 sekundy od kliknięcia pauzy odpytywanie nie nadpisuje lampki.
        if (SystemClock.uptimeMillis() - leciKlik > 3000) {
            // The lamp is lit only when the shown card also appears in the filtered list of
            // playing cards.
            leci = jest != null && jest in MediaUni.filtruj(graja)
        }
    }

    fun wejscie() {
        stan = MediaUni.wejscie(stan)
    }

    /**
     * Wyjście z ekranu mediów: bez odpytywania lampka i kropki nie mają już podstaw, więc gasną.
     * The shown card stays; the next wejscie forgets the known players.
     */
    fun wyjscie() {
        leci = false
        kropki = false
    }

    /** Przełącza pokazaną kartę i zapamiętuje wybór. */
    fun zamien() {
        Sterowanie.wibruj(10)
        stan = MediaUni.zamien(stan)
        stan.pokazany?.let { prefs?.edit()?.putString("uniOst", it)?.apply() }
        // Switching always lights the lamp, whatever the computer reports; the next krok outside
        // the 3 s window corrects it.
        leci = true
        kropki = false
    }

    /** Serwis pokazanej karty. */
    fun serwisKarty(): String? = MediaUni.serwis(stan)

    /**
     * Program pokazanej karty; od niego zależy, które guziki działają.
     */
    fun program(): String = MediaUni.wyglad(stan)

    /** Wysyła polecenie do odtwarzacza na komputerze. */
    fun ster(co: String) {
        Sterowanie.wibruj(10)
        val prog = program()

        // Wyciszenie poza vlc i odtwarzaczem obsługuje MediaStan.
        if (co == "wycisz" && prog !in listOf("vlc", "odtwarzacz")) {
            MediaStan.wycisz()
            return
        }
        if (!MediaUni.umie(prog, co)) {
            Sterowanie.pokaz("Ten odtwarzacz tego nie umie", true)
            return
        }

        // Unknown commands stop here silently, before the pause lamp is touched.
        val cialo = MediaUni.cialo(co) ?: return
        // Lampka zmienia się od razu; gdy polecenie się nie uda, wraca.
        if (co == "pauza") {
            // Pausing while lit also updates the card state through pauzaZKarty before the lamp
            // flips.
            if (leci) stan = MediaUni.pauzaZKarty(stan)
            leci = !leci
            leciKlik = SystemClock.uptimeMillis()
        }

        Pilot.obok("POST", "/api/teraz-gra/odtwarzacz", cialo) { w ->
            val j = (w as? Wynik.Ok)?.json
            val wykonane = j != null && j.optBoolean("ok")
            when {
                wykonane -> {
                    // Mute takes the "wyciszony" value from the reply and falls back to toggling
                    // the current flag.
                    if (co == "wycisz") wyciszony = j?.optBoolean("wyciszony", !wyciszony) ?: !wyciszony
                }
                j != null && j.has("umiem") ->
                    Sterowanie.pokaz("Ten odtwarzacz tego nie umie", true)
                j != null ->
                    Sterowanie.pokaz("Nie widzę odtwarzacza na komputerze", true)
                else ->
                    if (w is Wynik.Blad && w.kod == 429) { /* 429: bez komunikatu */ }
                    else if (w is Wynik.Blad && w.kod == 404)
                        Sterowanie.pokaz("Komputer nie zna tej funkcji: zrestartuj pilota", true)
                    else Sterowanie.pokaz("Odtwarzacz nie odpowiada", true)
            }
            // Every failure, including a silent 429, flips the pause lamp back.
            if (!wykonane && co == "pauza") leci = !leci
        }
    }

    var wyciszony by mutableStateOf(false)
}
