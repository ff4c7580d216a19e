/*
 * Resolves interface looks from a theme name. Each theme maps to a Para bundle of style, pad,
 * button, island and colour choices, and several themes share one bundle. The per-field resolvers
 * return the caller's own choice unless it is "auto" or, for colour, negative; only then do they
 * read the theme's bundle. Unknown themes get a fixed default bundle.
 */
package pl.fendavia.lacze

object ParyMotywow {

    const val CNC = "te_cnc_milled"
    const val TYTAN = "te_brushed_titanium"
    const val CARBON = "te_carbon_grid"
    const val CERAMIC = "ceramic_white"
    const val ANODIZED = "te_anodized"
    const val DYMIONE = "te_smoked_glass"
    const val LIQUID = "liquid_glass"
    const val CANDY = "candy_gloss"

    /**
     * The last field only tags which bundle was picked; the default bundle tags itself "-".
     */
    data class Para(
        val styl: String, val pad: String,
        val przyciski: String, val wyspy: String,
        val kolor: Int, val zrodlo: String,
    )

    private val T01 = Para(CNC, "reszta", "tekstura", "tekstura", 0, "T01")
    private val T04 = Para(TYTAN, "reszta", "srebro", "tekstura", 0, "T04")
    private val T05 = Para(CARBON, "reszta", "gladkie", "gladkie", 0, "T05")
    private val T07 = Para(ANODIZED, CERAMIC, "gladkie", "tekstura", 0, "T07")
    private val T08 = Para(ANODIZED, TYTAN, "tekstura", "gladkie", 1, "T08")
    private val T10 = Para(DYMIONE, CARBON, "tekstura", "tekstura", 1, "T10")
    private val T11 = Para(CANDY, "reszta", "gladkie", "tekstura", 0, "T11")
    private val T12 = Para(TYTAN, "reszta", "srebro", "gladkie", 2, "T12")
    private val T14 = Para(LIQUID, CARBON, "srebro", "tekstura", 0, "T14")
    private val T18 = Para(ANODIZED, CNC, "gladkie", "gladkie", 2, "T18")

    /**
     * Keys are theme names; kawa, orzech, czekolada and zloty all resolve to one bundle.
     */
    val PARY: Map<String, Para> = buildMap {
        put("metal", T01)
        put("grafit", T04)
        put("karbon", T05)
        put("jasny", T07)
        put("ciemny", T18)
        put("kawa", T08)
        put("orzech", T08)
        put("czekolada", T08)
        put("zloty", T08)
        put("monolit", T10)
        put("szuflada", T10)
        put("szyna", T12)
        put("wyspy", T12)
        put("candynoc", T11)
        put("candy", T14)
    }

    fun para(motyw: String): Para = PARY[motyw]
        ?: Para(ANODIZED, "reszta", "tekstura", "tekstura", 0, "-")

    fun przyciski(wybor: String, motyw: String): String =
        if (wybor == "auto") para(motyw).przyciski else wybor

    fun wyspy(wybor: String, motyw: String): String =
        if (wybor == "auto") para(motyw).wyspy else wybor

    /**
     * Colour uses a number instead of "auto": any value of 0 or above wins, so kolor(-1, "ciemny")
     * gives 2 while kolor(0, "ciemny") gives 0.
     */
    fun kolor(wybor: Int, motyw: String): Int =
        if (wybor >= 0) wybor else para(motyw).kolor

    fun styl(wybor: String, motyw: String): String =
        if (wybor == "auto") para(motyw).styl else wybor

    fun pad(wybor: String, motyw: String): String =
        if (wybor == "auto") para(motyw).pad else wybor
}
