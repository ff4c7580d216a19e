/*
 * Turns the shell's reply about the field into an Odp case, builds the query path, times the next
 * query and settles what to do with a selection once the text comes back. Every Pole passes
 * through czytaj, so its text uses LF endings and its a <= b lie within that text. KursorPola
 * reads its reply's state the same way.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Jakie kształty z powłoki biorę za prawdę o tekście pola i kursorze.
 */
object Lustro {
    /** Odstęp kolejnego pytania, gdy odpowiedź na ostatnie już przyszła. */
    const val CISZA_MS = 250L
    const val LIMIT_MS = 10_000L
    /** Tekst o tej długości lub dłuższy traktujemy jak brak pola. */
    const val MAX_TEKST = 19_990
    /** Odstęp kolejnego pytania, gdy odpowiedź na ostatnie jeszcze nie przyszła. */
    const val STARE_MS = 1_000L

    private val SKROT = Regex("^[0-9a-f]{16}$")

    /** [mam] dołączamy tylko, gdy wygląda jak skrót. */
    fun sciezka(mam: String?): String =
        "/api/tekst-pola?czekaj=1" + (mam?.takeIf { it.matches(SKROT) }?.let { "&mam=$it" } ?: "")

    /** Odpowiedź powłoki o tekście pola. */
    sealed class Odp {
        /** Odpowiedzi brak albo nie ma w niej poprawnego skrótu. */
        object Stary : Odp()
        // Returned whenever bez_zmian is set, before ok or any other field is looked at.
        data class BezZmian(val skrot: String) : Odp()
        /** Żywego pola nie ma albo nie da się go użyć. */
        data class Nic(val skrot: String, val haslo: Boolean) : Odp()
        data class Pole(
            val skrot: String,
            val tekst: String,
            val a: Int,
            val b: Int,
            /** Czy powłoka podała kursor wprost. */
            val znany: Boolean,
        ) : Odp()
    }

    fun czytaj(j: JSONObject?): Odp {
        val skrot = j?.optString("skrot", "")
        // A missing or malformed skrot gives Stary, whatever else the reply holds.
        if (j == null || skrot == null || !skrot.matches(SKROT)) return Odp.Stary
        if (j.optBoolean("bez_zmian", false)) return Odp.BezZmian(skrot)
        if (!j.optBoolean("ok", false)) return Odp.Nic(skrot, haslo = false)
        // haslo only counts once ok is true.
        if (j.optBoolean("haslo", false)) return Odp.Nic(skrot, haslo = true)
        // Tekst, który nie jest napisem, mamy za nic.
        val tekst = j.opt("tekst") as? String ?: return Odp.Nic(skrot, haslo = false)
        // Length is checked before line endings are normalised, so each CRLF pair counts as two
        // characters here.
        if (tekst.length >= MAX_TEKST) return Odp.Nic(skrot, haslo = false)
        // Ujednolicamy końce wierszy do LF.
        val t = tekst.replace("\r\n", "\n").replace('\r', '\n')
        // A kursor sent as a string is not known, and the caret then goes to the end of the text.
        val znany = j.opt("kursor") is Number
        val a = if (znany) j.optInt("kursor", 0).coerceIn(0, t.length) else t.length
        // [koniec] liczy się tylko przy znanym kursorze.
        val b = if (znany && j.opt("koniec") is Number)
            // A koniec below a is raised to a, so kursor 5 with koniec 2 gives a = b = 5.
            j.optInt("koniec", a).coerceIn(a, t.length)
        else a
        return Odp.Pole(skrot, t, a, b, znany)
    }

    /**
     * Za ile ms zapytać powłokę o tekst: -1 = nie pytać, bo pytanie jest
     * w drodze; 0 = od razu.
     */
    fun zaIle(teraz: Long, wDrodze: Int, ostWys: Long, odebrano: Long): Long = when {
        wDrodze > 0 -> -1
        // If nothing has been sent yet, ask now. Otherwise, with ostWys 1000 and teraz 1100, the
        // wait is 150 ms if a reply came since then, or 900 ms if not.
        ostWys <= 0 -> 0
        else -> (ostWys + (if (odebrano >= ostWys) CISZA_MS else STARE_MS) - teraz).coerceAtLeast(0)
    }

    /**
     * Co zrobić z zaznaczeniem [a]..[b] w [poprz]: gdy tekst się zmienił,
     * kasujemy zaznaczenie; gdy nie, a w polu nic nie jest zaznaczone,
     * idziemy raz w prawo.
     */
    fun zaznaczenie(
        poprz: String, a: Int, b: Int, nowy: String, selMin: Int, selMax: Int,
    ): PoZaznaczeniu {
        val kur = a.coerceIn(0, poprz.length)
        // Clamped so that kur <= ktoni <= poprz.length even when a or b is out of range.
        val ktoni = b.coerceIn(kur, poprz.length)

        if (nowy == poprz) {
            // A visible selection gets no steps, and zostaje is true only when it matches
            // kur..ktoni exactly.
            return if (selMin != selMax)
                PoZaznaczeniu(emptyList(), poprz, ktoni, selMin == kur && selMax == ktoni, licz = false)
            else
                PoZaznaczeniu(listOf(Edycja.Krok("right", 1)), poprz, ktoni, false, licz = true)
        }

        // When the text has changed, the result is one backspace and an expected text of poprz
        // without kur..ktoni; for example, abcdef with a 1 and b 3 gives adef and kur 1.
        return PoZaznaczeniu(
            listOf(Edycja.Krok("backspace", 1)),
            poprz.removeRange(kur, ktoni).toString(),
            kur, false, licz = true,
        )
    }

    data class PoZaznaczeniu(
        val kroki: List<Edycja.Krok>,
        val poprz: String,
        val kur: Int,
        val zostaje: Boolean,
        val licz: Boolean,
    )

    /** Czy [p] pokazuje ten sam tekst i to samo zaznaczenie. */
    fun takieSamo(p: Odp.Pole, tekst: String, selMin: Int, selMax: Int) =
        p.tekst == tekst && p.a == selMin && p.b == selMax
}
