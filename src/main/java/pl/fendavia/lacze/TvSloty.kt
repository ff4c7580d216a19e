/*
 * Describes the TV remote's slots, each a key list whose first element is a tag and whose second,
 * if any, is a button code, action code or app id. The functions check slots against GUZIKI,
 * INNE_AKCJE and TvDane.APKI, give preview names and check support by brand. nowy and zJson build
 * a two-section Uklad from the defaults or from saved JSON, passing ok and the default lists to
 * Uklad.zJson. przeniesNaDruga moves a slot between sections and undoes the add if the removal
 * fails.
 */
package pl.fendavia.lacze

/**
 * Sloty pilota TV: klucze "@tvk" (guziki), "@tvx" (akcje), "@tvapp" (apki) i "@klodka".
 * Domyślne układy górnej i dolnej sekcji, walidacja slotów i odczyt układu z JSON-a.
 */
object TvSloty {
    const val APKA = "@tvapp"

    /** Domyślna liczba slotów w rzędzie dolnej sekcji. */
    const val DOL_W_RZEDZIE = 4
    const val INNE = "@tvx"
    const val KLAW = "@tvk"
    const val KLODKA = "@klodka"

    /** @tvk + guziki */
    val GUZIKI: Map<String, String> = linkedMapOf(
        "BACK" to "Wstecz", "HOME" to "Start", "ENTER" to "OK",
        "UP" to "Góra", "DOWN" to "Dół", "LEFT" to "Lewo", "RIGHT" to "Prawo",
        "VOLUMEUP" to "Głośniej", "VOLUMEDOWN" to "Ciszej", "MUTE" to "Wycisz",
    )

    /** @tvx + akcje */
    val INNE_AKCJE: Map<String, String> = linkedMapOf(
        "graj" to "Pauza", "zasil" to "Wyłącz", "pisz" to "Pisz", "www" to "WWW",
        "przGora" to "Wyżej", "przDol" to "Niżej", "przTv" to "Przeglądarka z telefonu",
    )

    /** Litera segmentu: "@tvk" guziki, "@tvx" akcje poza siatkami, "@tvapp" apka. */
    fun klaw(g: String) = Slot(listOf(KLAW, g))
    fun inne(c: String) = Slot(listOf(INNE, c))
    fun apka(id: String) = Slot(listOf(APKA, id))

    /** Domyślne apki górnej sekcji. */
    val DOMYSLNE_GORA: List<Slot> =
        listOf("netflix", "youtube", "prime", "disney", "hbomax", "spotify", "appletv", "applemusic")
            .map { apka(it) }

    /** Domyślne sloty dolnej sekcji. */
    val DOMYSLNE_DOL: List<Slot> = listOf(
        klaw("BACK"), klaw("HOME"), inne("graj"), inne("zasil"), inne("pisz"),
        klaw("VOLUMEDOWN"), klaw("MUTE"), klaw("VOLUMEUP"),
        klaw("LEFT"), klaw("UP"), klaw("DOWN"), klaw("RIGHT"), klaw("ENTER"),
        inne("przGora"), inne("przDol"),
    )

    /** Dawna domyślna kolejność dolnej sekcji; zJson zamienia ją na DOMYSLNE_DOL. */
    val DOMYSLNE_DOL_STARE: List<Slot> = listOf(
        klaw("BACK"), klaw("HOME"), klaw("ENTER"), inne("graj"), inne("zasil"),
        klaw("LEFT"), klaw("UP"), klaw("DOWN"), klaw("RIGHT"), inne("pisz"),
        klaw("VOLUMEDOWN"), klaw("MUTE"), klaw("VOLUMEUP"), inne("przGora"), inne("przDol"),
    )

    /** Wszystkie sloty podglądowe: apki + guziki @tvk + akcje @tvx + kłódka. */
    val WSZYSTKIE: List<Slot>
        get() = TvDane.APKI.map { apka(it.id) } +
            GUZIKI.keys.map { klaw(it) } +
            INNE_AKCJE.keys.map { inne(it) } +
            Slot(listOf(KLODKA))

    /** Guzik kanału pilota ("@tvk"/"@tvx"/"@tvapp") — NIE kłódka, NIE dziura. */
    fun jestTv(s: Slot): Boolean {
        // An empty key list gives null here, so it counts as not a TV slot, as does the lock.
        val t = s.k.firstOrNull()
        return t == KLAW || t == INNE || t == APKA
    }

    /** Czy slot ma znany klucz z poprawną liczbą elementów i nie ma dodatkowych danych. */
    fun ok(s: Slot): Boolean {
        val t = s.k
        // A slot with any l value is rejected, whatever its key.
        if (s.l != null) return false
        // An empty key list returns false before the when, so the lock must have exactly one
        // element and the other tags exactly two.
        return when (t.firstOrNull() ?: return false) {
            KLODKA -> t.size == 1
            KLAW -> t.size == 2 && t[1] in GUZIKI
            INNE -> t.size == 2 && t[1] in INNE_AKCJE
            APKA -> t.size == 2 && TvDane.APKI.any { it.id == t[1] }
            else -> false
        }
    }

    /** Nazwa slotu dla podglądu. */
    fun nazwa(s: Slot): String? {
        val t = s.k.firstOrNull() ?: return null
        return when (t) {
            // Gives null for the lock, an unknown tag, an unknown code or a missing second
            // element.
            KLAW -> GUZIKI[s.k.getOrNull(1)]
            INNE -> INNE_AKCJE[s.k.getOrNull(1)]
            APKA -> TvDane.APKI.firstOrNull { it.id == s.k.getOrNull(1) }?.nazwa
            else -> null
        }
    }

    /** Czy pilot danej marki obsługuje slot. */
    fun umie(marka: String, s: Slot): Boolean {
        val t = s.k.firstOrNull()
        if (t == INNE) {
            // Example: "zasil" is refused for "lg", "przTv" is allowed only for "sam", "www" only
            // for "atv", and every other action is allowed.
            return when (s.k.getOrNull(1)) {
                "zasil" -> marka != "lg"
                "przTv" -> marka == "sam"
                "www" -> marka == "atv"
                else -> true
            }
        }
        // Buttons, the lock and unknown tags are always treated as supported.
        if (t != APKA) return true
        // An app id missing from TvDane.APKI is never supported.
        val apka = TvDane.APKI.firstOrNull { it.id == s.k.getOrNull(1) } ?: return false
        // "bt" supports no apps, "lg" needs a non-null lg entry, and any other brand uses the atv
        // flag.
        return when (marka) {
            "lg" -> apka.lg != null
            "bt" -> false
            else -> apka.atv
        }
    }

    /** Nowy układ z domyślnymi slotami obu sekcji. */
    fun nowy(wRzedzie: Int = 5): Uklad {
        // Copies the defaults into mutable lists, so later edits leave the shared default lists
        // unchanged. The top width comes from wRzedzie, while the bottom width is set to
        // DOL_W_RZEDZIE.
        val uklad = Uklad(DOMYSLNE_GORA.toMutableList(), DOMYSLNE_DOL.toMutableList(), wRzedzie, zUstawieniami = false,
            rzedyPisz = 5)
        uklad.wRzedziePisz = DOL_W_RZEDZIE
        return uklad
    }

    /**
     * Układ odczytany z JSON-a; pusty lub brakujący tekst daje nowy układ.
     * Dawną domyślną dolną sekcję zamienia na obecną.
     */
    fun zJson(tekst: String?, wRzedzie: Int = 5): Uklad {
        if (tekst.isNullOrEmpty()) return nowy(wRzedzie)
        val nowy = Uklad.zJson(tekst, ok = ::ok, domMysz = DOMYSLNE_GORA, domPisz = DOMYSLNE_DOL, zUstawieniami = false,
            rzedyPisz = 5)
        // Dawna domyślna kolejność dolnej sekcji → obecna domyślna.
        if (nowy.pisz == DOMYSLNE_DOL_STARE) {
            // Refills pisz in place rather than giving it a new list.
            nowy.pisz.clear()
            nowy.pisz.addAll(DOMYSLNE_DOL)
        }
        // Domyślna dolna sekcja bez zapisanej szerokości rzędu dostaje domyślną szerokość.
        if (nowy.pisz == DOMYSLNE_DOL && nowy.wRzedziePisz == 0) nowy.wRzedziePisz = DOL_W_RZEDZIE
        return nowy
    }

    /**
     * Przenosi slot do drugiej sekcji (góra⇄dół). Gdy usunięcie ze źródła się nie uda,
     * cofa dodanie i zwraca `false`.
     */
    fun przeniesNaDruga(u: Uklad, i: Int, zDolnej: Boolean): Boolean {
        // An index outside the source section returns false with nothing changed.
        val co = u.lista(zDolnej).getOrNull(i) ?: return false
        if (!u.dodaj(co, pisanie = !zDolnej)) return false
        if (!u.usun(i, pisanie = zDolnej)) {
            // Undoes the add by removing the last slot of the target section.
            u.usun(u.lista(pisanie = !zDolnej).lastIndex, pisanie = !zDolnej)
            return false
        }
        return true
    }
}
