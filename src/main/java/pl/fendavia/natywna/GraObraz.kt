/*
 * Keeps the game panel's state in one place. It tracks whether control is on, which mode is active
 * (keyboard/mouse "K", or the pad modes "P" and "X"), the button remap for the active slot, and
 * the pad state that goes out through wyslij. Settings are read from the "opcje" preferences and
 * written through Opcje.zapisz. Switching follows one order: pusc releases everything, then the
 * mode and layout change, czytaj reloads the map, and oglos sends the pad kind. kontrolerWlacz and
 * kontrolerWylacz run control without the panel, and exit then goes to the wyjdz callback.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.StanPada
import pl.fendavia.lacze.UkladFps
import pl.fendavia.lacze.UkladGry

// Panel gry: tryb sterowania (klawiatura/mysz albo pad), mapa przycisków i wysyłanie stanu pada.
object GraObraz {
    /**
     * True while the panel is controlling. wlacz sets it and myszka clears it.
     */
    var wl by mutableStateOf(false)
    var padWidoczny = false                         // panel pada jest teraz widoczny
    var tryb by mutableStateOf("K")                 // K klawiatura/mysz | P, X pad
        private set
    // czy po drugiej stronie jest dostępny pad
    var padJest by mutableStateOf(false)
    val pad = StanPada()

    /**
     * Lazy, so the context is fetched only on first use. Mode 0 is a private preferences file.
     */
    private val opcje by lazy { Sterowanie.kontekst().getSharedPreferences("opcje", 0) }
    /**
     * Remap for the current slot. Only czytaj and zapisz assign it.
     */
    var zmiany by mutableStateOf<Map<String, UkladFps.Zmiana>>(emptyMap())
        private set
    // tryb startowy z ustawień, domyślnie „ostatni"
    var naStart by mutableStateOf(opcje.getString("graStart", "ostatni") ?: "ostatni")
        private set

    // bez obrazu: gra sterowana samym kontrolerem, bez panelu w interfejsie
    var bezObrazu by mutableStateOf(false)
        private set
    private var wyjscie: (() -> Unit)? = null       // bez obrazu: wywoływane przy wyjściu
    private var nowaSesja = false                   // nowy kanał, czeka na pierwszą odpowiedź o padzie

    @Volatile
    var wyslij: ((String) -> Unit)? = null

    // przyciski boczne (głośność) jako przyciski pada
    var boczne by mutableStateOf(opcje.getString("graBoczne", "0") == "1")
        private set
    fun ustawBoczne(w: Boolean) { boczne = w; Opcje.zapisz("graBoczne", if (w) "1" else "0") }

    // który przycisk pada wcisnął dany przycisk boczny — puszczenie puszcza ten sam.
    // Klucz: true = głośniej, false = ciszej.
    private val bocznePuszcz = HashMap<Boolean, String>()

    /**
     * Pad modes steer whenever wl is set. "K" steers only while KontrolerFps is not in its menu.
     */
    val steruje: Boolean get() = wl && (tryb != "K" || !KontrolerFps.wMenu)
    // co jest teraz wybrane: tryb pada albo bieżący układ
    val wybor: String get() = if (tryb == "K") KontrolerFps.uklad.toString() else tryb
    // bieżący slot mapy (9 dla trybów pada)
    val uklad: Int get() = if (tryb == "K") KontrolerFps.uklad else 9

    /**
     * In headless "K" mode the map comes from KontrolerFps. Otherwise it comes from the key
     * "graMoje" plus the slot, so "P" and "X" both read "graMoje9" and share one map.
     */
    fun czytaj() {
        zmiany = if (bezObrazu && tryb == "K") KontrolerFps.zmiany
                 else UkladFps.odczyt(opcje.getString("graMoje$uklad", "") ?: "")
    }
    /**
     * Picks the storage target the same way czytaj picks its source, so the two must change
     * together.
     */
    fun zapisz(z: Map<String, UkladFps.Zmiana>) {
        zmiany = z
        if (bezObrazu && tryb == "K") KontrolerFps.zapiszZmiany(z)
        else Opcje.zapisz("graMoje$uklad", UkladFps.zapis(z))
    }
    fun ustawNaStart(v: String) { naStart = v; Opcje.zapisz("graStart", v) }

    // wymus: wymuszony tryb albo układ; tryb pada bez pada jest pomijany
    fun wlacz(wymus: String? = null) {
        val coStart = when {
            // A forced pad mode is accepted only when padJest is true, while a forced layout
            // number is always accepted. Anything else is decided by UkladGry.naStart from the
            // start option, the saved "graTryb" and the current layout.
            wymus != null && (padJest || wymus.toIntOrNull() != null) -> wymus
            else -> UkladGry.naStart(naStart, opcje.getString("graTryb", null), KontrolerFps.uklad, padJest)
        }
        // A layout number or any other value falls back to "K".
        tryb = if (coStart == "P" || coStart == "X") coStart else "K"
        // The layout is changed only when it differs from the current one.
        coStart.toIntOrNull()?.let { if (it != KontrolerFps.uklad) KontrolerFps.ustawUklad(it) }
        czytaj()
        wl = true
        if (tryb != "K") oglos()
    }

    // oddaje mysz i chowa panel; bez obrazu puszcza wszystko i wychodzi
    fun myszka() {
        // Headless mode has no panel to hide, so it calls the exit callback instead.
        if (bezObrazu) { pusc(); wyjscie?.invoke(); return }
        if (tryb == "K") KontrolerFps.oddajMysz()
        pusc(); wl = false
    }
    // pełne zamknięcie razem z pulpitem
    fun zamknij() {
        if (bezObrazu) { pusc(); wyjscie?.invoke(); return }
        myszka()
        PulpitStan.otwarty = false
    }
    fun koniecSesji() { pusc(); wyslij = null }

    // start sterowania bez obrazu
    fun kontrolerWlacz(t: String, wyjdz: () -> Unit) {
        // Releases held input first, so nothing stays pressed from the previous mode.
        pusc()
        wyjscie = wyjdz
        bezObrazu = true
        tryb = if (t == "P" || t == "X") t else "K"
        czytaj()
        // Every send also passes pad.trzyma().
        wyslij = { Pilot.padGry(it, pad.trzyma()) }
        // If the pad is missing while a pad mode is chosen, shows the message and switches to the
        // current keyboard layout through ustaw.
        Pilot.padGryStart { gora ->
            padJest = gora
            // bez pada wraca na bieżący układ klawiatury
            if (bezObrazu && tryb != "K") { if (gora) oglos() else { komunikatBezPada(); ustaw(KontrolerFps.uklad.toString()) } }
        }
    }
    fun kontrolerWylacz() {
        // Does nothing unless running headless.
        if (!bezObrazu) return
        pusc()
        wyslij = null
        Pilot.padGryKoniec()
        bezObrazu = false; wyjscie = null; tryb = "K"
    }
    private fun komunikatBezPada() {
        Sterowanie.pokaz(
            if (Pilot.droga == Droga.TUNEL) tr("Pad działa tylko w domu. Tu masz klawisze.", "The gamepad works only at home. Use keys here.")
            else tr("Pad: zainstaluj BoberRemote jeszcze raz z kratką „Pad do gier”. Na razie klawisze.", "Gamepad: reinstall BoberRemote with “Gamepad” ticked. Keys for now.")
        , true)
    }
    // odpowiedź, czy pad jest dostępny
    fun padOdp(jest: Boolean) {
        padJest = jest
        // If the pad disappears during a pad mode, switches to "K" and reloads the map.
        if (!jest && tryb != "K") { tryb = "K"; czytaj() }   // pad zniknął w trybie pada
        // Only the first answer on a new channel re-sends the pad kind.
        if (nowaSesja && wl && tryb != "K") oglos()
        nowaSesja = false
    }
    /**
     * The next padOdp call will re-announce the pad kind on this channel.
     */
    fun sesja(w: (String) -> Unit) { wyslij = w; nowaSesja = true }

    /**
     * Sets 'p' for mode "P" and 'x' for mode "X", then sends the whole pad state.
     */
    private fun oglos() { pad.rodzaj = if (tryb == "P") 'p' else 'x'; slij() }

    // t: tryb pada („P"/„X") albo numer układu
    fun ustaw(t: String) {
        val num = t.toIntOrNull()
        if (bezObrazu) {
            // Choosing the current selection does nothing. A numeric t sets "K", and
            // KontrolerFps.wybierz receives t either way.
            if (t != wybor) {
                if (num == null && !padJest) { komunikatBezPada(); return }
                pusc()
                tryb = if (num == null) t else "K"
                KontrolerFps.wybierz(t)
                czytaj()
                if (tryb != "K") oglos()
            }
            return
        }
        // This check runs before the t == wybor test, so picking a pad mode without a pad shows
        // the message even if that mode is already selected.
        if (num == null && !padJest) { komunikatBezPada(); return }
        if (t == wybor) return
        pusc()
        // Saved as "graTryb", which wlacz reads back as the last mode.
        Opcje.zapisz("graTryb", t)
        if (num != null) { tryb = "K"; KontrolerFps.ustawUklad(num) }
        else { tryb = t; KontrolerFps.Haptyka.przycisk() }
        czytaj()
        if (tryb != "K") oglos()
    }

    // przycisk boczny; zwraca true, gdy zdarzenie zostało obsłużone
    fun boczny(glosniej: Boolean, wDol: Boolean, powtorzenie: Int): Boolean {
        // Side keys act as pad buttons only when the pad panel is visible, the option is on, and a
        // pad mode is active.
        val gral = padWidoczny && boczne && tryb != "K"
        if (!wDol) {
            // A release with no recorded press is still consumed whenever gral is true.
            val klawisz = bocznePuszcz.remove(glosniej) ?: return gral
            przycisk(klawisz, false)      // puszcza to, co wcisnęło to wciśnięcie
            return true
        }
        if (!gral) return false

        // Repeats are consumed without pressing again. Volume up presses "lb" and volume down
        // presses "rt".
        if (powtorzenie == 0) {
            val klawisz = if (glosniej) "lb" else "rt"
            bocznePuszcz[glosniej] = klawisz
            przycisk(klawisz, true)
        }
        return true
    }

    fun slij() { wyslij?.invoke(pad.json()) }
    /**
     * Sends only when pad.przycisk returns true. Every press triggers the haptic.
     */
    fun przycisk(rola: String, w: Boolean) { if (pad.przycisk(rola, w)) slij(); if (w) KontrolerFps.Haptyka.przycisk() }
    /**
     * Clearing bocznePuszcz means a later side-key release does not release again. The pad state
     * is sent only when zeruj returns true.
     */
    fun pusc() { bocznePuszcz.clear(); if (pad.zeruj()) slij(); KontrolerFps.puscWszystko() }   // puszcza wszystko, co wciśnięte
}
