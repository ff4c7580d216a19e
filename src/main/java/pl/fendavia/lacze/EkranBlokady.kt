/*
 * Builds the lock-screen model and maps its buttons to backend requests. funkcja() picks the front
 * view from the screen name and TV mode. widok() then assembles a Widok from rzad, rzadDuzy,
 * panelTv and coGra, unless a running or failed playback run replaces it with a progress bar. When
 * an action is tapped, it is checked with wolno(), turned into a request by zlecenie(), and
 * odswiezPo() says whether to refresh. The only mutable state is DwaStukniecia's first-tap time,
 * used for two-tap confirmation; names, request bodies and segment lists come from TerazGraLogika
 * and PuscLogika.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

/**
 * Model i logika ekranu blokady: co pokazać, które akcje są dozwolone i co wysłać na backend.
 */
object EkranBlokady {

    /** Jakie funkcje pokazuje blokada. */
    enum class Funkcja { MEDIA, TV, PILOT }

    /**
     * wylacznik is read by panelTv, which adds the power button, and by wolno, which refuses
     * TV_WYLACZ when the option is off.
     */
    data class Opcje(
        val wylacznik: Boolean = true,
        val dwaRazy: Boolean = true
    )

    /**
     * Jedna komenda blokady. Cztery rodziny:
     *  - [co] → komenda muzyczna (POST /api/teraz-gra),
     *  - [klawisz] → klawisz komputera (POST /api/input, t=keys),
     *  - [klawiszTv] → klawisz pilota telewizora,
     *  - [zakladka] → przełączenie widoku, nic nie wysyłane.
     */
    enum class Akcja(
        val napis: String,
        val ikona: String,
        val bezOdblokowania: Boolean,
        val co: String? = null,
        val klawisz: String? = null,
        val klawiszTv: String? = null,
        val zakladka: Funkcja? = null,
        /** Wyłącznik telewizora: dozwolony tylko przy włączonej [Opcje.wylacznik]. */
        val wylacznik: Boolean = false
    ) {
        /**
         * Each entry sets at most one of co, klawisz, klawiszTv and zakladka. TV_WYLACZ and SZUKAJ
         * set none, so zlecenie returns null for them. SZUKAJ is the only entry with
         * bezOdblokowania false, so it is the only one wolno blocks on a locked device, apart from
         * a disabled power switch.
         */
        WSTECZ("Wstecz", "poprz", true, co = "poprz"),
        PAUZA("Pauza", "pauza", true, co = "pauza"),
        DALEJ("Dalej", "nast", true, co = "nast"),
        CISZEJ("Ciszej", "ciszej", true, klawisz = "voldown"),
        GLOSNIEJ("Głośniej", "glosniej", true, klawisz = "volup"),
        PAUZA_KLAWISZ("Pauza", "pauza", true, klawisz = "playpause"),
        TV_CISZEJ("Ciszej", "ciszej", true, klawiszTv = "VOLUMEDOWN"),
        TV_GLOSNIEJ("Głośniej", "glosniej", true, klawiszTv = "VOLUMEUP"),
        TV_OK("OK", "ok", true, klawiszTv = "ENTER"),
        TV_WSTECZ("Wstecz", "wstecz", true, klawiszTv = "BACK"),
        TV_GORA("W górę", "gora", true, klawiszTv = "UP"),
        TV_DOL("W dół", "dol", true, klawiszTv = "DOWN"),
        TV_LEWO("W lewo", "lewo", true, klawiszTv = "LEFT"),
        TV_PRAWO("W prawo", "prawo", true, klawiszTv = "RIGHT"),
        TV_WYLACZ("Wyłącznik telewizora", "wylacz", true, wylacznik = true),
        KARTA_KOMPUTER("Komputer", "", true, zakladka = Funkcja.PILOT),
        KARTA_MEDIA("Media", "", true, zakladka = Funkcja.MEDIA),
        KARTA_TV("TV", "", true, zakladka = Funkcja.TV),
        SZUKAJ("Szukaj", "szukaj", false);

        /**
         * z matches the exact, case-sensitive enum name: "PAUZA" gives PAUZA, while "pauza", an
         * unknown name or null all give null.
         */
        companion object {
            /** Zamień nazwę wyliczenia na element — bez wyjątku dla obcej nazwy. */
            fun z(nazwa: String?): Akcja? = entries.firstOrNull { it.name == nazwa }
        }
    }

    /** Panel pilota telewizora: środek, przyciski boczne, strzałki i głośność. */
    data class PanelTv(
        val srodek: Akcja,
        val bok: List<Akcja>,
        /** Czy przycisk wyłączania jest w tej chwili uzbrojony. */
        val uzbrojony: Boolean = false,
        val strzalki: List<Akcja> = STRZALKI,
        val glosniej: Akcja = Akcja.TV_GLOSNIEJ,
        val ciszej: Akcja = Akcja.TV_CISZEJ
    ) {
        /** Wszystkie akcje panelu. */
        fun wszystkie(): List<Akcja> = strzalki + srodek + bok + glosniej + ciszej
    }

    /** Stan paska postępu puszczania. */
    data class Postep(
        val serwis: String,
        val odcinki: Int,
        val zapalone: Int,
        val blad: Boolean
    )

    /** Stan jednego przebiegu puszczania. */
    data class Pusc(
        val etap: String?,
        val serwis: String,
        val napis: String,
        val zapalone: Int,
        val koniec: Boolean,
        val dobrze: Boolean
    )

    /** Co wyrenderować na ekranie blokady. */
    data class Widok(
        val funkcja: Funkcja,
        val tytul: String,
        val tekst: String,
        /** Podstawowy rząd akcji. */
        val rzad: List<Akcja>,
        val pole: Akcja? = null,
        val postep: Postep? = null,
        val serwis: String = "spotify",
        /** Zakładki (Komputer/Media/TV); puste podczas puszczania. */
        val zakladki: List<Akcja> = emptyList(),
        /** Duży rząd przycisków; pusty tam, gdzie go nie ma. */
        val rzadDuzy: List<Akcja> = emptyList(),
        val tv: PanelTv? = null
    )

    /** Który widok jest przodem: tryb TV, potem ekran „media", w pozostałych przypadkach pilot. */
    fun funkcja(ekran: String, tvTryb: Boolean): Funkcja = when {
        /**
         * TV mode is checked first, so it wins even when ekran is "media".
         */
        tvTryb -> Funkcja.TV
        ekran == "media" -> Funkcja.MEDIA
        else -> Funkcja.PILOT
    }

    /**
     * Co gra na blokadzie: „tytuł · wykonawca" dla serwisów z tytułem, „Gra muzyka" / „Pauza"
     * dla pozostałych. Pusto, gdy nic nie gra.
     */
    fun coGra(t: TerazGra?): String {
        // A missing or inactive TerazGra yields an empty string, which widok shows as "Nic nie
        // gra".
        if (t == null || !t.jest) return ""
        // Services outside Z_TYTULEM only report play or pause state, never a title.
        if (t.serwis !in Z_TYTULEM) return if (t.gra) "Gra muzyka" else "Pauza"
        // Cleaning comes before the emptiness check, so a title made only of control characters
        // counts as empty and falls back to TerazGraLogika.nazwa.
        val tytul = t.tytul.czysty()
        val wykonawca = t.wykonawca.czysty()
        val wynik = when {
            tytul.isEmpty() -> TerazGraLogika.nazwa(t)
            wykonawca.isEmpty() -> tytul
            else -> "$tytul · $wykonawca"
        }
        // The cut is made after joining, so a long title can push the artist out of the MAX_TYTUL
        // characters.
        return wynik.take(MAX_TYTUL)
    }

    /** Usuwa znaki sterujące i nadpisania kierunku tekstu. */
    private fun String.czysty(): String =
        filter { it.code >= 0x20 && it != '\u202E' && it != '\u202D' }.trim()

    /**
     * Co renderuje kafel. Przebieg puszczania z etapem, który trwa albo zakończył się błędem,
     * przykrywa każdy widok.
     */
    fun widok(
        funkcja: Funkcja,
        teraz: TerazGra?,
        pusc: Pusc?,
        szukajSerwis: String,
        opcje: Opcje = Opcje(),
        /** Czy wyłącznik jest w tej chwili uzbrojony. */
        uzbrojony: Boolean = false
    ): Widok {
        // The normalised search service is used by all three normal views.
        val serwis = PuscLogika.serwisOk(szukajSerwis)
        // The overlay applies when a stage is set and the run is either still going or ended
        // badly. For example, etap set with koniec=true and dobrze=true falls through to the
        // normal view.
        if (pusc != null && pusc.etap != null && (!pusc.koniec || !pusc.dobrze)) {
            val s = PuscLogika.serwisOk(pusc.serwis)
            // Inside this branch, dobrze can only be true while the run is unfinished. The row is
            // therefore empty during a run and becomes the normal row after a failure. zapalone is
            // clamped to the segment count, so 7 with 5 segments gives 5 and -1 gives 0. Tabs stay
            // empty.
            return Widok(
                funkcja,
                tytul = PuscLogika.nazwa(s),
                tekst = pusc.napis.take(MAX_TYTUL),
                rzad = if (!pusc.koniec || pusc.dobrze) emptyList() else rzad(funkcja),
                postep = Postep(
                    s,
                    PuscLogika.odcinki(s).size,
                    pusc.zapalone.coerceIn(0, PuscLogika.odcinki(s).size),
                    blad = pusc.koniec && !pusc.dobrze
                ),
                serwis = s
            )
        }
        return when (funkcja) {
            // The service name is the title only when something is playing on a service with
            // titles; otherwise the title is "Media".
            Funkcja.MEDIA -> {
                val g = coGra(teraz)
                Widok(
                    funkcja,
                    tytul = if (teraz != null && teraz.jest && teraz.serwis in Z_TYTULEM) TerazGraLogika.nazwa(teraz) else "Media",
                    tekst = g.ifEmpty { "Nic nie gra" },
                    rzad = rzad(funkcja),
                    pole = Akcja.SZUKAJ,
                    serwis = serwis,
                    zakladki = ZAKLADKI,
                    rzadDuzy = rzadDuzy(funkcja)
                )
            }
            // The TV view has no large row; its buttons come from the panel built by panelTv.
            Funkcja.TV -> Widok(
                funkcja,
                tytul = "Telewizor",
                tekst = "Strzałki, OK i głośność",
                rzad = rzad(funkcja),
                serwis = serwis,
                zakladki = ZAKLADKI,
                tv = panelTv(opcje, uzbrojony)
            )
            // The computer view shows the key-based volume and pause actions in both rows.
            Funkcja.PILOT -> Widok(
                funkcja,
                tytul = "Komputer",
                tekst = "Głośność i pauza",
                rzad = rzad(funkcja),
                serwis = serwis,
                zakladki = ZAKLADKI,
                rzadDuzy = rzadDuzy(funkcja)
            )
        }
    }

    /** Panel telewizora: OK w środku, z boku wstecz i — gdy włączony w [Opcje] — wyłącznik. */
    fun panelTv(o: Opcje, uzbrojony: Boolean): PanelTv {
        // With the power option on, TV_WYLACZ comes first on the side and the armed state is
        // passed through. Without it, uzbrojony keeps its false default.
        return if (o.wylacznik) {
            PanelTv(Akcja.TV_OK, listOf(Akcja.TV_WYLACZ, Akcja.TV_WSTECZ), uzbrojony = uzbrojony)
        } else {
            PanelTv(Akcja.TV_OK, listOf(Akcja.TV_WSTECZ))
        }
    }

    /**
     * Czy akcję wolno wykonać: wyłącznik tylko przy włączonej opcji, a przy zablokowanym
     * urządzeniu tylko akcje [Akcja.bezOdblokowania].
     */
    fun wolno(a: Akcja, zablokowany: Boolean, o: Opcje = Opcje()): Boolean {
        // The power check runs before the lock check, so a disabled power switch is refused even
        // on an unlocked device.
        if (a.wylacznik && !o.wylacznik) return false
        // For example, SZUKAJ gives false when locked and true when unlocked, while every other
        // action passes either way.
        return a.bezOdblokowania || !zablokowany
    }

    /** Czy po akcji odświeżyć teraz-gra. */
    fun odswiezPo(a: Akcja): Boolean = a.co != null || a == Akcja.PAUZA_KLAWISZ

    /**
     * Co wysłać na backend. Dla komendy muzycznej — POST /api/teraz-gra; dla klawisza —
     * POST /api/input z t=keys; w pozostałych przypadkach null.
     */
    fun zlecenie(a: Akcja): Pair<String, JSONObject>? {
        // Music commands are checked first. If TerazGraLogika.cialo returns null, the whole result
        // is null and there is no fallback to a key.
        a.co?.let { return "/api/teraz-gra" to (TerazGraLogika.cialo(it) ?: return null) }
        // The key goes as a one-element array; CISZEJ gives {"t":"keys","keys":["voldown"]}.
        a.klawisz?.let {
            return "/api/input" to JSONObject().put("t", "keys").put("keys", JSONArray(listOf(it)))
        }
        // TV keys, tabs, the power switch and search produce no request here.
        return null
    }

    /**
     * The TV row also carries back and OK, duplicating the panel's buttons.
     */
    fun rzad(f: Funkcja): List<Akcja> = when (f) {
        Funkcja.PILOT -> listOf(Akcja.CISZEJ, Akcja.PAUZA_KLAWISZ, Akcja.GLOSNIEJ)
        Funkcja.MEDIA -> listOf(Akcja.WSTECZ, Akcja.PAUZA, Akcja.DALEJ)
        Funkcja.TV -> listOf(Akcja.TV_CISZEJ, Akcja.TV_WSTECZ, Akcja.TV_OK, Akcja.TV_GLOSNIEJ)
    }

    /** Duży rząd przycisków; dla TV pusty. */
    fun rzadDuzy(f: Funkcja): List<Akcja> = when (f) {
        // The media large row puts the music controls between the computer's key-based volume
        // buttons.
        Funkcja.PILOT -> listOf(Akcja.CISZEJ, Akcja.PAUZA_KLAWISZ, Akcja.GLOSNIEJ)
        Funkcja.MEDIA -> listOf(Akcja.CISZEJ, Akcja.WSTECZ, Akcja.PAUZA, Akcja.DALEJ, Akcja.GLOSNIEJ)
        Funkcja.TV -> emptyList()
    }

    /** Strzałki pilota telewizora. */
    val STRZALKI = listOf(Akcja.TV_GORA, Akcja.TV_DOL, Akcja.TV_LEWO, Akcja.TV_PRAWO)

    /** Zakładki — zawsze ta sama kolejność (Komputer, Media, TV). */
    val ZAKLADKI = listOf(Akcja.KARTA_KOMPUTER, Akcja.KARTA_MEDIA, Akcja.KARTA_TV)

    const val TYTUL = "BoberRemote"

    const val MAX_RZAD = 5

    const val MAX_TYTUL = 60

    /**
     * The default window in which a second tap confirms the first.
     */
    const val OKNO_WYLACZNIKA_MS = 3000L

    /**
     * The default minimum gap before a second tap is accepted.
     */
    const val MIN_DRUGIE_MS = 400L

    /**
     * Potwierdzenie dwoma stuknięciami: drugie musi przyjść najpóźniej [oknoMs] po pierwszym,
     * ale nie wcześniej niż po [minMs].
     */
    class DwaStukniecia(private val oknoMs: Long = OKNO_WYLACZNIKA_MS, private val minMs: Long = MIN_DRUGIE_MS) {
        /**
         * Long.MIN_VALUE means nothing is armed.
         */
        private var pierwszy = Long.MIN_VALUE

        /**
         * The teraz >= pierwszy check rejects times earlier than the first tap. For example, with
         * pierwszy=1000, teraz=3500 is armed and 4100 is not.
         */
        fun uzbrojony(teraz: Long): Boolean = pierwszy != Long.MIN_VALUE && teraz >= pierwszy && teraz - pierwszy <= oknoMs

        /** Czy to stuknięcie przechodzi. False = właśnie uzbroiło albo przyszło za wcześnie. */
        fun stuknij(teraz: Long, dwaRazy: Boolean): Boolean {
            // Single-tap mode passes every tap and clears any pending arming.
            if (!dwaRazy) {
                pierwszy = Long.MIN_VALUE
                return true
            }
            if (uzbrojony(teraz)) {
                // A tap that comes too early leaves the arming in place, so a later tap inside the
                // window still passes: taps at 1000, 1200 and 1500 give false, false, true.
                if (teraz - pierwszy < minMs) return false // zbyt szybko po pierwszym
                pierwszy = Long.MIN_VALUE
                return true
            }
            // Reached on a first tap or after the window has expired; either way it re-arms with
            // the new time.
            pierwszy = teraz
            return false
        }

        /**
         * Drops any pending first tap, so the next tap only arms.
         */
        fun zeruj() {
            pierwszy = Long.MIN_VALUE
        }
    }

    /**
     * Exact, lowercase matches; used by both coGra and the media title check in widok.
     */
    private val Z_TYTULEM = setOf("spotify", "youtube", "netflix")
}
