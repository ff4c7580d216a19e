/*
 * Turns the steps of a text difference into bounded edit steps and sends them. It prefers one
 * request in the new format and falls back to one message per text or key press. wyslij keeps
 * shared state in zna and nieOd across calls: a 400 or 422 before any success switches to the old
 * format, and after PONOW_MS the new format is tried again. zapomnij clears that state.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

/**
 * Edycja tekstu na pulpicie (tryb „tv"): różnica zamieniona na kroki
 * (klawisze z powtórzeniami albo fragmenty tekstu) i wysłana jednym
 * żądaniem, a gdy druga strona nowego formatu nie zna — starym formatem,
 * komunikat po komunikacie.
 */
object Edycja {

    /** Limity wysyłanych kroków. */
    const val MAX_KROKOW = 8
    const val MAX_N = 400
    const val MAX_POWT = 1600
    const val MAX_TEKST = 2000

    /** Po takim czasie od odrzucenia nowego formatu spróbuj go ponownie. */
    private const val PONOW_MS = 5 * 60_000L

    /** Czy druga strona zna nowy format (null — jeszcze nie wiadomo)
     *  i kiedy go odrzuciła. */
    @Volatile private var zna: Boolean? = null
    /**
     * Time of the rejection, in the milliseconds passed as teraz to wyslij; zero until the first
     * rejection.
     */
    @Volatile private var nieOd = 0L

    /** Klawisze dozwolone w krokach strzałek. */
    val KLAWISZE = setOf(
        "left", "right", "up", "down", "home", "end", "backspace", "delete",
    )

    /** Klawisz `k` naciśnięty `n` razy z modyfikatorami albo wpisanie `tekst`. */
    data class Krok(
        val k: String?,
        val n: Int = 1,
        val shift: Boolean = false,
        val ctrl: Boolean = false,
        val tekst: String? = null,
    ) {
        companion object {
            /**
             * A text step has no key and n set to 0, so stare and cialo recognise it by tekst
             * alone.
             */
            fun tekst(t: String) = Krok(null, 0, tekst = t)
        }
    }

    /** Zamienia różnicę na kroki; tekst tnie się na fragmenty po
     *  [MAX_TEKST] znaków. */
    internal fun zRoznicy(kroki: List<Roznica.Krok>): List<Krok> {
        val wyjscie = mutableListOf<Krok>()
        // Arrow steps whose key is outside KLAWISZE are dropped without output.
        for (krok in kroki) when (krok) {
            is Roznica.Krok.Strzalki ->
                if (krok.klawisz in KLAWISZE) dodajKlawisze(wyjscie, krok.klawisz, krok.ile)
            is Roznica.Krok.Kasuj ->
                dodajKlawisze(wyjscie, "backspace", krok.ile)
            is Roznica.Krok.Tekst ->
                for (from in krok.tekst.indices step MAX_TEKST)
                    // A 4500-character text becomes three steps of 2000, 2000 and 500 characters;
                    // an empty text produces none.
                    wyjscie += Krok.tekst(krok.tekst.substring(from, minOf(krok.tekst.length, from + MAX_TEKST)))
        }
        return wyjscie
    }

    private fun dodajKlawisze(wyjscie: MutableList<Krok>, klawisz: String, ile: Int) {
        // Powtórzenia przycięte do MAX_POWT, dzielone na kroki po najwyżej MAX_N.
        var reszta = ile.coerceAtMost(MAX_POWT)
        // For ile = 1000 this emits 400, 400 and 200; ile = 5000 is capped to 1600 and emits four
        // steps of 400; zero or negative emits nothing.
        while (reszta > 0) {
            val n = reszta.coerceAtMost(MAX_N)
            wyjscie += Krok(klawisz, n)
            reszta -= n
        }
    }

    /** Te same kroki w starym formacie: osobny komunikat na każdy tekst
     *  i na każde naciśnięcie klawisza. */
    fun stare(kroki: List<Krok>): List<JSONObject> = buildList {
        for (krok in kroki) {
            if (krok.tekst != null)
                add(JSONObject().put("t", "text").put("text", krok.tekst))
            else {
                // One keys array is built per step, and the same instance goes into each of its n
                // messages, modifiers first and key last.
                val keys = JSONArray()
                if (krok.shift) keys.put("shift")
                if (krok.ctrl) keys.put("ctrl")
                keys.put(krok.k)
                repeat(krok.n) {
                    add(JSONObject().put("t", "keys").put("keys", keys))
                }
            }
        }
    }

    /** Ciało w nowym formacie: wszystkie kroki w jednym komunikacie. */
    fun cialo(kroki: List<Krok>): JSONObject =
        JSONObject().put("t", "edycja").put(
            "kroki",
            JSONArray().apply {
                for (k in kroki)
                    put(
                        JSONObject().apply {
                            if (k.tekst != null) put("tekst", k.tekst)
                            else {
                                put("k", k.k).put("n", k.n)
                                if (k.shift) put("shift", true)
                                if (k.ctrl) put("ctrl", true)
                            }
                        },
                    )
            },
        )

    /** Zapomnij, czy druga strona zna nowy format. */
    fun zapomnij() {
        zna = null
        nieOd = 0L
    }

    /** Wysyła kroki nowym formatem; gdy przed pierwszym sukcesem zostanie
     *  odrzucony kodem 400/422, przez [PONOW_MS] używa starego formatu. */
    fun wyslij(
        kroki: List<Krok>,
        teraz: Long = System.nanoTime() / 1_000_000,
        post: (JSONObject) -> Wynik,
    ): Wynik {
        // An empty list never calls post and reports success.
        if (kroki.isEmpty()) return Wynik.Ok(200, "")
        // Once PONOW_MS has passed since the rejection, the state returns to unknown, so this call
        // tries the new format again.
        if (zna == false && teraz - nieOd >= PONOW_MS) zna = null

        if (zna != false) {
            val wynik = post(cialo(kroki))
            // A success fixes zna to true, and after that every error is returned as is. While zna
            // is still null, only 400 or 422 falls through to the old format; any other result
            // returns at once.
            when (wynik) {
                is Wynik.Ok -> { zna = true; return wynik }
                // Na stary format przechodzi tylko odrzucenie przed pierwszym sukcesem.
                is Wynik.Blad -> if (zna != null || (wynik.kod != 400 && wynik.kod != 422)) return wynik
                else -> return wynik
            }
            zna = false
            nieOd = teraz
        }

        // Old-format messages go out in order and stop at the first non-Ok result, which is
        // returned; otherwise the last Ok is.
        var r: Wynik = Wynik.Ok(200, "")
        for (t in stare(kroki)) {
            r = post(t)
            if (r !is Wynik.Ok) break
        }
        return r
    }
}
