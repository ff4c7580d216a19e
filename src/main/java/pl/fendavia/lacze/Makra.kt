/*
 * Defines a fixed set of ready-made macros, each a list of steps: key combos, named actions,
 * slider settings or waits. Macros can be looked up by id. The `ok` method validates any macro
 * against the step limits and closed sets.
 */
package pl.fendavia.lacze

/**
 * Gotowe makra definiowane w kodzie. Akcje nazwowe z osobnego zamkniętego zbioru.
 */
object Makra {

    /** Akcje pozwolone w makrze. */
    private val AKCJE_OK = setOf("@kopiuj", "@uspij", "@pokazPulpit", "@zrzutTel")

    /**
     * The zrzutTel macro refers to this constant, so its value must stay in AKCJE_OK or ok rejects
     * that macro.
     */
    const val ZRZUT_TEL = "@zrzutTel"

    /**
     * Every id here is distinct, so znajdz always finds exactly one match. Waits sit between key
     * combos that must take effect before the next step.
     */
    val GOTOWE: List<Makro> = listOf(
        Makro("kopiujWszystko", "Wszystko na tel.", "tablet-smartphone", listOf(
            Krok.Klaw(listOf("ctrl", "a")),
            Krok.Akcja("@kopiuj"),
        )),
        Makro("wklejWyslij", "Wklej i wyślij", "send", listOf(
            Krok.Klaw(listOf("ctrl", "v")),
            Krok.Klaw(listOf("enter")),
        )),
        Makro("wyczysc", "Wyczyść pole", "trash-2", listOf(
            Krok.Klaw(listOf("ctrl", "a")),
            Krok.Klaw(listOf("backspace")),
        )),
        Makro("szukajSchowek", "Szukaj ze schowka", "text-search", listOf(
            Krok.Klaw(listOf("ctrl", "t")),
            Krok.Czekaj(400),
            Krok.Klaw(listOf("ctrl", "v")),
            Krok.Klaw(listOf("enter")),
        )),
        Makro("dwaOkna", "Dwa okna obok", "columns-2", listOf(
            Krok.Klaw(listOf("win", "left")),
            Krok.Czekaj(500),
            Krok.Klaw(listOf("enter")),
        )),
        Makro("naTv", "Okno na TV", "cast", listOf(
            Krok.Klaw(listOf("win", "shift", "right")),
            Krok.Czekaj(500),
            Krok.Klaw(listOf("f11")),
        )),
        Makro("film", "Tryb film", "projector", listOf(
            Krok.Klaw(listOf("f11")),
            Krok.Suwak("vol", 40),
            Krok.Suwak("bri", 30),
            Krok.Suwak("warm", 60),
        )),
        Makro("zrzutTel", "Zrzut na tel.", "image-down", listOf(
            Krok.Akcja(ZRZUT_TEL),
        )),
        Makro("cofnij5", "Cofnij ×5", "undo-dot", List(5) { Krok.Klaw(listOf("ctrl", "z")) }),
        Makro("koniec", "Koniec pracy", "briefcase", listOf(
            Krok.Klaw(listOf("ctrl", "s")),
            Krok.Czekaj(600),
            Krok.Akcja("@pokazPulpit"),
            Krok.Czekaj(400),
            Krok.Akcja("@uspij"),
        )),
    )

    /**
     * A null or unknown id returns null, since no macro id equals it.
     */
    fun znajdz(id: String?): Makro? = GOTOWE.firstOrNull { it.id == id }

    /** Sprawdza, czy makro mieści się w limitach i zamkniętych zbiorach klawiszy, akcji i gałek. */
    fun ok(m: Makro): Boolean {
        // Accepts 1 to 12 steps; cofnij5, for example, has 5.
        if (m.kroki.isEmpty() || m.kroki.size > 12) return false
        // The check stops at the first failing step. The when is an expression, so it must cover
        // every Krok subtype, and a new step kind needs a branch here.
        return m.kroki.all { krok ->
            when (krok) {
                is Krok.Klaw -> krok.k.isNotEmpty() && krok.k.size <= 5 && krok.k.all { it in Klawisze.NAPISY }
                is Krok.Akcja -> krok.a in AKCJE_OK
                is Krok.Suwak -> krok.cel in Power.GALKI && krok.v in 0..100
                is Krok.Czekaj -> krok.ms in 1..3000
            }
        }
    }

    const val PRZERWA = 120
}
