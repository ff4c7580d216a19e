/*
 * Turns the watch's button names and the computer's state replies into actions, request bodies and
 * two-line display texts, all as pure functions with no shared mutable state. A press goes through
 * przycisk to an Akcja, and cialoPrzewin or cialoCichy then build the JSON body for the actions
 * that need one. A state reply goes through napisZWyniku: connection errors from opisPolaczenia
 * come first, and otherwise TerazGraLogika parses the state for napisMuzyki. Every variable text
 * passes through czysty. Timing and volume checks take their clock values and counters from the
 * caller.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Logika zegarka: co robi guzik o danej nazwie, kiedy zmiana glosnosci
 * sie udala i jaki napis trafia na tarcze.
 */
object ZegarekLogika {

    /** Nazwy przyciskow, ktore zegarek moze wyslac. */
    val PRZYCISKI = setOf("play", "pause", "next", "prev", "vol", "patrzy", "cichy_tak", "cichy_nie", "sen")

    /** Serwisy wideo — "next" na nich przewija, nie przechodzi dalej. */
    val WIDEO = setOf("youtube", "netflix")

    /** Kategorie znakow pomijanych w napisie: sterujace, formatujace,
     *  surogaty, nieprzypisane i do uzytku prywatnego. */
    private val POMIJANE = setOf(
        Character.CONTROL.toInt(),
        Character.FORMAT.toInt(),
        Character.PRIVATE_USE.toInt(),
        Character.SURROGATE.toInt(),
        Character.UNASSIGNED.toInt(),
    )

    /** Krok glosnosci na jedno nacisniecie. */
    const val KROK = 5

    /** Najwiecej znakow w napisie na zegarku. */
    const val MAKS_ZNAKOW = 40

    /** Najkrotsza przerwa miedzy dwoma usypianiami. */
    const val SEN_CISZA_MS = 120_000L

    /** Opis, gdy system nie pozwala appce pracowac w tle. */
    const val TLO_ZABLOKOWANE = "zezwól appce na pracę w tle"

    /** Co ma zrobic guzik z danej nazwy. */
    data class Przycisk(
        val akcja: Akcja,
        /** Dla GLOSNOSC: procent 0..100. -1 = akcja go nie potrzebuje. */
        val glosnosc: Int = -1,
    )

    /**
     * PRZOD and TYL come only from video playback, while SLAJD_DALEJ, SLAJD_WSTECZ and CZARNY come
     * only from presentation mode.
     */
    enum class Akcja { PAUZA, NASTEPNY, POPRZEDNI, GLOSNOSC, SLAJD_DALEJ, SLAJD_WSTECZ, CZARNY, PRZOD, TYL, PATRZY, CICHY_TAK, CICHY_NIE, SEN }

    /** Akcja dla nazwy przycisku albo null, gdy nazwa jest nieznana lub
     *  guzik w danym stanie nic nie robi. W prezentacji guziki przewijaja
     *  slajdy i wlaczaja czarny ekran, a przy wideo next/prev przewijaja film. */
    fun przycisk(
        nazwa: Any?,
        glosnosc: Any?,
        prezentacja: Boolean,
        wideo: Boolean = false,
    ): Przycisk? {
        // After this check the else branch below can only see "play" or "pause", so both names
        // behave the same.
        if (nazwa !is String || nazwa !in PRZYCISKI) return null
        // Presentation is tested before video, so next in a presentation that plays video still
        // gives SLAJD_DALEJ. For "vol" the value must be an Int in 0..100, so 101, -1 or a boxed
        // Long give null.
        return when (nazwa) {
            "next" -> Przycisk(
                if (prezentacja) Akcja.SLAJD_DALEJ
                else if (wideo) Akcja.PRZOD
                else Akcja.NASTEPNY,
            )
            "prev" -> Przycisk(
                if (prezentacja) Akcja.SLAJD_WSTECZ
                else if (wideo) Akcja.TYL
                else Akcja.POPRZEDNI,
            )
            "patrzy" -> Przycisk(Akcja.PATRZY)
            // W prezentacji cisza i sen nic nie robia.
            "cichy_nie" -> if (prezentacja) null else Przycisk(Akcja.CICHY_NIE)
            "cichy_tak" -> if (prezentacja) null else Przycisk(Akcja.CICHY_TAK)
            "sen" -> if (prezentacja) null else Przycisk(Akcja.SEN)
            "vol" -> (glosnosc as? Int)?.takeIf { it in 0..100 }?.let { Przycisk(Akcja.GLOSNOSC, it) }
            else -> Przycisk(if (prezentacja) Akcja.CZARNY else Akcja.PAUZA)
        }
    }

    /** Czy obecna glosnosc jest dosc blisko celu, z zapasem zaleznym od liczby nacisniec. */
    fun glosnoscWolno(cel: Int, teraz: Int?, naciskow: Int): Boolean {
        if (teraz == null) return false
        // The allowed gap is (presses + 1) * KROK, and zero or negative presses count as one. With
        // cel 50 and teraz 62, one press allows 10 and fails, while two presses allow 15 and pass.
        return kotlin.math.abs(cel - teraz) <= (maxOf(naciskow, 1) + 1) * KROK
    }

    /** Tekst na wyswietlacz zegarka: bez znakow niedrukowalnych, ze zwinietymi
     *  odstepami, obciety do MAKS_ZNAKOW z wielokropkiem. */
    fun czysty(t: String): String {
        val buf = ArrayList<Int>()
        var ucieto = false
        var spacja = false
        var i = 0
        // The loop stops once buf holds MAKS_ZNAKOW + 1 entries, one more than fits. That extra
        // entry is how truncation is detected without scanning the rest of the string.
        while (i < t.length && buf.size <= MAKS_ZNAKOW) {
            val cp = t.codePointAt(i)
            i += Character.charCount(cp)
            // isSpaceChar also catches no-break spaces. Whitespace before any kept character is
            // dropped because buf is still empty.
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                // Kolejne odstepy zwijaja sie do jednej spacji.
                if (buf.isNotEmpty() && !spacja && buf.size < MAKS_ZNAKOW) { buf += ' '.code; spacja = true }
                continue
            }
            // This runs after the whitespace test, so tabs and newlines, which are control
            // characters, become a single space instead of vanishing.
            if (Character.getType(cp) in POMIJANE) continue
            buf += cp; spacja = false
        }
        // With 41 entries the first 39 are kept and the ellipsis brings the visible length back to
        // 40. Counting is by code point, so a symbol outside the BMP counts as one.
        ucieto = buf.size > MAKS_ZNAKOW
        val krotki = buf.take(if (ucieto) MAKS_ZNAKOW - 1 else buf.size)
        // trim removes the single trailing space the collapsing can leave.
        val s = buildString { krotki.forEach { appendCodePoint(it) } }.trim()
        return if (ucieto) "$s…" else s
    }

    /** Czy teraz gra serwis wideo. */
    fun wideo(t: TerazGra?): Boolean = t != null && t.jest && t.serwis in WIDEO

    /**
     * gra and glosnosc are nullable so the watch can show "unknown" rather than a false state.
     */
    data class Napis(
        val tytul: String,
        val wykonawca: String,
        /** null = nie wiadomo, czy gra. */
        val gra: Boolean?,
        /** null = komputer milczy o swojej glosnosci. */
        val glosnosc: Int?,
    )

    /** Napis o tym, co gra na komputerze. Przy wideo drugi wiersz podpowiada przewijanie. */
    fun napisMuzyki(t: TerazGra, glosnosc: Int?): Napis {
        /**
         * When nothing is playing, a fixed text is returned with gra set to false, and the title
         * is not read at all.
         */
        if (!t.jest) return Napis("Nic nie gra", "komputer", false, glosnosc)
        val tytul = czysty(TerazGraLogika.tytul(t)).ifEmpty { "Komputer" }
        if (wideo(t)) {
            // The service name and the hint are cleaned together, so a long name is cut to 40
            // characters with the hint.
            return Napis(tytul, czysty(TerazGraLogika.nazwa(t) + " · \u23EE\u23ED przewija"), t.gra, glosnosc)
        }
        // Wykonawca taki sam jak tytul nie jest powtarzany.
        val wykonawca = czysty(t.wykonawca.ifBlank { TerazGraLogika.nazwa(t) }).takeIf { it != tytul } ?: ""
        return Napis(tytul, wykonawca, t.gra, glosnosc)
    }

    /**
     * The slide number is clamped to 1..9999, so 0 shows "Slajd 1". gra is the inverse of czarny.
     */
    fun napisPrezentacji(slajd: Int, czarny: Boolean, glosnosc: Int?): Napis =
        Napis(
            "Prezentacja",
            "Slajd " + slajd.coerceIn(1, 9999) + (if (czarny) " · czarny ekran" else ""),
            !czarny,
            glosnosc,
        )

    /**
     * The error text is cleaned like any other text, so a long description is cut with an
     * ellipsis.
     */
    fun napisBledu(opis: String, glosnosc: Int?): Napis = Napis("Bober", czysty(opis), false, glosnosc)

    /** Czy przed usypianiem trzeba zatrzymac to, co gra. */
    fun senPauzuj(tg: Wynik?): Boolean {
        // Only a successful reply whose state parses, exists and is playing asks for a pause.
        // Errors, null and unparseable state all give false.
        if (tg is Wynik.Ok) {
            val gra = TerazGraLogika.czytaj(tg.tresc)
            if (gra != null && gra.jest && gra.gra) return true
        }
        return false
    }

    /** Cialo zadania przewijania dla PRZOD/TYL, dla innych akcji null. */
    fun cialoPrzewin(a: Akcja): JSONObject? = when (a) {
        Akcja.PRZOD -> JSONObject().put("co", "przod")
        Akcja.TYL -> JSONObject().put("co", "tyl")
        else -> null
    }

    /** Cialo zadania wyciszenia; odciszamy tylko, jesli to my wyciszylismy. */
    fun cialoCichy(a: Akcja, wyciszylismy: Boolean): JSONObject? = when (a) {
        Akcja.CICHY_TAK -> JSONObject().put("muted", true)
        Akcja.CICHY_NIE -> if (wyciszylismy) JSONObject().put("muted", false) else null
        else -> null
    }

    /** Glosnosc ze stanu komputera w zakresie 0..100; null, gdy jej brak,
     *  gdy volume_supported=false albo gdy stan nie jest poprawnym JSON-em. */
    fun glosnoscZeStanu(tresc: String): Int? =
        try {
            val st = JSONObject(tresc)
            // A missing volume_supported counts as true. A non-numeric volume gives null, 150
            // becomes 100, and 42.7 becomes 42.
            if (st.optBoolean("volume_supported", true)) (st.opt("volume") as? Number)?.toInt()?.coerceIn(0, 100) else null
        } catch (e: Exception) {
            // Malformed JSON ends here as null instead of throwing.
            null
        }

    /** Napis na zegarek z wyniku zapytania o stan; null = bez nowego napisu. */
    fun napisZWyniku(tg: Wynik?, glosnosc: Int?, tunel: Boolean): Napis? {
        // Connection errors win over everything else. A null result also stops here, because
        // opisPolaczenia maps null to the lockout text.
        opisPolaczenia(tg, false)?.let { return napisBledu(it, glosnosc) }
        // Every other Wynik type is handled by opisPolaczenia, so the else branch below only ever
        // sees Wynik.Blad. An Ok reply whose state cannot be parsed falls back to the generic
        // text.
        return when (tg) {
            is Wynik.Ok -> TerazGraLogika.czytaj(tg.tresc)?.let { napisMuzyki(it, glosnosc) }
                ?: Napis("Komputer", "nie wiem, co gra", false, glosnosc)
            else -> when {
                // Przy 429 zostaje poprzedni napis.
                tg is Wynik.Blad && tg.kod == 429 -> null
                // The 429 case is tested before the tunnel case, so throttling keeps the old text
                // even away from home. Through a tunnel, a 404 shows "poza domem" instead of the
                // restart hint.
                tunel -> napisPozaDomem(glosnosc)
                tg is Wynik.Blad && tg.kod == 404 ->
                    Napis("Komputer", "zrestartuj pilota na komputerze", false, glosnosc)
                else -> Napis("Komputer", "nie wiem, co gra", false, glosnosc)
            }
        }
    }

    /** Napis, gdy polaczenie idzie przez tunel, a nie przez siec domowa. */
    fun napisPozaDomem(glosnosc: Int?): Napis = Napis("Komputer", "poza domem", null, glosnosc)

    /** Opis bledu polaczenia albo null, gdy bledu nie ma. */
    fun opisPolaczenia(w: Wynik?, tloZablokowane: Boolean = false): String? = when (w) {
        is Wynik.ZlyPin, is Wynik.BrakUstawien -> "połącz telefon z komputerem"
        is Wynik.BrakDowodu -> "to nie wygląda na Twój komputer"
        is Wynik.KluczNiewazny -> "połącz telefon ponownie w domu"
        is Wynik.ZlyAdres -> "zły adres komputera"
        is Wynik.BrakSieci -> if (tloZablokowane) TLO_ZABLOKOWANE else "nie widzę komputera"
        is Wynik.Blad -> null
        // A missing result is reported the same way as a lockout.
        null, is Wynik.Blokada -> "za dużo prób, poczekaj"
        is Wynik.Ok -> null
    }

    /** Czy wolno znow uspic; ostatni < 0 = jeszcze nie usypiano. */
    fun senWolno(t: Long, ostatni: Long): Boolean = ostatni < 0L || t - ostatni >= SEN_CISZA_MS
}
