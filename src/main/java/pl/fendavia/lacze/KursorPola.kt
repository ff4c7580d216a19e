/*
 * Builds the cursor-setting request body and reads its reply, and plans arrow-key steps that carry
 * a caret to a target and then extend a selection. strzalkami takes UTF-16 indexes but measures
 * distances in code points through znaki. Its nested dodaj shares the step list and the press
 * count, so one cap covers the whole plan.
 */
package pl.fendavia.lacze

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

object KursorPola {
    /** Ścieżka API, która przestawia kursor w polu. */
    const val SCIEZKA = "/api/tekst-pola/kursor"

    /** Najdalsza pozycja zaznaczenia, jaką wysyłamy. */
    const val MAX = 20_000

    private val SKROT = Regex("^[0-9a-f]{16}$")

    /** `null` = nie ma czego wysyłać. */
    fun cialo(a: Int, b: Int, mam: String?): JSONObject? {
        if (mam == null || !SKROT.matches(mam)) return null
        // An empty range is accepted, and b may equal MAX itself.
        if (a < 0 || b < a || b > MAX) return null
        return JSONObject().put("a", a).put("b", b).put("mam", mam)
    }

    data class Odp(val ustawiono: Boolean, val stan: Lustro.Odp)

    /**
     * A null reply gives ustawiono false and, through Lustro.czytaj, a stan of Stary.
     */
    fun odpowiedz(j: JSONObject?) = Odp(
        ustawiono = j?.optBoolean("ustawiono", false) ?: false,
        stan = Lustro.czytaj(j),
    )

    /** Liczba punktów kodowych między [a] i [b], przyciętymi do tekstu. */
    private fun znaki(t: String, a: Int, b: Int): Int =
        t.codePointCount(min(a, b).coerceIn(0, t.length), max(a, b).coerceIn(0, t.length))

    /**
     * Strzałki, które wiozą kursor z [k0] na początek zaznaczenia [a],
     * a stamtąd zaznaczają do [b]. Odległości liczymy w punktach kodowych.
     */
    fun strzalkami(
        t: String,
        k0: Int, z0a: Int?, z0b: Int?, // kursor i poprzednie zaznaczenie, gdy je widać
        a: Int, b: Int,                 // początek i koniec zaznaczenia
    ): List<Edycja.Krok> {
        val kroki = mutableListOf<Edycja.Krok>()
        var zuzyto = 0

        /** Dzieli ruch na kroki po najwyżej 400, do 8 kroków i 1600 łącznie. */
        fun dodaj(kierunek: String, ile: Int, zjada: Boolean = false, skutek: Boolean = false) {
            var zostalo = ile
            while (zostalo > 0 && kroki.size < Edycja.MAX_KROKOW && zuzyto < Edycja.MAX_POWT) {
                // Starting from zuzyto 0, a move of 1000 yields steps of 400, 400 and 200; presses
                // past 8 steps or 1600 in total are not added.
                val tyle = min(zostalo, min(Edycja.MAX_N, Edycja.MAX_POWT - zuzyto))
                kroki += Edycja.Krok(kierunek, tyle, zjada, skutek)
                zostalo -= tyle
                zuzyto += tyle
            }
        }

        val startCel = a.coerceIn(0, tekstDlugosc(t))
        /**
         * Never below startCel, so b < a plans no selection.
         */
        val koniec = b.coerceIn(startCel, t.length)

        var kursor = k0
        // Było zaznaczenie: strzałka w prawo zwija je na jego koniec.
        if (z0a != null && z0b != null && z0b > z0a) {
            dodaj("right", 1)
            kursor = z0b
        }

        val tu = kursor.coerceIn(0, t.length)
        val doTu = znaki(t, tu, startCel)
        val lewo = znaki(t, 0, startCel)
        val prawo = znaki(t, startCel, t.length)
        when {
            // The +1 charges the Home or End press. For example, with 1000 ASCII chars, caret 0
            // and target 900, lewo is 900 and prawo is 100, so the plan is End and then left 100.
            doTu <= lewo + 1 && doTu <= prawo + 1 ->
                dodaj(if (startCel > tu) "right" else "left", doTu)
            lewo <= prawo -> {
                dodaj("home", 1, skutek = true)
                dodaj("right", lewo)
            }
            else -> {
                dodaj("end", 1, skutek = true)
                dodaj("left", prawo)
            }
        }

        if (koniec > startCel) dodaj("right", znaki(t, startCel, koniec), zjada = true)

        return kroki
    }

    private fun tekstDlugosc(t: String) = t.length

    /** Przesuwa pozycję [p] o [ile] znaków, nie rozdzielając par surogatów. */
    fun wBok(t: String, p: Int, ile: Int): Int {
        var i = p.coerceIn(0, t.length)
        repeat(abs(ile)) {
            val dalej = i + if (ile > 0) 1 else -1
            // Since repeat is inline, this return leaves wBok itself, so the move stops at either
            // end of the text.
            if (dalej < 0 || dalej > t.length) return i
            // A step that lands between a high and a low surrogate takes one more index in the
            // same direction, so a pair costs one iteration: for "a", a pair, then "b", p 1 and
            // ile 1 give 3.
            i = if (dalej > 0 && dalej < t.length &&
                t[dalej - 1].isHighSurrogate() && t[dalej].isLowSurrogate()
            ) dalej + if (ile > 0) 1 else -1 else dalej
        }
        return i
    }
}
