/*
 * Keeps recent response times for each connection route in a ring buffer of MAX slots per route,
 * plus a count of attempts that got no reply, and summarises them as text. zapisz feeds samples,
 * zeruj clears the counters and raport reads them. All three work on the same maps under the one
 * lock `zamek`, so a report never sees a half-written sample.
 */
package pl.fendavia.lacze

// Pomiar czasów odpowiedzi dla każdej drogi połączenia (Dom/Wi-Fi i tunel)
// w buforze kołowym, z licznikiem prób bez odpowiedzi. Dostęp tylko za zamkiem.
class PomiarDrog {
    private val zamek = Any()
    /**
     * Each route has a fixed array of MAX entries. Only the first `ile` entries count, and `gdzie`
     * is the slot the next sample goes into.
     */
    private val czasy = mapOf(Droga.DOM to LongArray(MAX), Droga.TUNEL to LongArray(MAX))
    private val ile = mutableMapOf(Droga.DOM to 0, Droga.TUNEL to 0)
    private val gdzie = mutableMapOf(Droga.DOM to 0, Droga.TUNEL to 0)
    private val bledy = mutableMapOf(Droga.DOM to 0, Droga.TUNEL to 0)

    /** Dopisz wynik próbki: ms odpowiedzi albo porażka bez odpowiedzi. */
    fun zapisz(droga: Droga, ms: Long, ok: Boolean) {
        synchronized(zamek) {
            if (ok) {
                // Negative durations are stored as 0, so the sorted statistics never go below
                // zero.
                czasy.getValue(droga)[gdzie.getValue(droga)] = ms.coerceAtLeast(0)
                // The write position wraps to 0 after slot 199, so once the buffer is full the
                // oldest sample is overwritten. `ile` stops at MAX, so the report covers at most
                // the last 200 replies.
                gdzie[droga] = (gdzie.getValue(droga) + 1) % MAX
                ile[droga] = minOf(MAX, ile.getValue(droga) + 1)
            } else {
                bledy[droga] = bledy.getValue(droga) + 1
            }
        }
    }

    /** Zeruje liczniki i pozycję bufora obu dróg. */
    fun zeruj() {
        // The array contents are not cleared. Setting `ile` and `gdzie` to 0 is enough, because
        // raport only reads the first `ile` slots and new samples start again at slot 0.
        synchronized(zamek) { Droga.entries.forEach { ile[it] = 0; gdzie[it] = 0; bledy[it] = 0 } }
    }

    /** Tekstowa statystyka obu dróg, po jednej linii na drogę. */
    fun raport(): String = synchronized(zamek) {
        Droga.entries.joinToString("\n") { d ->
            val n = ile.getValue(d)
            val blad = bledy.getValue(d)
            val nazwa = if (d == Droga.DOM) "Dom (Wi-Fi)" else "Poza domem (tunel)"
            if (n == 0) "$nazwa: brak pomiarów" + if (blad > 0) ", bez odpowiedzi $blad" else ""
            else {
                // The sort runs on a copy, so the ring buffer keeps its write order. After a wrap,
                // all MAX slots are valid, so the copy order does not affect the statistics.
                val proby = czasy.getValue(d).copyOf(n)
                proby.sort()
                val mediana = proby[n / 2]
                // The percentile index is n*95/100 in integer arithmetic. For example, n=10 gives
                // 9 and n=200 gives 190. The cap at n-1 keeps the index inside the array.
                val p95 = proby[(n * 95 / 100).coerceAtMost(n - 1)]
                val max = proby[n - 1]
                val wolnych = proby.count { it > WOLNO_MS }
                "$nazwa: $n odpowiedzi, mediana $mediana ms, 95% $p95, max $max, " +
                    "wolnych (ponad $WOLNO_MS ms) $wolnych, bez odpowiedzi $blad"
            }
        }
    }

    companion object {
        const val MAX = 200     // pojemność bufora czasów na drogę
        const val WOLNO_MS = 300L
    }
}
