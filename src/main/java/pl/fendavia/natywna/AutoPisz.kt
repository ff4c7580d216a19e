/*
 * Turns typing mode on by itself after a click: a delayed main-thread check asks whether a text
 * field is under the cursor and, if so, runs the enabling action. Each click takes a new number
 * that voids older pending checks, and a "no" is retried once after 500 ms.
 */
package pl.fendavia.natywna

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import pl.fendavia.lacze.Lustro
import pl.fendavia.lacze.Wynik

/**
 * Samoczynne włączanie trybu Pisz: po kliknięciu pytamy komputer, czy pod
 * kursorem jest pole tekstowe, i jeśli tak, włączamy pisanie.
 */
object AutoPisz {

    private val glowny = Handler(Looper.getMainLooper())
    /**
     * Incremented per click; a check whose number no longer matches was superseded and does
     * nothing.
     */
    private var nr = 0

    /** Do kiedy pomijać `klikWPolu` i pytać od razu przez `poleRaz` -
     * ustawiane na minutę po odpowiedzi 404. */
    private var staryDo = 0L

    /** Po kliknięciu na pilocie. */
    fun poKliku() {
        if (!mozna()) return
        pytaj(++nr, 200, true, { mozna() }) {
            samo = true
            // samo stays set only while ustawTryb runs, and finally resets it even if that call
            // throws.
            try { Sterowanie.ustawTryb("pisz") } finally { samo = false }
        }
    }

    /** Po kliknięciu na pulpicie; `mozna`/`wlacz` podaje wołający. */
    fun poKlikuPulpitu(mozna: () -> Boolean, wlacz: () -> Unit) {
        val warunek: () -> Boolean = {
            Opcje.autoPisanie
                    && !Tv.tryb
                    && Pilot.naEkranie
                    && Pole.lustro != false
                    && mozna()
        }
        if (!warunek()) return
        pytaj(++nr, 200, true, warunek, wlacz)
    }

    /** Czy dalej jest sens pytać - sprawdzane i przed startem, i po odpowiedzi. */
    private fun mozna(): Boolean = Opcje.autoPisanie
            && !Sterowanie.pisanie
            && !Sterowanie.dyktowanie
            && Sterowanie.ekran == "pilot"
            && !Tv.tryb
            && Pilot.naEkranie
            && Pole.lustro != false

    /** Wspólne pytanie o pole tekstowe. `jeszczeRaz` - druga próba po pół
     * sekundy, gdy za pierwszym razem pola nie znaleziono. Nowsze pytanie
     * (`nr`) unieważnia starsze. */
    private fun pytaj(moj: Int, zaMs: Long, jeszczeRaz: Boolean, mozna: () -> Boolean, wlacz: () -> Unit) {
        glowny.postDelayed({
            if (moj != nr || !mozna()) return@postDelayed
            fun zapytaj(jestPole: Boolean) {
                // Rechecked because the answer arrives later; a newer click or a changed state in
                // between discards it.
                if (moj != nr || !mozna()) return
                if (jestPole) {
                    wlacz()
                } else if (jeszczeRaz) {
                    // jeszczeRaz is false here, so each click yields at most two checks.
                    pytaj(moj, 500, false, mozna, wlacz)
                }
            }
            fun szukajPrzezOcr() = Pilot.poleRaz { w ->
                val odp = if (w is Wynik.Ok) Lustro.czytaj(w.json) else null
                // A Nic answer with haslo set also counts as a field; a failed call or an
                // unreadable answer counts as none.
                zapytaj(odp is Lustro.Odp.Pole || (odp is Lustro.Odp.Nic && odp.haslo))
            }
            if (SystemClock.elapsedRealtime() < staryDo) {
                szukajPrzezOcr()
                return@postDelayed
            }
            Pilot.klikWPolu { w ->
                when {
                    // Missing json or a missing pole key reads as no field.
                    w is Wynik.Ok -> zapytaj(w.json?.optBoolean("pole", false) == true)
                    // Przy 404 przez minutę pytamy od razu przez `poleRaz`.
                    w is Wynik.Blad && w.kod == 404 -> {
                        // For example, a 404 at elapsed time 10 000 ms routes lookups through
                        // poleRaz until 70 000 ms.
                        staryDo = SystemClock.elapsedRealtime() + 60_000
                        szukajPrzezOcr()
                    }
                    else -> zapytaj(false)
                }
            }
        }, zaMs)
    }

    /** `samo` - tryb Pisz włącza właśnie automatyka; `poWlaczeniu` wtedy
     * nie szuka pola. */
    private var samo = false

    /** Po włączeniu trybu Pisz - szuka pola, jeśli włączono "Szukaj pola". */
    fun poWlaczeniu() {
        if (samo) return
        if (!Opcje.szukajPola || Tv.tryb
                || !Pilot.naEkranie || Sterowanie.ekran != "pilot") return
        Pilot.szukajPola()
    }
}
