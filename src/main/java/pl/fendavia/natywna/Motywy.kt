/*
 * Holds the app's colour themes as fixed palettes and turns a chosen theme id into the colours
 * stored in Kawa. An id is resolved first: the special ids auto and kawa-auto follow the phone's
 * light or dark mode. The palette is then copied into Kawa field by field. After that, either a
 * service palette replaces the accent, or a program colour is mixed into the accent, surfaces,
 * lines, pads and pill. The selection list, the reading of stored values and the saving of a
 * choice through Opcje all use the same id strings, so an id must match across LISTA, KOLEJNOSC
 * and the label functions.
 */
package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import pl.fendavia.lacze.KolorProgramu
import pl.fendavia.lacze.ParyMotywow

/** Palety motywów i ich zastosowanie do [Kawa]. */
object Motywy {
    /**
     * Colours in k are read by position: zastosuj reads indices 0 to 12 and probka reads the first
     * 10, so every palette needs at least 13 entries in the order listed on k.
     */
    class Motyw(
        val id: String,
        val nazwa: String,
        val ciemny: Boolean,
        /** 13 kolorów: tlo, karta, kartaMocna, wyspa, linia, liniaMocna, tekst, tekstCichy, akcent, naAkcencie, ok, blad, ostrzezenie */
        val k: LongArray,
        /** kolor tekstu na wyspie (null = kolor tekstu, k[6]) */
        val wyspaTekst: Long? = null,
        /** styl tekstury, gdy ParyMotywow.PARY nie ma pary dla motywu */
        val tekstura: String = "te_anodized"
    )

    /** Id-y specjalne spoza LISTA. */
    const val PROGRAM = "program"
    /**
     * probka and zastosuj resolve kawa-auto to kawa when the phone is light and to czekolada when
     * it is dark. zZapisu also maps a missing value or a stored "kawa" to kawa-auto.
     */
    const val KAWA_AUTO = "kawa-auto"

    /** Wszystkie motywy; pierwszy (Kawa) jest też zapasowym. */
    private val LISTA: List<Motyw> = listOf(
        // 0. Kawa — pomijana na liście wyboru; używana przez kawa-auto w trybie jasnym.
        Motyw(
            id = "kawa", nazwa = "Kawa", ciemny = false,
            k = longArrayOf(
                0xEFE6D8L, 0xF8F1E6L, 0xE0CFB6L, 0x3A2616L, 0xD6C4A8L, 0x8C7253L, 0x2B1D12L,
                0x5E4A36L, 0x6B4423L, 0xFFFFFFL, 0x1B7A34L, 0xC00012L, 0xA35200L
            ),
            wyspaTekst = 0xF3E7D6L
        ),
        // 1. Jasny
        Motyw(
            id = "jasny", nazwa = "Jasny", ciemny = false,
            k = longArrayOf(
                0xF2F2F7L, 0xFFFFFFL, 0xE5E5EAL, 0xFFFFFFL, 0xD1D1D6L, 0x8A8A93L, 0x111114L,
                0x5C5C66L, 0x111114L, 0xFFFFFFL, 0x1B8A3AL, 0xD70015L, 0xB25A00L
            )
        ),
        // 2. Ciemny
        Motyw(
            id = "ciemny", nazwa = "Ciemny", ciemny = true,
            k = longArrayOf(
                0x0C0C10L, 0x17171CL, 0x2A2A33L, 0x22222AL, 0x33333DL, 0x6C6C78L, 0xF4F4F6L,
                0xA6A6B0L, 0xFFFFFFL, 0x000000L, 0x30D158L, 0xFF453AL, 0xFF9F0AL
            )
        ),
        // 3. Złoty
        Motyw(
            id = "zloty", nazwa = "Złoty", ciemny = true,
            k = longArrayOf(
                0x000000L, 0x12100BL, 0x1F1B11L, 0x15120CL, 0x3A3221L, 0x8F7F55L, 0xFBF6E8L,
                0xCBBF9DL, 0xE6C15AL, 0x1A1405L, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            )
        ),
        // 4. Candy
        Motyw(
            id = "candy", nazwa = "Candy", ciemny = false,
            k = longArrayOf(
                0xFFE6F1L, 0xFFF5FAL, 0xFFD3E6L, 0xFFF5FAL, 0xF7B9D4L, 0xB8588AL, 0x3B0A26L,
                0x7A3559L, 0xC81E75L, 0xFFFFFFL, 0x1B8A3AL, 0xD70015L, 0xB25A00L
            ),
            tekstura = "candy_gloss"
        ),
        // 5. Orzech
        Motyw(
            id = "orzech", nazwa = "Orzech", ciemny = false,
            k = longArrayOf(
                0xD9C6A8L, 0xE6D6BCL, 0xC6AD87L, 0x4A2F1BL, 0xBFA47DL, 0x6F5537L, 0x24170DL,
                0x4D3A27L, 0x5A3A22L, 0xFFFFFFL, 0x1B7A34L, 0xA8000FL, 0xA35200L
            ),
            wyspaTekst = 0xF3E7D6L
        ),
        // 6. Czekolada — używana przez kawa-auto w trybie ciemnym
        Motyw(
            id = "czekolada", nazwa = "Czekolada", ciemny = true,
            k = longArrayOf(
                0x2A1D15L, 0x35261BL, 0x46331FL, 0x3D2B1FL, 0x54402EL, 0x9A7B5CL, 0xF3E7D6L,
                0xCDB79BL, 0xC99A5BL, 0x2A1D15L, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            )
        ),
        // 7. Mięta
        Motyw(
            id = "monolit", nazwa = "Mięta", ciemny = true,
            k = longArrayOf(
                0x0D1715L, 0x152420L, 0x192D27L, 0x152420L, 0x2F4940L, 0x6F9787L, 0xEFF9F3L,
                0xA7C2B7L, 0xA8F2D5L, 0x12372BL, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            )
        ),
        // 8. Błękit
        Motyw(
            id = "szyna", nazwa = "Błękit", ciemny = true,
            k = longArrayOf(
                0x111822L, 0x1A2736L, 0x25394DL, 0x1A2736L, 0x34475BL, 0x7891ABL, 0xEEF5FEL,
                0xB3C5D9L, 0xA9D8FFL, 0x122E47L, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            )
        ),
        // 9. Szałwia
        Motyw(
            id = "szuflada", nazwa = "Szałwia", ciemny = false,
            k = longArrayOf(
                0xEFEDE8L, 0xF8F7F3L, 0xE5E9E3L, 0xF8F7F3L, 0xC7CEC5L, 0x6F7F77L, 0x252E2BL,
                0x495D55L, 0x2F6650L, 0xFFFFFFL, 0x1B7A34L, 0xC00012L, 0xA35200L
            )
        ),
        // 10. Lawenda
        Motyw(
            id = "wyspy", nazwa = "Lawenda", ciemny = true,
            k = longArrayOf(
                0x191523L, 0x282235L, 0x322A42L, 0x282235L, 0x4A3A58L, 0x9B84B2L, 0xFAF2FFL,
                0xCFBFDEL, 0xE3C9FEL, 0x332044L, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            )
        ),
        // 11. Grafit
        Motyw(
            id = "grafit", nazwa = "Grafit", ciemny = true,
            k = longArrayOf(
                0x0F0F11L, 0x18181BL, 0x232328L, 0x161619L, 0x34343BL, 0x74747EL, 0xF5F5F7L,
                0xA6A6B0L, 0xFF5500L, 0x1C0900L, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            )
        ),
        // 12. Czarny metal
        Motyw(
            id = "metal", nazwa = "Czarny metal", ciemny = true,
            k = longArrayOf(
                0x050506L, 0x0E0E11L, 0x1A1A1FL, 0x121216L, 0x2B2B32L, 0x6C6C76L, 0xF4F4F6L,
                0x9C9CA6L, 0xFF4D00L, 0x1C0800L, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            ),
            tekstura = "te_cnc_milled"
        ),
        // 13. Karbon
        Motyw(
            id = "karbon", nazwa = "Karbon", ciemny = true,
            k = longArrayOf(
                0x0A0A0CL, 0x151518L, 0x202025L, 0x121215L, 0x323238L, 0x71717BL, 0xF4F4F6L,
                0xA2A2ACL, 0xFF4D00L, 0x1C0800L, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            ),
            tekstura = "te_carbon_grid"
        ),
        // 14. Candy noc
        Motyw(
            id = "candynoc", nazwa = "Candy noc", ciemny = true,
            k = longArrayOf(
                0x140D18L, 0x22162AL, 0x30203AL, 0x1C1222L, 0x4D3558L, 0x96789FL, 0xFFF1F7L,
                0xD0B3C4L, 0xFF5F97L, 0x2B0514L, 0x7FDC9AL, 0xFF9B9BL, 0xFFB340L
            ),
            tekstura = "candy_gloss"
        )
    )

    /** Palety serwisów: (ciemny, 10 kolorów w kolejności k). W zastosuj liczą się akcent [8] i naAkcencie [9]. */
    private val SERWISY: Map<String, Pair<Boolean, LongArray>> = mapOf(
        "youtube" to (false to longArrayOf(
            0xFFFFFFL, 0xF2F2F2L, 0xE5E5E5L, 0xFFFFFFL, 0xE3E3E3L, 0xA8A8A8L, 0x0F0F0FL, 0x5C5C5CL, 0xCC0022L, 0xFFFFFFL
        )),
        "netflix" to (true to longArrayOf(
            0x000000L, 0x141414L, 0x262626L, 0x181818L, 0x333333L, 0x7A7A7AL, 0xFFFFFFL, 0xB3B3B3L, 0xE50914L, 0xFFFFFFL
        )),
        "spotify" to (true to longArrayOf(
            0x121212L, 0x1C1C1CL, 0x2A2A2AL, 0x202020L, 0x2E2E2EL, 0x727272L, 0xFFFFFFL, 0xB3B3B3L, 0x1ED760L, 0x000000L
        )),
        "prime" to (true to longArrayOf(
            0x0F171EL, 0x1A242FL, 0x253241L, 0x1A242FL, 0x2C3A4AL, 0x6B7F95L, 0xFFFFFFL, 0xAAB7C4L, 0x00A8E1L, 0x001018L
        )),
        "disney" to (true to longArrayOf(
            0x040714L, 0x0E1330L, 0x1A2148L, 0x10153AL, 0x262E5CL, 0x6872A8L, 0xF9F9F9L, 0xB0B6D6L, 0x1F6AE8L, 0xFFFFFFL
        )),
        "hbomax" to (true to longArrayOf(
            0x000000L, 0x0F0F1AL, 0x1C1C2EL, 0x121220L, 0x2A2A40L, 0x6D6D90L, 0xFFFFFFL, 0xB4B4C8L, 0x3D5CFFL, 0xFFFFFFL
        )),
        "appletv" to (true to longArrayOf(
            0x000000L, 0x1C1C1EL, 0x2C2C2EL, 0x1C1C1EL, 0x38383AL, 0x8E8E93L, 0xFFFFFFL, 0xAEAEB2L, 0xFFFFFFL, 0x000000L
        )),
        "applemusic" to (true to longArrayOf(
            0x000000L, 0x1C1C1EL, 0x2C2C2EL, 0x1C1C1EL, 0x38383AL, 0x8E8E93L, 0xFFFFFFL, 0xAEAEB2L, 0xE5173AL, 0xFFFFFFL
        )),
        "amazonmusic" to (true to longArrayOf(
            0x000000L, 0x141414L, 0x242424L, 0x181818L, 0x2E2E2EL, 0x727272L, 0xFFFFFFL, 0xB3B3B3L, 0x25D1DAL, 0x000000L
        ))
    )

    /** Kolejność na liście wyboru; motywy spoza niej trafiają na koniec. */
    private val KOLEJNOSC = listOf(
        "metal", "grafit", "karbon", "auto", "program",
        "jasny", "ciemny", "kawa-auto",
        "orzech", "czekolada", "zloty", "szuflada",
        "monolit", "szyna", "wyspy", "candynoc", "candy"
    )

    /** Etykieta do wyboru; null dla nieznanego id. */
    private fun nazwaDoWyboru(id: String): String? = when (id) {
        "auto" -> "Auto"
        PROGRAM -> tr("Jak program", "Like the app")
        // The kawa-auto entry takes Kawa's label, while Kawa itself never appears in the list,
        // because DO_WYBORU drops index 0 and KOLEJNOSC does not contain "kawa".
        KAWA_AUTO -> nazwaTr(LISTA[0])
        else -> LISTA.firstOrNull { it.id == id }?.let { nazwaTr(it) }
    }

    /** Pary (id, etykieta) do wyboru: KOLEJNOSC, potem motywy z LISTA spoza niej. */
    val DO_WYBORU: List<Pair<String, String>> get() {
        // Kawa (indeks 0) pomijana; motyw spoza KOLEJNOSC trafia na koniec.
        val palety = LISTA.drop(1).map { it.id }
        // Every id in LISTA after index 0 is already in KOLEJNOSC, so reszta is empty now. A
        // palette added to LISTA but not to KOLEJNOSC still shows up, at the end.
        val reszta = palety.filter { it !in KOLEJNOSC }
        // mapNotNull drops any id that nazwaDoWyboru does not know, so a stray entry in KOLEJNOSC
        // is silently left out instead of giving an empty label.
        return (KOLEJNOSC + reszta).mapNotNull { id -> nazwaDoWyboru(id)?.let { id to it } }
    }

    /** Nazwa motywu po polsku/angielsku. */
    private fun nazwaTr(m: Motyw): String = when (m.id) {
        "szuflada" -> tr("Szałwia", "Sage")
        "ciemny" -> tr("Ciemny", "Dark")
        "grafit" -> tr("Grafit", "Graphite")
        "karbon" -> tr("Karbon", "Carbon")
        "orzech" -> tr("Orzech", "Walnut")
        "candynoc" -> tr("Candy noc", "Candy night")
        "kawa" -> tr("Kawa", "Coffee")
        "jasny" -> tr("Jasny", "Light")
        "metal" -> tr("Czarny metal", "Black metal")
        "szyna" -> tr("Błękit", "Sky blue")
        "wyspy" -> tr("Lawenda", "Lavender")
        "zloty" -> tr("Złoty", "Gold")
        "monolit" -> tr("Mięta", "Mint")
        "czekolada" -> tr("Czekolada", "Chocolate")
        else -> m.nazwa
    }

    /** Aktywny wybór: zapisany motyw lub PROGRAM. */
    val wybrany: String get() = if (Opcje.kolorProgramu) PROGRAM else Opcje.motyw

    /**
     * Saves a choice from the selection list through Opcje. PROGRAM is stored only as the
     * kolorProgramu flag, and the saved motyw is left untouched, so wybrany reports PROGRAM while
     * the flag is set.
     */
    fun wybierz(id: String) {
        val wProgramie = id == PROGRAM
        // Choosing PROGRAM resets motywProgram to "auto" and keeps the previous motyw value.
        if (wProgramie) {
            Opcje.motywProgram = "auto"
            Opcje.zapisz("motywProgram", "auto")
        } else {
            Opcje.motyw = id
            Opcje.zapisz("motyw", id)
        }
        // kolorProgramu zapisywany tylko przy zmianie
        if (Opcje.kolorProgramu != wProgramie) {
            Opcje.kolorProgramu = wProgramie
            Opcje.zapisz("kolorProgramu", wProgramie)
        }
    }

    /**
     * Only "auto", kawa-auto and ids in LISTA count as known; PROGRAM does not. A stored "program"
     * therefore becomes kawa-auto in zZapisu.
     */
    fun znany(id: String) = id == "auto" || id == KAWA_AUTO || LISTA.any { it.id == id }
    /** Odczyt z zapisu — brak, Kawa lub nieznany → kawa-auto. */
    fun zZapisu(id: String?): String = if (id == null || id == "kawa" || !znany(id)) KAWA_AUTO else id

    /**
     * Pierwsze 10 kolorów motywu jako próbka.
     * "Jak program"/"Auto" → jasny/ciemny, kawa-auto → Kawa/Czekolada wg trybu telefonu;
     * null dla nieznanego id.
     */
    fun probka(id: String, telefonCiemny: Boolean): List<Color>? {
        // The id is resolved the same way as in zastosuj, except that PROGRAM is also mapped here,
        // to jasny or ciemny.
        val cel = when (id) {
            PROGRAM, "auto" -> if (telefonCiemny) "ciemny" else "jasny"
            KAWA_AUTO -> if (telefonCiemny) "czekolada" else "kawa"
            else -> id
        }
        // An id that matches no palette returns null instead of falling back to Kawa the way
        // zastosuj does.
        val m = LISTA.firstOrNull { it.id == cel } ?: return null
        // take(10) keeps indices 0 to 9, up to naAkcencie, so ok, blad and ostrzezenie never
        // appear in the sample.
        return m.k.take(10).map(::kolor)
    }

    /**
     * ORing with 0xFF000000 sets the alpha byte to fully opaque, so the 24-bit palette values
     * become opaque ARGB colours; for example, 0x123456 becomes 0xFF123456.
     */
    private fun kolor(v: Long) = Color(v or 0xFF000000L)

    /** Współczynnik kontrastu WCAG. */
    private fun kontrast(a: Color, b: Color): Float {
        // Relative luminance plus 0.05 on each side. The ratio puts the lighter colour over the
        // darker one, so the result is always at least 1. White on black gives 1.05 / 0.05 = 21,
        // and two equal colours give 1.
        val la = a.luminance() + 0.05f
        val lb = b.luminance() + 0.05f
        return (if (la > lb) la / lb else lb / la)
    }

    /** Zapamiętuje powierzchnie motywu bez domieszki koloru programu. */
    private fun bezProgramu() {
        // The snapshot must be taken after the palette is copied and before the program branch
        // tints karta, kartaMocna and wyspa, so the Bez fields hold the untinted surfaces.
        Kawa.kartaBez = Kawa.karta
        Kawa.kartaMocnaBez = Kawa.kartaMocna
        Kawa.wyspaBez = Kawa.wyspa
    }

    /** Miesza kolor motywu z kolorem programu w udziale d * intensywnosc. */
    private fun miks(d: Double, bazowy: Long, program: Int, intensywnosc: Double) =
        kolor(KolorProgramu.mieszaj(bazowy.toInt(), program, d * intensywnosc).toLong())

    /**
     * Ustawia kolory [Kawa] według motywu. Serwis podmienia akcent na kolor marki;
     * bez serwisu kolor programu (o sile [sila]) domieszany jest do akcentu, powierzchni,
     * linii, padów i pastylki.
     */
    fun zastosuj(id: String, telefonCiemny: Boolean,
                 serwis: String? = null, program: Int? = null,
                 sila: Float = 1f, wMediach: Boolean = false) {
        // A null or unrecognised serwis gives no pair, so the call falls through to the program
        // branch.
        val para = SERWISY[serwis]
        // The resolution of auto and kawa-auto to a light or dark palette must happen before the
        // wMediach step, which checks the resolved palette's ciemny flag.
        var token = when (id) {
            "auto" -> if (telefonCiemny) "ciemny" else "jasny"
            KAWA_AUTO -> if (telefonCiemny) "czekolada" else "kawa"
            else -> id
        }
        // W mediach: podstawowy jasny albo ciemny motyw, zależnie od jasności wybranego.
        if (wMediach) {
            // For example, "candynoc" becomes "ciemny" and "candy" becomes "jasny". A token with
            // no palette counts as light.
            token = if (LISTA.firstOrNull { it.id == token }?.ciemny == true) "ciemny" else "jasny"
        }
        // An unknown token falls back to LISTA[0], so Kawa is always filled with a complete
        // palette.
        val m = LISTA.firstOrNull { it.id == token } ?: LISTA[0]
        val c = m.k
        Kawa.tlo              = kolor(c[0])
        Kawa.karta            = kolor(c[1])
        Kawa.kartaMocna       = kolor(c[2])
        Kawa.wyspa            = kolor(c[3])
        Kawa.linia            = kolor(c[4])
        Kawa.liniaMocna       = kolor(c[5])
        Kawa.tekst            = kolor(c[6])
        Kawa.tekstCichy       = kolor(c[7])
        Kawa.akcent           = kolor(c[8])
        Kawa.naAkcencie       = kolor(c[9])
        Kawa.ok               = kolor(c[10])
        Kawa.blad             = kolor(c[11])
        Kawa.ostrzezenie      = kolor(c[12])
        // If a palette has no wyspaTekst, island text uses the normal text colour c[6].
        Kawa.wyspaTekst       = kolor(m.wyspaTekst ?: c[6])
        // Dark palettes use their own background colour c[0] for text on colour; light palettes
        // use plain white.
        Kawa.naKolorze        = if (m.ciemny) kolor(c[0]) else Color.White
        Kawa.ciemny           = m.ciemny
        // Para tekstur z ParyMotywow, inaczej domyślna z tekstury motywu.
        Kawa.para = ParyMotywow.PARY[m.id] ?: ParyMotywow.Para(m.tekstura, "reszta", "tekstura", "tekstura", 0, "-")
        // The texture comes from the chosen pair's styl. Motyw.tekstura is read only when
        // ParyMotywow has no pair for this id.
        Kawa.tekstura = Kawa.para.styl

        // Pady i pastylka bez koloru programu
        Kawa.padTlo    = Kawa.kartaMocna
        Kawa.padZnak   = Kawa.tekstCichy
        Kawa.padZnakSila = 0f
        Kawa.pastylka  = Kawa.karta
        Kawa.naPastylce = Kawa.tekst
        Kawa.pastylkaSila = 0f
        // Must run after the resets above and before the branches below, so the Bez fields reflect
        // the plain palette.
        bezProgramu()

        // A recognised service takes precedence: the program colour and sila are ignored whenever
        // para is not null.
        if (para != null) {
            // Serwis: akcent = kolor marki; przy kontraście z tłem < 1.8 akcent = tekst, a na nim tło.
            val akcentSerwisu = kolor(para.second[8])
            // Only indices 8 and 9 of the service palette are read. For example, luminances of 0.5
            // and 0.3 give 0.55 / 0.35 ≈ 1.57, which is below 1.8, so the theme's text colour
            // becomes the accent and the background is drawn on it.
            if (kontrast(akcentSerwisu, Kawa.tlo) < 1.8f) {
                Kawa.akcent = Kawa.tekst
                Kawa.naAkcencie = Kawa.tlo
            } else {
                Kawa.akcent = akcentSerwisu
                Kawa.naAkcencie = kolor(para.second[9])
            }
        } else if (program != null && sila > 0f) {
            // sila values above 1 are clamped to 1. Zero or negative values never reach this
            // point, because of the sila > 0 check above.
            val s = sila.toDouble().coerceIn(0.0, 1.0)
            // The program accent is derived from the program colour and the palette's background
            // c[0]. It is used below for the accent, the pad symbol and the pill, while the
            // surfaces mix in the raw program colour.
            val akcentProgramu = KolorProgramu.akcent(program, c[0].toInt())
            // Akcent z koloru programu.
            Kawa.akcent = miks(s, c[8], akcentProgramu, 1.0)
            Kawa.naAkcencie = miks(s, c[9], KolorProgramu.naAkcencie(akcentProgramu), 1.0)
            // Powierzchnie i linie z niewielką domieszką koloru programu.
            Kawa.karta      = miks(s, c[1], program, 0.08)
            Kawa.kartaMocna = miks(s, c[2], program, 0.16)
            Kawa.wyspa      = miks(s, c[3], program, 0.08)
            Kawa.linia      = miks(s, c[4], program, 0.18)
            Kawa.liniaMocna = miks(s, c[5], program, 0.30)
            // programPad: "logo" → tło padu = kartaMocna motywu; "tlo" → znak padu bez koloru programu.
            Kawa.padTlo = if (Opcje.programPad == "logo") kolor(c[2]) else Kawa.kartaMocna
            // With "tlo" the pad symbol keeps tekstCichy and padZnakSila stays 0 from the reset.
            if (Opcje.programPad != "tlo") {
                Kawa.padZnak = miks(s, c[7], akcentProgramu, 1.0)
                Kawa.padZnakSila = s.toFloat()
            }
            // Pastylka w kolorze programu.
            Kawa.pastylka = miks(s, c[1], akcentProgramu, 1.0)
            Kawa.naPastylce = miks(s, c[6], KolorProgramu.naAkcencie(akcentProgramu), 1.0)
            // The pad and pill strengths are set to s only in this branch; every other path leaves
            // them at the 0 set by the reset.
            Kawa.pastylkaSila = s.toFloat()
        }
    }
}
