/*
 * Defines the identifiers of keys, screens, sliders and special actions, and uses them to give a
 * Slot a display name and to check it. nazwa and pelnaNazwa look at the first element of s.k: the
 * prefix constants pick a lookup table for the second element, action identifiers pick a fixed
 * name, and anything else is joined from the readable key captions in NAPISY. ok checks the same
 * prefixes against the same tables, so a slot that passes ok always finds a name. nazwaSceny is
 * the only mutable state: callers can replace it, and @Volatile makes a new function visible to
 * other threads.
 */
package pl.fendavia.lacze

/**
 * A singleton holding only read-only tables, apart from nazwaSceny.
 */
object Klawisze {
    /**
     * Prefixes that may appear as the first element of s.k; nazwa and ok give each one its own
     * branch.
     */
    const val EKRAN = "@ekran"
    const val MAKRO = "@makro"
    const val ODTWARZACZ = "@odtwarzacz"
    /**
     * POGODA and ZASOBY are also keys of AKCJE, so ok and nazwa treat them as plain one-element
     * actions.
     */
    const val POGODA = "@pogoda"
    const val PUSC = "@pusc"
    const val SCENA = "@scena"
    const val SUWAK = "@suwak"
    const val ZASOBY = "@zasoby"

    /** Id sceny -> jej nazwa. */
    @Volatile
    var nazwaSceny: (String) -> String? = { null }

    /** Czytelne napisy klawiszy. */
    val NAPISY: Map<String, String> = buildMap {
        // Keys are the lowercase identifiers that ok accepts as plain keys; values are the
        // captions nazwa joins, e.g. "a" becomes "A".
        put("win", "Win"); put("alt", "Alt"); put("ctrl", "Ctrl"); put("shift", "Shift")
        ('a'..'z').forEach { put(it.toString(), it.toString().uppercase()) }
        ('0'..'9').forEach { put(it.toString(), it.toString()) }
        (1..12).forEach { put("f$it", "F$it") }
        put("enter", "Enter"); put("esc", "Esc"); put("tab", "Tab"); put("space", "Spacja")
        put("backspace", "Backspace"); put("delete", "Delete"); put("insert", "Insert")
        put("up", "↑"); put("down", "↓"); put("left", "←"); put("right", "→")
        put("home", "Home"); put("end", "End"); put("pgup", "PgUp"); put("pgdn", "PgDn")
        put("comma", ","); put("period", "."); put("slash", "/"); put("semicolon", ";")
        put("quote", "'"); put("lbracket", "["); put("rbracket", "]"); put("backslash", "\\")
        put("backtick", "`"); put("equals", "="); put("minus", "-"); put("plus", "+")

        // Every key added here also becomes valid in ok and is offered in DO_WYBORU.
        put("printscreen", "PrtSc"); put("capslock", "CapsLock"); put("menu", "Menu")
        put("rwin", "Prawy Win")
        ('0'..'9').forEach { put("num$it", "Num $it") }
        put("numplus", "Num +"); put("numminus", "Num -"); put("nummul", "Num *")
        put("numdiv", "Num /"); put("numdot", "Num .")
        put("playpause", "Play/Pauza"); put("next", "Następny"); put("prev", "Poprzedni")
        put("volup", "Głośniej"); put("voldown", "Ciszej"); put("volmute", "Wycisz")
        put("mediastop", "Stop")
        put("browserback", "Wstecz"); put("browserforward", "Dalej")
        put("browserrefresh", "Odśwież"); put("browserhome", "Strona główna")
    }

    /** Klawisze modyfikujace. */
    val MODY = listOf("ctrl", "shift", "alt", "win")
    /**
     * Follows the insertion order of NAPISY minus the four modifiers, so the list begins with "a".
     */
    val DO_WYBORU = NAPISY.keys.filter { it !in MODY }

    /** Nazwy własne akcji specjalnych, po identyfikatorze. */
    val AKCJE: Map<String, String> = linkedMapOf(
        "@kopiuj" to "Na tel.", "@doKomp" to "Na komp.", "@pisanie" to "Pisanie",
        "@wyczyscPole" to "Wyczyść pole",
        "@chwyc" to "Przeciągnij",
        "@notatnik" to "Notatnik", "@www" to "WWW", "@rysuj" to "Rysuj",
        "@prezentacja" to "Prezentacja",
        "@taskmgr" to "Menedżer zadań", "@pokazPulpit" to "Pokaż pulpit", "@zablokuj" to "Zablokuj",
        "@uspij" to "Uśpij", "@sen" to "Tryb snu", "@stop" to "Stop",
        "@klodka" to "Kłódka", "@lupa" to "Lupa", "@chwytPalec" to "Chwyt palcem",
        "@kciuk" to "Kciuk", "@autokor" to "Autokorekta", "@autoPisz" to "Auto klawiatura",
        "@plikNaTel" to "Plik na tel.", "@plikNaKomp" to "Plik na komp.",
        "@tv" to "TV", "@rzutnik" to "Rzutnik",
        "@gry" to "Tryb gier", "@num" to "Bober Pad: cyfry", "@gra" to "Bóbr skacze",
        "@podglad" to "Podgląd", "@zrzut" to "Zrzut", "@pulpit" to "Pulpit zdalny",
        "@otworz" to "Otwórz", "@bober" to "Bóbr",
        "@hamster" to "Sad hamster", "@gandalf" to "Gandalf", "@fps" to "FPS Trening",
        "@pogoda" to "Pogoda", "@zasoby" to "Zasoby",
        "@limity" to "Limity",
        "@wyjscie" to "Głośniki",
        "@przegladarkaTv" to "WWW na TV", "@ekranTv" to "Komputer na TV",
        "@obrazTv" to "Obraz na TV",
        "@spiew" to "Śpiew",
        "@power" to "Boards",
        "@skoda" to "Skoda",
    )

    /** Akcje ukryte. */
    val UKRYTE = setOf(
        "@gra",
        "@kciuk",
        "@podglad",
    )

    /** Akcje wyrzucone; sloty z nimi nie przechodza ok(). */
    val WYRZUCONE = setOf("@podglad")

    /** Krotsze nazwy akcji do ciasnych kafelkow. */
    val KROTKIE = mapOf(
        "@wyczyscPole" to "Wyczyść",
        "@chwyc" to "Trzymaj",
        "@taskmgr" to "Zadania",
        "@pokazPulpit" to "Pulpit",
        "@chwytPalec" to "Chwyt",
        "@autokor" to "Korekta",
        "@autoPisz" to "Auto",
        "@plikNaTel" to "Pobierz",
        "@plikNaKomp" to "Prześlij",
        "@gry" to "Gry",
        "@num" to "Cyfry",
        "@pulpit" to "Zdalny",
        "@hamster" to "Chomik",
        "@fps" to "FPS",
        "@prezentacja" to "Slajdy",
        "@przegladarkaTv" to "WWW TV",
        "@ekranTv" to "Ekran TV",
        "@obrazTv" to "Obraz TV",
        "@gra" to "Skacze",
    )

    /**
     * Entries are compared after normalisation and trimming, so only exact matches count.
     */
    val MENEDZER_ZADAN = setOf("taskmgr", "menedzer zadan", "task manager")

    /**
     * Returns true only when the normalised, trimmed name equals one of MENEDZER_ZADAN.
     */
    fun toMenedzerZadan(nazwaProgramu: String): Boolean =
        Otworz.norm(nazwaProgramu).trim() in MENEDZER_ZADAN

    /**
     * Yields null both when there is no top window and when its program is not the task manager.
     */
    fun oknoMenedzeraZadan(wierzch: String) =
        KolorProgramu.wierzch(wierzch)?.takeIf { toMenedzerZadan(it.nazwa) }?.okno

    /** Akcje niedostepne w trybie prostym. */
    val TYLKO_MAREK = setOf(
        "@limity",
        "@skoda",
    )

    /** Nowosci, razem z gotowymi makrami poza czyszczeniem. */
    val NOWOSCI: List<String> by lazy {
        // Lazy because it reads Makra.GOTOWE on first use. The order is the fixed head, then every
        // ready macro except "wyczysc" as "@makro+<id>", then the rest. Compound entries such as
        // "@suwak+tsz" join their elements with '+'.
        listOf("@skoda", "@rzutnik", "@obrazTv", "@ekranTv", "@prezentacja", "@www", "@pusc", "@limity") +
            Makra.GOTOWE.filter { it.id != "wyczysc" }.map { "$MAKRO+${it.id}" } +
            listOf(
                "@wyczyscPole",
                "@autoPisz",
                "@rysuj",
                "@autokor", "@power", "@suwak+tsz", "@spiew",
                "@przegladarkaTv", "@pokazPulpit", "@hamster",
                "@odtwarzacz",
                "@odtwarzacz+duzy", "@fps", "@zasoby", "@stop",
                "@wyjscie",
                "@pogoda", "@sen", "@gandalf", "@lupa", "@gra", "@otworz",
                "@pulpit", "@zrzut", "@tv", "@num",
                "@gry", "@bober", "@plikNaTel", "@plikNaKomp",
            )
    }

    /**
     * The keys are valid second elements after EKRAN, and linkedMapOf keeps them in this display
     * order.
     */
    val EKRANY: Map<String, String> = linkedMapOf(
        "pilot" to "Pilot", "media" to "Media", "claude" to "Claude", "schowek" to "Schowek",
        "wiecej" to "Ustawienia",
    )

    /**
     * The keys are valid second elements after SUWAK, in display order.
     */
    val SUWAKI: Map<String, String> = linkedMapOf(
        "vol" to "Głośność", "bri" to "Jasność", "warm" to "Tryb nocny",
        "tsz" to "Rozmiar tekstu",
        "scroll" to "Przewijanie",
    )

    /** Gotowe zestawy klawiszy. */
    val SKROTY = listOf(
        listOf("enter"),
        listOf("ctrl"), listOf("shift"), listOf("alt"),
        listOf("ctrl", "c"), listOf("ctrl", "v"), listOf("ctrl", "x"), listOf("ctrl", "a"),
        listOf("ctrl", "z"), listOf("ctrl", "y"), listOf("ctrl", "s"), listOf("ctrl", "f"),
        listOf("ctrl", "w"), listOf("ctrl", "t"), listOf("ctrl", "n"), listOf("ctrl", "p"),
        listOf("alt", "tab"), listOf("alt", "f4"), listOf("win", "e"),
        listOf("esc"), listOf("tab"), listOf("backspace"), listOf("delete"),
        listOf("f5"), listOf("home"), listOf("end"),
        listOf("pgup"), listOf("pgdn"), listOf("up"), listOf("down"),
        listOf("left"), listOf("right"), listOf("space"),
        listOf("playpause"), listOf("next"), listOf("prev"), listOf("volmute"),
    ).map { Slot(it) }

    /** Krotkie nazwy skrotow, po id slotu. */
    private val KROTKO = mapOf(
        "ctrl+c" to "Kopiuj", "ctrl+v" to "Wklej", "ctrl+x" to "Wytnij", "ctrl+a" to "Zaznacz",
        "ctrl+z" to "Cofnij", "ctrl+y" to "Ponów", "ctrl+s" to "Zapisz", "ctrl+f" to "Szukaj",
        "ctrl+w" to "Zamknij", "ctrl+t" to "Karta", "ctrl+n" to "Okno", "ctrl+p" to "Drukuj",
        "alt+tab" to "Alt+Tab", "alt+f4" to "Alt+F4", "win+d" to "Win+D", "win+e" to "Pliki",
        "backspace" to "Kasuj", "delete" to "Usuń",
    )

    /** Krotkie nazwy gotowych makr. */
    private val KROTKIE_MAKRA = mapOf(
        "kopiujWszystko" to "Wszystko", "wklejWyslij" to "Wyślij", "wyczysc" to "Wyczyść",
        "szukajSchowek" to "Wyszukaj", "dwaOkna" to "Dwa okna", "naTv" to "Na TV",
        "film" to "Film", "zrzutTel" to "Fotka", "cofnij5" to "Cofnij×5", "koniec" to "Koniec",
    )

    /** Pelne nazwy skrotow, po id slotu. */
    private val KROTKO_PELNE = mapOf(
        "ctrl+w" to "Zamknij kartę", "ctrl+t" to "Nowa karta", "ctrl+n" to "Nowe okno",
        "alt+f4" to "Zamknij okno", "win+e" to "Eksplorator",
    )

    /** Krotkie nazwy pojedynczych klawiszy. */
    private val KROTKI_KLAWISZ = mapOf(
        "playpause" to "Graj", "prev" to "Poprz.", "browserhome" to "Start",
        "capslock" to "Caps", "rwin" to "Win P.",
    )

    /** Krotka nazwa slotu. */
    fun nazwa(s: Slot): String {
        // A non-null s.l wins over every table below.
        s.l?.let { return it }
        // An empty s.k yields an empty name.
        val g = s.k.firstOrNull() ?: return ""
        return when (g) {
            // A missing or unknown second element gives "" rather than a fallback.
            EKRAN -> EKRANY[s.k.getOrNull(1)].orEmpty()
            SUWAK -> SUWAKI[s.k.getOrNull(1)].orEmpty()
            // Falls back to "Scena" when there is no second element or nazwaSceny returns null,
            // which is what its default does.
            SCENA -> s.k.getOrNull(1)?.let(nazwaSceny) ?: "Scena"
            // Tries the short macro table, then the macro's own name, then "Makro". For example,
            // "@makro","wyczysc" gives "Wyczyść".
            MAKRO -> KROTKIE_MAKRA[s.k.getOrNull(1)] ?: Makra.znajdz(s.k.getOrNull(1))?.nazwa ?: "Makro"
            else -> TvSloty.nazwa(s) ?: when (g) {
                // Only the exact second element "duzy" selects the large player name.
                ODTWARZACZ -> if (s.k.getOrNull(1) == "duzy") "Odtwarzacz duży" else "Odtwarzacz"
                // PUSC is not in AKCJE, so it gets its name here. Below, KROTKIE is checked before
                // AKCJE, so "@taskmgr" shows "Zadania" instead of "Menedżer zadań".
                PUSC -> "Bober Music"
                in KROTKIE -> KROTKIE[g].orEmpty()
                in AKCJE -> AKCJE[g].orEmpty()
                else -> KROTKO[s.id] ?: when {
                    // This applies only to single keys with no KROTKO entry for s.id; otherwise
                    // keys are joined with their captions. For example, ctrl, shift, s gives
                    // "Ctrl+Shift+S", and unknown elements appear unchanged.
                    s.k.size == 1 && g in KROTKI_KLAWISZ -> KROTKI_KLAWISZ[g].orEmpty()
                    else -> s.k.joinToString("+") { NAPISY[it] ?: it }
                }
            }
        }
    }

    /** Pelna nazwa slotu. */
    fun pelnaNazwa(s: Slot): String {
        // As in nazwa, a non-null s.l is returned unchanged.
        s.l?.let { return it }
        val g = s.k.firstOrNull() ?: return ""
        // A lone action gets its full AKCJE name, e.g. "@taskmgr" gives "Menedżer zadań" where
        // nazwa would give "Zadania".
        if (s.k.size == 1) AKCJE[g]?.let { return it }
        // Skips KROTKIE_MAKRA, so macros show their own full name.
        if (g == MAKRO) return Makra.znajdz(s.k.getOrNull(1))?.nazwa ?: "Makro"
        // Longer names for shortcuts nazwa abbreviates; for example, the slot keyed "alt+f4"
        // becomes "Zamknij okno".
        KROTKO_PELNE[s.id]?.let { return it }
        // A single key with a short name shows its NAPISY caption instead, e.g. "playpause" gives
        // "Play/Pauza".
        if (s.k.size == 1 && g in KROTKI_KLAWISZ) return NAPISY[g] ?: g
        // Everything else gets the same name as in nazwa.
        return nazwa(s)
    }

    /** Czy slot jest poprawny; w trybie prostym bez czesci ekranow i akcji. */
    fun ok(s: Slot, prosty: Boolean = false): Boolean {
        val k = s.k
        // Slots need between one and five elements.
        if (k.isEmpty() || k.size > 5) return false
        // A slot with s.l set is decided here alone: the text must be non-blank and at most 20
        // characters, and every element must be a NAPISY key, so prefixes and actions never pass
        // with s.l.
        s.l?.let {
            return it.isNotBlank() && it.length <= 20 && k.all(NAPISY::containsKey)
        }
        return when (k[0]) {
            // Simple mode refuses only the "claude" screen.
            EKRAN -> k.size == 2 && k[1] in EKRANY && (!prosty || k[1] != "claude")
            SUWAK -> k.size == 2 && k[1] in SUWAKI
            // Scene ids are checked only against the pattern, not against existing scenes.
            SCENA -> k.size == 2 && Sceny.ID_OK.matches(k[1])
            // A macro must resolve through Makra.znajdz.
            MAKRO -> k.size == 2 && Makra.znajdz(k[1]) != null
            // The player takes either no argument or exactly "duzy".
            ODTWARZACZ -> k.size == 1 || (k.size == 2 && k[1] == "duzy")
            // Actions must stand alone. Simple mode also rejects TYLKO_MAREK, and WYRZUCONE always
            // fails, so "@podglad" is invalid even though AKCJE names it. Any other slot passes
            // only if every element is a NAPISY key, so a lone "ctrl" is valid.
            PUSC -> k.size == 1
            in AKCJE -> k.size == 1 && (!prosty || k[0] !in TYLKO_MAREK) && k[0] !in WYRZUCONE
            else -> k.all(NAPISY::containsKey)
        }
    }
}
