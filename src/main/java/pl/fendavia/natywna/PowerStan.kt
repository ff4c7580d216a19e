/*
 * Holds the Power view's observable state in one object: the layouts, the index nr of the current
 * one, and the edit-mode selection. Layouts and nr are kept in the "power" SharedPreferences.
 * gotowe loads them once, and zapisz, zmien and ustaw write back after each change. pisz and
 * powrot switch between the pilot screen and the Power tool. The edit helpers reset wybrany, pusty
 * and nazwaOkno together, so no selection outlives edit mode.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Power
import pl.fendavia.lacze.PowerEdycja
import pl.fendavia.lacze.PowerUklad
import pl.fendavia.lacze.Slot

/**
 * Stan widoku Power: uklady, numer biezacego ukladu i stan edycji.
 */
object PowerStan {
    private const val SL_UKLADY = "uklady"
    private const val SL_NR = "nr"

    /** Czy wybrany jest profil "prosty". */
    val prosty: Boolean get() = Pilot.profil == "prosty"

    /**
     * Set by gotowe or zTestu. Once it is true, gotowe never reads preferences again, so data
     * loaded through zTestu is not overwritten.
     */
    private var wczytane = false

    var uklady: List<PowerUklad> by mutableStateOf(Power.domyslne())
    var nr: Int by mutableIntStateOf(0)
    var wroc: Boolean by mutableStateOf(false)
    var edycja: Boolean by mutableStateOf(false)
    /** Wybrane miejsce w edycji, -1 gdy zadne. */
    var wybrany: Int by mutableIntStateOf(-1)
    /** Wybrana pusta komorka w edycji albo null. */
    var pusty: Pair<Int, Int>? by mutableStateOf(null)
    /** Czy otwarte jest okno nazwy. */
    var nazwaOkno: Boolean by mutableStateOf(false)

    private fun prefs(): SharedPreferences =
        Sterowanie.kontekst().getSharedPreferences("power", Context.MODE_PRIVATE)

    fun gotowe() {
        if (wczytane) return
        wczytane = true
        val p = prefs()
        uklady = Power.zJson(p.getString(SL_UKLADY, null), prosty)
        // The stored index is clamped, so a saved 5 with three layouts becomes 2.
        nr = p.getInt(SL_NR, 0).coerceIn(0, uklady.size - 1)
        // Jednorazowo dopisuje puste komorki; zapis tylko, gdy cos sie zmienilo.
        if (!p.getBoolean("pustyDodany", false)) {
            // The flag is written before the pass, so the empty-cell pass runs at most once, even
            // when it changes nothing.
            p.edit().putBoolean("pustyDodany", true).apply()
            val z = PowerEdycja.zPustym(uklady)
            if (z != uklady) zapisz(z)
        }
    }

    /**
     * Raz dopisuje do ukladu myszy przycisk "@power", jesli go tam
     * jeszcze nie ma.
     */
    fun przyciskRaz() {
        val p = prefs()
        // As in gotowe, the flag is set first, so the button is offered only once. If the button
        // already exists or dodaj returns false, nothing is saved and there is no retry.
        if (p.getBoolean("przyciskDodany", false)) return
        p.edit().putBoolean("przyciskDodany", true).apply()
        val u = Sterowanie.uklad
        if (u.mysz.any { it.k == listOf("@power") }) return
        if (u.dodaj(Slot(listOf("@power")), false)) Sterowanie.zapiszUklad()
    }

    /** Przejscie do ekranu pilota w trybie [tryb]; [powrot] wraca do widoku Power. */
    fun pisz(tryb: String) {
        Sterowanie.puscWszystko()
        // wroc stays true until powrot, marking that the pilot screen was entered from the Power
        // view.
        wroc = true
        Sterowanie.narzedzie = ""
        Sterowanie.ekran = "pilot"
        Sterowanie.ustawTryb(tryb)
    }

    fun powrot() {
        wroc = false
        Sterowanie.ustawTryb("mysz")
        Sterowanie.narzedzie = "power"
    }

    /** Wejscie do edycji; przy zablokowanym ukladzie tylko komunikat. */
    fun zacznijEdycje() {
        if (Opcje.klodka) {
            Sterowanie.pokaz(
                tr("Układ zablokowany kłódką", "Layout locked with the padlock"), true,
            )
            return
        }
        Sterowanie.puscWszystko()
        edycja = true
        wybrany = -1
        pusty = null
    }

    fun koniecEdycji() {
        edycja = false
        wybrany = -1
        pusty = null
        nazwaOkno = false
    }

    /** Wczytanie ukladow z testu, bez zapisu. */
    fun zTestu(json: String, numer: Int) {
        wczytane = true
        uklady = Power.zJson(json, prosty)
        this.nr = numer.coerceIn(0, uklady.size - 1)
    }

    fun zapisz(l: List<PowerUklad>) {
        uklady = l
        // nr is clamped again because the new list may be shorter than the old one.
        nr = nr.coerceIn(0, l.size - 1)
        prefs().edit()
            .putString(SL_UKLADY, Power.doJson(l))
            .putInt(SL_NR, nr)
            .apply()
    }

    /**
     * Zmienia biezacy uklad przez [co]; zapis i wibracja tylko wtedy,
     * gdy cos sie zmienilo. Gdy [co] zwroci null, pokazuje [zle] i
     * zwraca false.
     */
    fun zmien(zle: String = tr("Tu się nie zmieści", "Doesn't fit here"),
              co: (PowerUklad) -> PowerUklad?): Boolean {
        // If there is no layout at index nr, the change is skipped and false is returned without a
        // message.
        val aktualny = uklady.getOrNull(nr) ?: return false
        val nowy = co(aktualny) ?: run {
            Sterowanie.pokaz(zle, true)
            return false
        }
        // An unchanged result still returns true, but causes no write and no Sterowanie.wibruj
        // call.
        if (nowy != aktualny) {
            zapisz(uklady.toMutableList().also { it[nr] = nowy })
            Sterowanie.wibruj(10)
        }
        return true
    }

    /** Przelacza na uklad [n] i zapamietuje wybor. */
    fun ustaw(n: Int) {
        val nowy = n.coerceIn(0, uklady.size - 1)
        // Choosing the current layout, or an index that clamps onto it, does nothing.
        if (nowy == nr) return
        // Puszcza wszystko, co wcisniete, zanim zmieni sie uklad.
        Sterowanie.puscWszystko()
        wybrany = -1
        pusty = null
        nr = nowy
        // Only nr is saved here; the layouts themselves are unchanged.
        prefs().edit().putInt(SL_NR, nr).apply()
        Sterowanie.wibruj(10)
    }
}
