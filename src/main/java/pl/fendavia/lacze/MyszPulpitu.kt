/*
 * Sits between mouse messages and their receiver. It wraps a button gesture in keydown and keyup
 * messages for the modifiers that were lit when the first button went down. The count of buttons
 * held and the list of held key codes persist between calls. anuluj releases anything still held,
 * and zeruj drops the state without sending anything.
 */
package pl.fendavia.lacze

/**
 * Modyfikatory przy kliknięciach myszy: przy pierwszym wciśnięciu przycisku zapalone modyfikatory idą jako
 * keydown, po puszczeniu ostatniego przycisku — keyup w odwrotnej kolejności.
 */
class MyszPulpitu(
    /** Nazwy modyfikatorów zapalonych w tej chwili. */
    private val zapalone: () -> Collection<String>,
    /** Wołane po puszczeniu trzymanych modyfikatorów. */
    private val zgas: () -> Unit,
    /** Odbiorca wszystkich wysyłanych komunikatów. */
    private val dalej: (String) -> Unit,
    /** Wołane po puszczeniu lewego przycisku. */
    private val poKliku: () -> Unit = {},
) {
    /** Liczba wciśniętych przycisków. */
    private var wcisnietych = 0

    /** Kody modyfikatorów trzymanych w tej chwili, w kolejności wciśnięcia. */
    private var trzymane: List<String> = emptyList()

    /** Przekazuje komunikat dalej, wplatając wciśnięcia i puszczenia modyfikatorów. */
    fun wyslij(json: String) {
        when (typ(json)) {
            "d" -> {
                // modyfikatory wciskane tylko przy pierwszym wciśniętym przycisku
                if (wcisnietych == 0 && trzymane.isEmpty()) {
                    // Order follows KODY, not zapalone(). With shift and ctrl lit, ControlLeft
                    // goes down before ShiftLeft and is released after it.
                    trzymane = KODY.filterKeys { it in zapalone() }.values.toList()
                    for (kod in trzymane) dalej("""{"t":"kd","c":"$kod"}""")
                }
                // Counting presses means a second button going down does not press the modifiers
                // again.
                wcisnietych++
                dalej(json)
            }
            "u" -> {
                dalej(json)
                // Clamped so an "u" with no matching "d" never drives the count below zero.
                wcisnietych = (wcisnietych - 1).coerceAtLeast(0)
                // po puszczeniu ostatniego przycisku puszczamy modyfikatory w odwrotnej kolejności
                if (wcisnietych == 0 && trzymane.isNotEmpty()) {
                    for (k in trzymane.asReversed()) dalej("""{"t":"ku","c":"$k"}""")
                    trzymane = emptyList()
                    zgas()
                }
                // Runs on every left-button release, whether or not modifiers were held.
                if (przyciskLewy(json)) poKliku()
            }
            // puszczenie wszystkiego: najpierw trzymane modyfikatory, potem sam komunikat
            "pusc" -> anuluj().also { dalej(json) }
            else -> dalej(json)
        }
    }

    /** Puszcza trzymane modyfikatory (jeśli są) i zeruje stan. */
    fun anuluj() {
        if (trzymane.isNotEmpty()) {
            for (k in trzymane.asReversed()) dalej("""{"t":"ku","c":"$k"}""")
            zgas()
        }
        // Runs even when nothing was held, so the press count is cleared as well.
        zeruj()
    }

    /** Czyści stan bez wysyłania czegokolwiek. */
    fun zeruj() {
        trzymane = emptyList()
        wcisnietych = 0
    }

    // Matches only compact text such as "b":0, or "b":0} with no spaces, so JSON with spaces after
    // the colon is not recognised.
    private fun przyciskLewy(json: String) =
        json.contains("\"b\":0,") || json.contains("\"b\":0}")

    companion object {
        /** Nazwa modyfikatora → kod klawisza. */
        val KODY = linkedMapOf(
            "ctrl" to "ControlLeft", "alt" to "AltLeft", "shift" to "ShiftLeft",
        )

        /** Wartość pola "t" wyciągnięta z surowego JSON-a albo null. */
        private fun typ(json: String): String? =
            json.indexOf("\"t\":\"").takeIf { it >= 0 }?.let { i ->
                val a = i + 5
                // Reads up to the next quote after `"t":"`, so {"t":"d","b":0} gives "d". When
                // there is no type, the message falls to the else branch unchanged.
                val b = json.indexOf('"', a)
                if (b < 0) null else json.substring(a, b)
            }
    }

}
