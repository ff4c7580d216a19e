/*
 * Holds constants and small pure helpers for the desktop wheel. These cover pixel dimensions
 * scaled by screen density, splitting a list into pages of six, clamping the sensitivity and
 * transparency settings, and stepping through option lists. It also maps typed characters to key
 * names with a shift flag and lists the key combinations for shortcut ids. The default layout, the
 * settings ids and the key strips are plain string lists.
 */
package pl.fendavia.lacze

/**
 * Stałe i geometria koła pulpitu: układ stron, skróty klawiszowe,
 * paski klawiszy i wartości ustawień.
 */
object KoloPulpitu {

    /** Wymiary koła w pikselach dla danej gęstości ekranu. */
    fun wymiary(px: Float): KoloGeometria.Wymiary {
        // The same czasza value fills two slots and the same margin fills the last two. At px = 2
        // the dimensions are 52, 12, 248, 48, 360, 48, 16, 16.
        val czasza = 24f * px
        val margines = px * 8f
        return KoloGeometria.Wymiary(
            26f * px,
            6f * px,
            124f * px,
            czasza,
            180f * px,
            czasza,
            margines,
            margines,
        )
    }

    /** Liczba pozycji na jednej stronie koła. */
    const val NA_STRONIE = 6

    /** Strona listy o numerze nr, licząc od zera; nr zawija się po liczbie stron.
     * Druga wartość: czy lista w ogóle dzieli się na strony. */
    fun <T> strona(lista: List<T>, nr: Int): Pair<List<T>, Boolean> {
        // stron decides whether paging applies; seven items or fewer come back whole with false.
        val stron = stron(lista.size)
        if (stron == 1) return lista to false
        // mod keeps a negative or too-large nr in range. With 21 items there are 4 pages, and nr =
        // -1 gives page 3, that is drop 18, take 6, which yields the last three items.
        val uzywana = nr.mod(stron)
        return lista.drop(uzywana * NA_STRONIE).take(NA_STRONIE) to true
    }

    /** Liczba stron dla danej liczby pozycji; do siedmiu mieszczą się na jednej. */
    fun stron(pozycji: Int): Int {
        if (pozycji <= NA_STRONIE + 1) return 1
        // This is ceiling division: 8 items give 2 pages (6 + 2). Because 7 items stay on one
        // page, a single page can hold one more item than NA_STRONIE.
        return (pozycji + NA_STRONIE - 1) / NA_STRONIE
    }

    /** Kolejne stopnie czułości. */
    val CZULOSCI = doubleArrayOf(0.5, 0.75, 1.0, 1.4, 2.0)

    /**
     * An out-of-range stopien is clamped to the nearest end: -3 gives 0.5 and 9 gives 2.0.
     */
    fun czulosc(stopien: Int): Double = CZULOSCI[stopien.coerceIn(0, CZULOSCI.lastIndex)]

    /**
     * Przezroczystość zaokrąglona do wielokrotności piątki,
     * w granicach 0..[PRZEZR_MAX].
     */
    const val PRZEZR_MAX = 80
    /**
     * The default is a multiple of five within 0..80, so przezroczystosc passes it through
     * unchanged.
     */
    const val PRZEZR_DOMYSLNA = 30

    /**
     * Adding 2 before the integer division rounds to the nearest five. 32 gives 34/5 = 6, so 30;
     * 33 gives 35/5 = 7, so 35; 97 rounds to 95 and is then clamped to 80. -10 gives -8/5 = -1, so
     * -5, which is clamped to 0.
     */
    fun przezroczystosc(v: Int): Int = (((v + 2) / 5) * 5).coerceIn(0, PRZEZR_MAX)

    /**
     * Passed to poKolei, this list steps niska, srednia, wysoka and back to niska; a value not in
     * the list gives the first entry.
     */
    val JAKOSCI = listOf("niska", "srednia", "wysoka")
    /**
     * Unlike the other option lists, these values are Ints, so poKolei works on them with T = Int.
     */
    val PLYNNOSCI = listOf(30, 60, 120)
    val OBROTY = listOf("auto", "pion", "poziom")

    /** Domyślny stopień czułości (indeks w [CZULOSCI]). */
    const val CZULOSC_DOMYSLNA = 2

    /** Domyślny układ koła: strony i ich pozycje. */
    val UKLAD: List<Pair<String, List<String>>> = listOf(
        "skroty" to listOf(
            "kopiuj", "wklej", "cofnij", "alttab", "pulpit", "zamknij", "prawy",
            "trzymaj", "modyfikatory", "start",
            "wytnij", "zaznacz", "zapisz", "znajdz", "pelny",
            "menedzer", "eksplorator", "nowaKarta", "zamknijKarte", "odswiez", "printscreen",
        ),
        "okna" to emptyList(),
        "bober" to listOf("glosnosc", "muzyka", "schowek", "plik", "zrzut"),
        "komputer" to listOf("zablokuj", "uspij", "wyjdz"),
        "ustawienia" to emptyList(),
    )

    /** Pozycje ustawień. */
    val USTAWIENIA = listOf(
        "skala", "dzwiek", "trybObrazu",
        "jakosc", "plynnosc", "obrot", "tryb", "pad", "czulosc", "dopasuj",
        "klawPoziom", "klawPrzezr", "pastylka",
    )

    /** Ustawienia niedostępne w tunelu. */
    val ZAMKNIETE_W_TUNELU = setOf("skala")

    /**
     * These are reused inside RZAD_PULPITU between tab and the arrows.
     */
    val MODYFIKATORY = listOf("ctrl", "alt", "shift", "win")

    val PASEK_KLAWIATURY = listOf("esc", "tab", "enter", "backspace", "space", "left", "right", "up", "down")

    /** Klawisze F1-F12. */
    val PASEK_F = (1..12).map { "f$it" }

    val PASEK_NAWIGACJA = listOf("delete", "home", "end", "pgup", "pgdn")

    /**
     * In this row the arrows come in left, up, down, right order, which differs from
     * PASEK_KLAWIATURY. Esc and tab appear here as well as in that strip.
     */
    val RZAD_PULPITU = listOf("esc", "tab") + MODYFIKATORY + listOf("left", "up", "down", "right") +
        PASEK_F + PASEK_NAWIGACJA

    /** Element po [teraz], z zawinięciem; nieznany [teraz] daje pierwszy. */
    fun <T> poKolei(lista: List<T>, teraz: T): T =
        lista[(lista.indexOf(teraz) + 1).mod(lista.size)]

    val KLAW_POZIOM = listOf("polowki", "szeroka")

    val PASEK_GLOS = listOf("voldown", "volup", "volmute")
    val PASEK_MUZYKA = listOf("prev", "playpause", "next")

    /** Nazwy klawiszy dla znaków spoza liter i cyfr. */
    private val ZNAKI = mapOf(
        ' ' to "space", '\n' to "enter", ',' to "comma", '.' to "period", '/' to "slash",
        ';' to "semicolon", '=' to "equals", '-' to "minus", '`' to "backtick",
        '[' to "lbracket", ']' to "rbracket", '\\' to "backslash", '\'' to "quote",
    )

    /**
     * Klawisz dla znaku i czy trzeba go wcisnąć z shiftem;
     * null dla znaku bez znanego klawisza.
     */
    fun klawiszZeZnaku(c: Char): Pair<String, Boolean>? = when {
        // Lowercase letters and digits need no shift. An uppercase letter maps to its lowercase
        // key with shift set to true, so 'Q' gives ("q", true). Every entry in ZNAKI comes back
        // without shift, and any character not in ZNAKI, such as '!', gives null.
        c in 'a'..'z' || c in '0'..'9' -> c.toString() to false
        c in 'A'..'Z' -> c.lowercaseChar().toString() to true
        else -> ZNAKI[c]?.let { it to false }
    }

    /** Kombinacje klawiszy skrótów według id. */
    val SKROTY = mapOf(
        "start" to listOf("win"),
        "alttab" to listOf("alt", "tab"),
        "pulpit" to listOf("win", "d"),
        "zamknij" to listOf("alt", "f4"),
        "pelny" to listOf("f11"),
        "menedzer" to listOf("ctrl", "shift", "esc"),
        "eksplorator" to listOf("win", "e"),

        "kopiuj" to listOf("ctrl", "c"),
        "wklej" to listOf("ctrl", "v"),
        "wytnij" to listOf("ctrl", "x"),
        "cofnij" to listOf("ctrl", "z"),
        "zaznacz" to listOf("ctrl", "a"),
        "zapisz" to listOf("ctrl", "s"),
        "znajdz" to listOf("ctrl", "f"),
        "nowaKarta" to listOf("ctrl", "t"),
        "zamknijKarte" to listOf("ctrl", "w"),
        "odswiez" to listOf("f5"),
        "printscreen" to listOf("printscreen"),
    )
}
