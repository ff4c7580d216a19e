/*
 * Turns an edit from poprz with cursor kur into nowy with cursor sel as key steps: arrow moves,
 * one Kasuj of code points and one text insert. licz trims the shared prefix and suffix, arrows to
 * the end of the changed span, deletes back to its start, types the replacement and then arrows to
 * sel. It returns the steps together with the final cursor.
 */
package pl.fendavia.lacze

internal object Roznica {

    sealed class Krok {
        data class Strzalki(val klawisz: String, val ile: Int) : Krok()
        data class Kasuj(val ile: Int) : Krok()
        data class Tekst(val tekst: String) : Krok()
    }

    fun licz(poprz: String, kur: Int, nowy: String, sel: Int): Pair<List<Krok>, Int> {
        val kroki = mutableListOf<Krok>()
        var poz = kur

        if (poprz == nowy) {
            poz = przesun(poz, kroki, sel, poprz)
            return kroki to poz
        }

        val wspol = minOf(kur, sel, poprz.length, nowy.length)
        var pref = 0
        while (pref < wspol && poprz[pref] == nowy[pref]) pref++
        if (wParze(poprz, pref) || wParze(nowy, pref)) pref--

        var suf = 0
        while (suf < poprz.length - pref && suf < nowy.length - pref &&
            poprz[poprz.length - 1 - suf] == nowy[nowy.length - 1 - suf]) suf++
        if (suf > 0 && (wParze(poprz, poprz.length - suf) || wParze(nowy, nowy.length - suf))) suf--

        val weDo = poprz.length - suf
        val wstaw = nowy.substring(pref, nowy.length - suf)

        poz = przesun(poz, kroki, pref + (weDo - pref), poprz)
        if (weDo > pref) kroki.add(Krok.Kasuj(znaki(poprz, pref, weDo)))
        // Line breaks are typed as spaces.
        if (wstaw.isNotEmpty()) kroki.add(Krok.Tekst(wstaw.replace(Regex("\r?\n"), " ")))
        poz = pref + wstaw.length
        poz = przesun(poz, kroki, sel, nowy)
        return kroki to poz
    }

    private fun znaki(s: String, a: Int, b: Int): Int {
        val od = minOf(a, b).coerceIn(0, s.length)
        val do_ = maxOf(a, b).coerceIn(0, s.length)
        return s.codePointCount(od, do_)
    }

    private fun wParze(s: String, i: Int): Boolean =
        i in 1 until s.length && s[i - 1].isHighSurrogate() && s[i].isLowSurrogate()

    private fun przesun(poz: Int, kroki: MutableList<Krok>, do_: Int, s: String): Int {
        val delta = do_ - poz
        // Step counts are code points, so a surrogate-pair character takes one arrow press.
        if (delta != 0) kroki.add(Krok.Strzalki(if (delta > 0) "right" else "left", znaki(s, poz, do_)))
        return do_
    }
}
