/*
 * Pure rules behind a few settings rows: the language stored instead of "auto", the route speed
 * rows read back from PomiarDrog's text report, the number of signal bars for a typical answer
 * time, and how far a dragged service must travel to pass its nearest neighbour of the same group.
 */
package pl.fendavia.lacze

/** Logika ustawień bez Androida. */
object UstawieniaLogika {

    /** Jeden wiersz szybkości drogi: [zwykle] (mediana) i [najwolniej] w ms, null bez pomiarów. */
    data class WierszSzybkosci(
        val dom: Boolean,
        val zwykle: Long?,
        val najwolniej: Long?,
        val bezOdp: Int,
    )

    /** Konkretny język zamiast „auto”: polski dla polskiego telefonu, w każdym innym razie angielski. */
    fun jezykBezAuto(wybor: String, jezykTelefonu: String): String = when (wybor) {
        "pl", "en" -> wybor
        else -> if (jezykTelefonu == "pl") "pl" else "en"
    }

    /**
     * Wiersze z raportu PomiarDrog (linia na drogę). Linia bez pomiarów daje zwykle = null;
     * pusty raport (łącze jeszcze nie gotowe) daje pustą listę.
     */
    fun szybkosc(raport: String): List<WierszSzybkosci> =
        raport.lines().filter { it.isNotBlank() }.map { l ->
            fun liczba(po: String): Long? =
                Regex(Regex.escape(po) + """\s*(\d+)""").find(l)?.groupValues?.get(1)?.toLongOrNull()
            WierszSzybkosci(
                dom = l.startsWith("Dom"),
                zwykle = liczba("mediana"),
                najwolniej = liczba("max"),
                bezOdp = (liczba("bez odpowiedzi") ?: 0L).toInt(),
            )
        }

    /** Kreski zasięgu (0–4) dla zwykłego czasu odpowiedzi; brak pomiaru = 0. */
    fun kreski(zwykleMs: Long?): Int = when {
        zwykleMs == null -> 0
        zwykleMs <= 60 -> 4
        zwykleMs <= 120 -> 3
        zwykleMs <= PomiarDrog.WOLNO_MS -> 2
        else -> 1
    }

    /**
     * Ile kroków (ze znakiem [kier]) dzieli [id] od najbliższej w tym kierunku pozycji z [grupa]
     * na liście [widoczne]; 0, gdy takiej nie ma. Pozycje spoza grupy są przeskakiwane.
     */
    fun krokiDoSasiada(widoczne: List<String>, grupa: Set<String>, id: String, kier: Int): Int {
        val od = widoczne.indexOf(id)
        if (od < 0 || kier == 0) return 0
        val krok = if (kier > 0) 1 else -1
        var i = od + krok
        while (i in widoczne.indices) {
            if (widoczne[i] in grupa) return i - od
            i += krok
        }
        return 0
    }
}
