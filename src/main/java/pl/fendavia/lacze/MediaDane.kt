/*
 * Holds the fixed data behind the media cards and the logic that arranges their tabs. SERWISY
 * lists the services, and each one's sixth argument names one of the RODZAJE kinds. plytki turns a
 * kind into rows of tiles, and pomoc turns it into help text. zakladki builds the visible tab ids
 * from SERWISY plus SUWAKI, przesun swaps two of those ids, and domyslnieWylaczone supplies the
 * starting set of disabled ids that zakladki filters by.
 */
package pl.fendavia.lacze

/**
 * Dane kart mediów: serwisy, płytki (przyciski) każdego rodzaju karty
 * i teksty pomocy.
 */
object MediaDane {
    /**
     * This id is appended after the service ids in zakladki, so no service may use the same id.
     */
    const val SUWAKI = "suwaki"

    /**
     * The order here is the default tab order in zakladki. Every service with domyslnie = false
     * ends up in domyslnieWylaczone, so only the first four are visible out of the box.
     */
    val SERWISY = listOf(
        Serwis("media", "Media (to, co gra)", "Media", null, false, "media", domyslnie = true),
        Serwis("youtube", "YouTube", "YouTube", "Szukaj na YouTube", false, "youtube", domyslnie = true),
        Serwis("netflix", "Netflix", "Netflix", "Szukaj na Netflix", false, "netflix", domyslnie = true),
        Serwis("spotify", "Spotify", "Spotify", "Szukaj utworu lub wykonawcy", false, "spotify", domyslnie = true),
        Serwis("prime", "Prime Video", "Prime", null, false, "wideo", domyslnie = false),
        Serwis("disney", "Disney+", "Disney+", null, false, "wideo", domyslnie = false),
        Serwis("hbomax", "HBO Max", "Max", null, false, "wideo", domyslnie = false),
        Serwis("appletv", "Apple TV", "Apple TV", null, false, "wideo", domyslnie = false),
        Serwis("applemusic", "Apple Music", "Music", null, false, "muzyka", domyslnie = false),
        Serwis("amazonmusic", "Amazon Music", "Amazon", null, false, "muzyka", domyslnie = false),
    )

    /**
     * With these values a held tile waits 260 ms, then repeats every 70 ms. Only the YouTube seek
     * tiles share this pair; the other sets give their own numbers.
     */
    private val DOMYSLNE_REP = 260 to 70  // opóźnienie, co ile (ms)

    /**
     * Each inner list is one row of tiles.
     */
    private val YOUTUBE = listOf(
        listOf(
            Plytka("−10 s", listOf("j"), rep = DOMYSLNE_REP),
            Plytka("Pauza", listOf("space"), tog = true, napis2 = "Graj"),
            Plytka("+10 s", listOf("l"), rep = DOMYSLNE_REP),
        ),
        listOf(
            Plytka("Wycisz", listOf("m"), tog = true),
            Plytka("Napisy", listOf("c"), tog = true),
            Plytka("Wróć", listOf("alt", "left")),
        ),
        listOf(
            Plytka("Następny film", listOf("shift", "n")),
        ),
    )

    /**
     * The 60 s jumps repeat with equal delay and interval (900 ms each), so holding them steps
     * more slowly than the 10 s seeks.
     */
    private val NETFLIX = listOf(
        listOf(
            Plytka("−10 s", listOf("j"), rep = 600 to 400),
            Plytka("Pauza", listOf("space"), tog = true, napis2 = "Graj"),
            Plytka("+10 s", listOf("l"), rep = 600 to 400),
        ),
        listOf(
            Plytka("−60 s", listOf("shift", "j"), rep = 900 to 900),
            Plytka("Wycisz", listOf("m"), tog = true),
            Plytka("+60 s", listOf("shift", "l"), rep = 900 to 900),
        ),
        listOf(
            Plytka("‹ Napisy", listOf("shift", "v")),
            Plytka("Napisy ›", listOf("v")),
        ),
        listOf(
            Plytka("‹ Audio", listOf("shift", "a")),
            Plytka("Intro", listOf("s")),
            Plytka("Audio ›", listOf("a")),
        ),
        listOf(
            Plytka("Następny odcinek", listOf("shift", "n")),
        ),
    )

    /**
     * Only this set gives its tiles an sp value.
     */
    private val SPOTIFY = listOf(
        listOf(
            Plytka("Poprz.", listOf("prev"), sp = "poprz"),
            Plytka("Pauza", listOf("playpause"), tog = true, napis2 = "Graj", sp = "pauza"),
            Plytka("Nast.", listOf("next"), sp = "nast"),
        ),
        listOf(
            Plytka("−5 s", listOf("shift", "left"), rep = 320 to 100, sp = "tyl"),
            Plytka("+5 s", listOf("shift", "right"), rep = 320 to 100, sp = "przod"),
        ),
    )

    /**
     * Also used for "media" and for any kind that plytki does not match.
     */
    private val WIDEO = listOf(
        listOf(
            Plytka("−10 s", listOf("left"), rep = 600 to 400),
            Plytka("Pauza", listOf("space"), tog = true, napis2 = "Graj"),
            Plytka("+10 s", listOf("right"), rep = 600 to 400),
        ),
        listOf(
            Plytka("Poprz.", listOf("prev")),
            Plytka("Wycisz", listOf("m"), tog = true),
            Plytka("Nast.", listOf("next")),
        ),
    )

    private val MUZYKA = listOf(
        listOf(
            Plytka("Poprz.", listOf("prev")),
            Plytka("Pauza", listOf("playpause"), tog = true, napis2 = "Graj"),
            Plytka("Nast.", listOf("next")),
        ),
    )

    /**
     * "media" and "wideo" are distinct kinds here, but plytki returns WIDEO for both.
     */
    val RODZAJE = listOf("media", "youtube", "netflix", "spotify", "wideo", "muzyka")

    /**
     * There is no failing case, because any string outside the four named kinds, including "media"
     * and an empty string, gets WIDEO.
     */
    fun plytki(rodzaj: String): List<List<Plytka>> = when (rodzaj) {
        "youtube" -> YOUTUBE
        "netflix" -> NETFLIX
        "spotify" -> SPOTIFY
        "muzyka" -> MUZYKA
        else -> WIDEO
    }

    /** Co karta umie, po polsku i po ludzku. */
    fun pomoc(rodzaj: String): String {
        // The shared sentences after the closing brace are concatenated onto whichever branch
        // matched, so every kind ends with the same hints about tabs, the dots, ⇅ and the volume
        // slider. The "wideo" kind and unknown kinds take the else text.
        val co = when (rodzaj) {
            "media" -> "Karta Media sama zmienia się w to, co gra na komputerze: " +
                "YouTube, Netflix, Spotify albo uniwersalny odtwarzacz (VLC, " +
                "odtwarzacz Windows, inne programy). Gdy grają dwie rzeczy, " +
                "pastylka „też gra” zamienia je miejscami. Pod ⋯ są napisy, " +
                "ścieżka dźwięku, prędkość, skoki o minutę, klatka po klatce " +
                "i następny plik (najwięcej umie VLC)."
            "youtube" -> "Płytki to skróty YouTube i działają na otwartym " +
                "filmie (okno YouTube musi być na wierzchu). −10 s i +10 s " +
                "przytrzymaj, żeby przewijać szybciej. „Pełny” to pełny " +
                "ekran filmu."
            "netflix" -> "Płytki to skróty odtwarzacza Netflix i działają " +
                "na otwartym filmie (okno Netflix na wierzchu). Napisy, " +
                "audio i skoki o 60 s działają dzięki skryptowi Tampermonkey " +
                "„Netflix keyboard shortcuts” w przeglądarce na komputerze. " +
                "‹ i › zmieniają język o jeden; nazwę języka widać na ekranie komputera."
            "spotify" -> "Poprzedni, Pauza, Następny oraz −5 s i +5 s " +
                "(przytrzymaj, żeby szybciej) idą prosto do programu Spotify, " +
                "więc jego okno nie musi być na wierzchu. „Pełny” daje okno " +
                "Spotify na wierzch i włącza w nim pełny ekran."
            "muzyka" -> "Poprzedni, Pauza i Następny to klawisze multimedialne: " +
                "działają też, gdy okno z muzyką nie jest na wierzchu."
            else -> "Płytki to zwykłe klawisze odtwarzacza filmów (spacja, " +
                "strzałki o 10 s, m, f) i działają, gdy okno z filmem jest " +
                "na wierzchu. Nie każdy serwis zna każdy klawisz."
        } + " Aplikację zmieniasz jazdą palca po zakładkach; przytrzymanie " +
            "i przeciągnięcie zmienia ich kolejność. Kropki rozwijają resztę " +
            "przycisków, ⇅ w rogu pada przerzuca je pod pad. Suwak na dole " +
            "to głośność komputera."
        return co
    }

    // Widoczne zakładki: włączone serwisy (w prostym widoku bez tych tylko
    // dla Marka) i na końcu suwaki. Id z zapisanej kolejności idą pierwsze;
    // reszta zostaje w kolejności domyślnej, a media, jeśli nie ma ich
    // w zapisanej kolejności, idą na sam początek.
    fun zakladki(
        wylaczone: Set<String>, prosty: Boolean, kolejnosc: List<String> = emptyList(),
    ): List<String> {
        // Services whose ids are in wylaczone are dropped. In the simple view, those marked
        // tylkoMarek are dropped as well. SUWAKI is never filtered and starts at the end.
        val widoczne = (
            SERWISY.filter { it.id !in wylaczone && (!prosty || !it.tylkoMarek) }
                .map { it.id } + SUWAKI)
        // With no saved order, the default order is returned as is.
        if (kolejnosc.isEmpty()) return widoczne
        // sortedBy is stable and sorts on a key built from three cases. Saved ids use their saved
        // index, media missing from the saved order uses −1, and everything else uses the saved
        // size plus its default index. For example, with widoczne = [media, youtube, netflix,
        // spotify, suwaki] and kolejnosc = [spotify, youtube], the keys are −1, 1, 4, 0 and 6,
        // which gives [media, spotify, youtube, netflix, suwaki].
        return widoczne.sortedBy { id ->
            val poz = kolejnosc.indexOf(id)
            // Saved ids that are no longer visible are harmless, because they only use up index
            // values. When an id repeats, indexOf takes its first place.
            if (poz >= 0) poz else if (id == "media") -1 else kolejnosc.size + widoczne.indexOf(id)
        }
    }

    // Zamienia miejscami zakładkę id z tą, która leży o krok dalej;
    // gdy id nie ma albo cel wypada poza listę, zwraca listę bez zmian.
    fun przesun(widoczne: List<String>, id: String, krok: Int): List<String> {
        val poz = widoczne.indexOf(id)
        // krok may be any integer, and a negative krok looks backward.
        val cel = poz + krok
        if (poz < 0 || cel < 0 || cel >= widoczne.size) return widoczne
        // The result is a swap, not a shift. For [a, b, c] with id a and krok 2, the result is [c,
        // b, a], with b unmoved. The input list is copied and left unchanged.
        return widoczne.toMutableList().also { it[poz] = widoczne[cel]; it[cel] = id }
    }

    /**
     * Gives the ids of every service with domyslnie = false.
     */
    fun domyslnieWylaczone(): Set<String> =
        SERWISY.filter { !it.domyslnie }.map { it.id }.toSet()

    /**
     * This is a linear search by id and returns null for ids that are not services, such as
     * SUWAKI.
     */
    fun serwis(id: String): Serwis? = SERWISY.find { it.id == id }
}
