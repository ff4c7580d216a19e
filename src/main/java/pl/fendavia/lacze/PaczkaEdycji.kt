/*
 * Collects Edycja.Krok steps into one batch until it is closed. Consecutive text is joined,
 * repeats of one key with equal modifiers are summed, and opposite unmodified left and right
 * arrows cancel. The limits are 8 steps, 2000 text characters, 400 repeats per step and 1600 in
 * total, and dodaj returns false for a step that does not fit. zabierz closes the batch, so later
 * dodaj calls fail.
 */
package pl.fendavia.lacze

/** Zbiera kroki edycji w jedną paczkę, scalając kolejne teksty i powtórzenia tego samego klawisza. */
class PaczkaEdycji {
    private var znaki = 0
    /** Suma powtórzeń klawiszy w paczce. */
    private var powt = 0
    private val kroki = ArrayList<Edycja.Krok>()
    private var zamknieta = false

    @Synchronized
    fun zamknij() { zamknieta = true }

    /** Dodaje krok do paczki; false, gdy paczka jest zamknięta albo krok przekroczyłby jej limity. */
    @Synchronized
    fun dodaj(kr: Edycja.Krok): Boolean {
        if (zamknieta) return false
        val ostatni = kroki.lastOrNull()
        val t = kr.tekst
        if (t != null) {
            if (t.isEmpty()) return true
            if (znaki + t.length > Edycja.MAX_TEKST) return false
            // Text joined to the previous text step takes no new slot, so "ab" then "c" gives one
            // step "abc".
            if (ostatni?.tekst != null) kroki[kroki.size - 1] = Edycja.Krok.tekst(ostatni.tekst + t)
            else {
                if (kroki.size >= Edycja.MAX_KROKOW) return false
                kroki.add(kr)
            }
            znaki += t.length
            return true
        }
        // nieznane klawisze i liczby powtórzeń spoza zakresu są pomijane
        if (kr.k !in Edycja.KLAWISZE || kr.n !in 1..Edycja.MAX_N) return true
        if (ostatni != null && ostatni.tekst == null && ostatni.shift == kr.shift && ostatni.ctrl == kr.ctrl) {
            // For example right×3 then right×2 becomes right×5 while both caps hold.
            if (ostatni.k == kr.k && ostatni.n + kr.n <= Edycja.MAX_N && powt + kr.n <= Edycja.MAX_POWT) {
                kroki[kroki.size - 1] = ostatni.copy(n = ostatni.n + kr.n)
                powt += kr.n
                return true
            }
            if ((ostatni.k == "left" && kr.k == "right") || (ostatni.k == "right" && kr.k == "left")) {
                // przeciwne strzałki bez modyfikatorów znoszą się wzajemnie
                if (!kr.shift && !kr.ctrl) {
                    val roznica = ostatni.n - kr.n
                    // Counts cancel pairwise: right×5 then left×3 leaves right×2 and lowers powt
                    // by 3, and equal counts drop the step.
                    powt += Math.abs(roznica) - ostatni.n
                    when {
                        roznica > 0 -> kroki[kroki.size - 1] = ostatni.copy(n = roznica)
                        roznica < 0 -> kroki[kroki.size - 1] = kr.copy(n = -roznica)
                        else -> kroki.removeAt(kroki.size - 1)
                    }
                    return true
                }
            }
        }
        if (kroki.size >= Edycja.MAX_KROKOW) return false
        if (powt + kr.n > Edycja.MAX_POWT) return false
        kroki.add(kr)
        powt += kr.n
        return true
    }

    /** Zamyka paczkę i zwraca kopię jej kroków. */
    @Synchronized
    fun zabierz(): List<Edycja.Krok> {
        zamknieta = true
        return ArrayList(kroki)
    }
}
