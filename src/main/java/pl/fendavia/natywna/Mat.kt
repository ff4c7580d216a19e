/*
 * Holds the interface's material settings as Compose snapshot state and turns them into a finished
 * Mater for any surface colour. wczytaj fills every setting from SharedPreferences, checks each
 * one against its allowed list or range, and migrates older boolean keys. ustawPad changes the pad
 * texture and writes it back through Opcje. Each effective choice is resolved in layers: a test
 * override applies only outside the "prosty" profile, and "auto" falls through to the Kawa
 * palette. teraz picks a Styl by id, tints colours toward the accent, adjusts gradients per finish
 * and brightness, and returns a Mater that padowy and tloPada derive from.
 */
package pl.fendavia.natywna

import android.content.SharedPreferences
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.sqrt

/**
 * Ustawienia materialu interfejsu: tekstury przyciskow, pad, swiatlo, logo
 * i proby. teraz() sklada z nich gotowy Mater dla danego koloru powierzchni.
 */
object Mat {

    /**
     * Equal to the id of STYLE[0], which is the entry teraz falls back to for an unknown id.
     */
    const val METAL = "te_anodized"
    const val wl = true

    /**
     * Snapshot state, so composables that read styl recompose when it changes; the "auto" value is
     * resolved to Kawa.tekstura inside teraz.
     */
    private val stylState = mutableStateOf("auto")
    var styl: String
        get() = stylState.value
        set(v) { stylState.value = v }

    /**
     * Passed into every Mater that teraz builds; wczytaj keeps it within 0..1.
     */
    var glebia    by mutableStateOf(0.85f)
    /**
     * Feeds sprezyna, where higher values give a lower stiffness and a lower damping ratio;
     * wczytaj keeps it within 0..1.
     */
    var sprezystosc by mutableStateOf(0.65f)
    var haptyka   by mutableStateOf(true)

    private val logoStylState = mutableStateOf("debossed")
    var logoStyl: String
        get() = logoStylState.value
        set(v) { logoStylState.value = v }

    /**
     * wczytaj clamps this to 0.05..0.45, so a stored 0.9 is read back as 0.45.
     */
    private val logoAlfaState = mutableStateOf(0.18f)
    var logoAlfa: Float
        get() = logoAlfaState.value
        set(v) { logoAlfaState.value = v }

    /** Rodzaj swiatla; "wyl" = wylaczone. */
    private val swiatloRodzajState = mutableStateOf("poswiata")
    var swiatloRodzaj: String
        get() = swiatloRodzajState.value
        set(v) { swiatloRodzajState.value = v }
    /**
     * Every kind except "wyl" counts as light on, including kinds that are not in SWIATLA.
     */
    val swiatlo: Boolean get() = swiatloRodzaj != "wyl"

    private val bobrPalecState = mutableStateOf("zaplon")
    var bobrPalec: String
        get() = bobrPalecState.value
        set(v) { bobrPalecState.value = v }

    /** Tekstura padu: "auto" = wedlug Kawa.para.pad, "gladki" = bez tekstury,
     *  "reszta" = jak styl, reszta = id konkretnej tekstury. */
    private val padStylState = mutableStateOf("auto")
    var padStyl: String
        get() = padStylState.value
        set(v) { padStylState.value = v }

    /**
     * Resolves only the "auto" token; "reszta" and "gladki" are left for idPada and pad to
     * interpret.
     */
    private val padTeraz get() = if (padStyl == "auto") Kawa.para.pad else padStyl
    /**
     * False only when the resolved value is "gladki", whether it was set directly or came from
     * Kawa.para.pad.
     */
    val pad: Boolean get() = padTeraz != "gladki"

    /** Czy id padu jest rozpoznane: tokeny "auto"/"reszta"/"gladki" albo id tekstury. */
    fun znanaPada(id: String) =
        id == "auto" || id == "reszta" || id == "gladki" || TEKSTURY.any { it.id == id }

    /** Efektywna tekstura padu; "reszta" i "gladki" biora aktualny styl. */
    private fun idPada(): String {
        val id = padTeraz
        // styl can still be "auto" here, and teraz then maps it to Kawa.tekstura, so even a
        // "gladki" pad yields a usable texture id for padowy.
        return if (id == "reszta" || id == "gladki") styl else id
    }

    /** Ustawia padStyl i od razu zapisuje matPadTekstura/matPad. */
    fun ustawPad(id: String) {
        // Unknown ids are dropped without effect, leaving padStyl and the stored keys unchanged.
        if (!znanaPada(id)) return
        padStyl = id
        // wczytaj reads matPadTekstura first, and the matPad boolean mirrors it so that the
        // fallback path gives the same on/off answer.
        Opcje.zapisz("matPadTekstura", id)
        Opcje.zapisz("matPad", id != "gladki")
    }

    /**
     * Allowed values for probaPrz, enforced in wczytaj; "srebro" also makes naKostce substitute
     * its colours.
     */
    val PROBY_PRZ = listOf("auto", "tekstura", "gladkie", "srebro")
    val PROBY_WYSP = listOf("auto", "tekstura", "gladkie")

    private val probaPrzState  = mutableStateOf("auto")
    var probaPrz: String
        get() = probaPrzState.value
        set(v) { probaPrzState.value = v }

    private val probaWyspyState = mutableStateOf("auto")
    var probaWyspy: String
        get() = probaWyspyState.value
        set(v) { probaWyspyState.value = v }

    /** Sila koloru: -1 = wedlug palety Kawa, 0..2 = przypieta. */
    private val probaKolorState = mutableStateOf(-1)
    /**
     * wczytaj parses this from a string and clamps it to -1..2, so "7" becomes 2 and a non-number
     * becomes -1.
     */
    var probaKolor: Int
        get() = probaKolorState.value
        set(v) { probaKolorState.value = v }

    /** Proby dzialaja tylko poza profilem "prosty". */
    private val proby get() = Pilot.profil != "prosty"

    /**
     * The override is ignored under the "prosty" profile, and "auto" from either path becomes
     * Kawa.para.przyciski; for example, probaPrz "srebro" under "prosty" still yields the palette
     * value.
     */
    val przyciskiJak: String get() {
        val z = if (proby) probaPrz else "auto"
        return if (z == "auto") Kawa.para.przyciski else z
    }

    val wyspyJak: String get() {
        val z = if (proby) probaWyspy else "auto"
        return if (z == "auto") Kawa.para.wyspy else z
    }

    /**
     * Any negative result means the palette decides: probaKolor -1 yields Kawa.para.kolor, while 2
     * stays 2.
     */
    val kolorSila: Int get() {
        val z = if (proby) probaKolor else -1
        return if (z < 0) Kawa.para.kolor else z
    }

    /** Kolor znaku na kostce przycisku; przy srebrnych przyciskach podmieniony. */
    fun naKostce(kolor: Color): Color =
        if (przyciskiJak != "srebro") kolor
        else if (kolor == Kawa.blad) Color(0xFFB00012) else Srebro.tekst

    /**
     * Order matters because teraz falls back to STYLE[0]. Ids must be unique, since every lookup
     * takes the first match.
     */
    val STYLE = listOf(
        Styl("te_anodized", "Anodized",
            "matte_metal",
            listOf(0f to k(0x161619)),
            k(0xFFFFFF, 0.09f),
            k(0xFF5500),
            listOf(
                0f to k(0xFF661A),
                0.58f to k(0xFF5500),
                1f to k(0xE04800)
            ),
            k(0x7D7D86),
            0.085f, 0.42f,
            rant = 0.16f),

        Styl("te_cnc_milled", "CNC",
            "recessed_cnc",
            listOf(0f to k(0x09090B), 1f to k(0x121216)),
            k(0xFFFFFF, 0.06f),
            k(0xFF4D00),
            listOf(
                0f to k(0xFF6E24),
                0.6f to k(0xFF5500),
                1f to k(0xC93F00)
            ),
            k(0x6E6E77),
            ziarno = 0.95f, poswiata = 0.34f,
            faktura = "frez", rant = 0f),

        Styl("te_brushed_titanium", "Tytan",
            "brushed_metal",
            listOf(0f to k(0x16181C), 0.5f to k(0x1D2026), 1f to k(0x15171B)),
            k(0xB9C8DC, 0.22f),
            k(0xFF5E00),
            listOf(
                0f to k(0xFF8533),
                0.48f to k(0xFF5E00),
                1f to k(0xD64700)
            ),
            k(0x838894),
            0.04f, 0.44f,
            obudWBok = true, faktura = "szczotka"),

        Styl("te_soft_touch", "Silikon",
            "soft_rubber",
            listOf(0f to k(0x18181B)),
            k(0xFFFFFF, 0.08f),
            k(0xFF580A),
            listOf(
                0f to k(0xFF7E3D),
                0.6f to k(0xFF580A),
                1f to k(0xDB4200)
            ),
            k(0x868690),
            0.03f, 0.38f,
            faktura = "kropki", rant = 0.04f),

        Styl("te_smoked_glass", "Dymione",
            "smoked_glass",
            listOf(0f to k(0x161418, 0.58f)),
            k(0xFF823C, 0.3f),
            k(0xFF5500),
            listOf(
                0f to k(0xFF8A3C, 0.92f),
                1f to k(0xFF5500, 0.78f)
            ),
            k(0xFFFFFF, 0.56f),
            0.05f, 0.58f,
            faktura = "szklo"),

        Styl("te_carbon_grid", "Carbon",
            "carbon",
            listOf(0f to k(0x121215)),
            k(0xFFFFFF, 0.12f),
            k(0xFF4D00),
            listOf(0f to k(0xFF5E14), 1f to k(0xD93E00)),
            k(0x7C7C85),
            0.04f, 0.46f,
            faktura = "carbon"),

        Styl("liquid_glass", "Liquid Glass",
            "liquid_glass",
            listOf(0f to k(0xFFFFFF, 0.1f)),
            k(0xFFFFFF, 0.34f),
            k(0xFFFFFF),
            listOf(
                0f to k(0xFFFFFF, 0.42f),
                1f to k(0xFFFFFF, 0.14f)
            ),
            k(0xFFFFFF, 0.65f),
            0.02f, 0.25f,
            faktura = "szklo", rant = 0.2f,
            kapsRamka = k(0xFFFFFF, 0.52f)),

        Styl("ceramic_white", "Ceramic",
            "ceramic",
            listOf(0f to k(0xE5E4DF)),
            k(0xFFFFFF, 0.85f),
            k(0x1B1B1E),
            listOf(
                0f to k(0x2A2A2F),
                1f to k(0x141417)
            ),
            k(0x71717A),
            ziarno = 0.14f, poswiata = 0.22f,
            faktura = "ceramika", rant = 0f),

        Styl("candy_gloss", "Candy",
            "candy_gloss",
            listOf(0f to k(0x1C1222, 0.8f)),
            k(0xFFA0C8, 0.26f),
            k(0xFF4F8B),
            listOf(
                0f to k(0xFF7EB0),
                0.52f to k(0xFF4F8B),
                1f to k(0xE02B6D)
            ),
            k(0xFFE0EE, 0.6f),
            0f, 0.54f,
            faktura = "zelka", blik = true)
    )

    /**
     * Left out of STYLE but joined into TEKSTURY, so znana, znanaPada and teraz still accept it by
     * id.
     */
    private val OLED = Styl("oled",
        "OLED",
        "oled_rim",
        listOf(0f to Color.Black), k(0xFFFFFF, 0.12f), k(0xFF5500),
        listOf(0f to k(0xFF5500, 0.14f)),
        k(0x8A8A93),
        0f, 0.6f,
        faktura = "brak", rant = 0f)

    private val TEKSTURY = STYLE + OLED

    /** Czy id tekstury jest rozpoznane. */
    fun znana(id: String) = id == "auto" || TEKSTURY.any { it.id == id }

    /**
     * Whitelists for wczytaj: a stored value outside its list is replaced by that setting's
     * default.
     */
    val LOGA = listOf("debossed", "satin", "floating", "oled")
    val SWIATLA = listOf("wyl", "poswiata", "pierscien", "smuga", "kropki")
    val BOBRY = listOf("wyl", "zaplon", "odblask", "rozlanie")

    /** Odczyt ulamka z prefs; przy bledzie wartosc domyslna. */
    private fun ulamek(p: android.content.SharedPreferences, klucz: String, domyslny: Float): Float =
        try { p.getFloat(klucz, domyslny) } catch (e: Exception) { domyslny }

    /**
     * Every value is validated or clamped here, so corrupt or foreign data falls back to defaults
     * instead of reaching teraz; Wzor.wczytaj runs last with the same prefs.
     */
    fun wczytaj(p: android.content.SharedPreferences) {
        // ulamek exists because getFloat throws when a key holds another type; the catch turns
        // that into the default.
        styl       = p.getString("matTekstura", null)?.takeIf { znana(it) } ?: "auto"
        glebia     = ulamek(p, "matGlebia", 0.85f).coerceIn(0f, 1f)
        sprezystosc = ulamek(p, "matSprezystosc", 0.65f).coerceIn(0f, 1f)
        haptyka    = p.getBoolean("matHaptyka", true)
        logoStyl   = p.getString("matLogoStyl", null)?.takeIf(LOGA::contains) ?: "debossed"
        logoAlfa   = ulamek(p, "matLogoAlfa", 0.18f).coerceIn(0.05f, 0.45f)
        // Migracja: stary bool matSwiatlo -> nowy rodzaj swiatla.
        swiatloRodzaj = p.getString("matSwiatloRodzaj", null)?.takeIf(SWIATLA::contains)
            ?: if (p.getBoolean("matSwiatlo", true)) "poswiata" else "wyl"
        // Migracja analogiczna: stary bool matPad -> tekstura padu.
        padStyl = p.getString("matPadTekstura", null)?.takeIf { znanaPada(it) }
            ?: if (p.getBoolean("matPad", true)) "auto" else "gladki"
        bobrPalec  = p.getString("matBobrPalec", null)?.takeIf(BOBRY::contains) ?: "zaplon"
        probaPrz   = p.getString("probaPrz", null)?.takeIf(PROBY_PRZ::contains) ?: "auto"
        probaWyspy = p.getString("probaWyspy", null)?.takeIf(PROBY_WYSP::contains) ?: "auto"
        // probaKolor is stored as a string, unlike the float keys, so it is parsed and clamped
        // rather than read with getInt.
        probaKolor = p.getString("probaKolor", null)?.toIntOrNull()?.coerceIn(-1, 2) ?: -1
        Wzor.wczytaj(p)
    }

    /**
     * Returns snap when Opcje.mniejRuchu is set. Otherwise, at sprezystosc 0.65: k = 403,
     * stiffness ≈ 447.8, and damping = 25.65 / (2·sqrt(362.7)) ≈ 0.67. At 0 the damping is about
     * 0.88 and at 1 about 0.54.
     */
    fun <T> sprezyna(): FiniteAnimationSpec<T> {
        if (Opcje.mniejRuchu) return snap()
        val k = 520f - 180f * sprezystosc
        return spring(dampingRatio = (38f - sprezystosc * 19f) / (sqrt(k * 0.9f) * 2f),
                      stiffness   = k / 0.9f)
    }

    /**
     * Builds against the pad background and then flattens the result: depth drops to 35% and the
     * rim to half, so a rim of 0.16 becomes 0.08.
     */
    fun padowy(): Mater {
        val baza = teraz(Kawa.padTlo, idPada())
        return baza.copy(wglebienie = baza.wglebienie * 0.35f, rant = baza.rant * 0.5f)
    }

    /** Kolor tla padu: srodek obudowy nalozony na podklad i tlo padu. */
    fun tloPada(): Color {
        // A smooth pad keeps the plain background and skips the material blend entirely.
        if (!pad) return Kawa.padTlo
        val m = teraz(Kawa.padTlo, idPada())
        // size / 2 picks the middle colour stop: index 1 of three stops, or index 0 of a single
        // stop.
        val srodek = m.obud[m.obud.size / 2].second
        // A null podklad, which is every finish except liquid glass, leaves only the pad
        // background under the middle stop.
        val pod = m.podklad?.compositeOver(Kawa.padTlo) ?: Kawa.padTlo
        return srodek.compositeOver(pod)
    }

    /**
     * Every haptic pulse passes through this gate, so turning haptyka off silences them all.
     */
    fun bzyk(ms: Long) { if (haptyka) Sterowanie.wibruj(ms) }

    // == SILNIK: kolor powierzchni -> Mater ==

    fun teraz(pow0: Color, wybor: String = styl): Mater {
        // Only the literal "auto" is resolved here; any other unknown id falls back to STYLE[0]
        // below.
        val id = if (wybor == "auto") Kawa.tekstura else wybor

        // Kolor powierzchni, bieli i cienia przesuniete ku akcentowi wedlug kolorSila (0, 1, 2).
        val obud = if (kolorSila == 0) pow0 else lerp(pow0, Kawa.akcent.copy(alpha = pow0.alpha), if (kolorSila == 1) 0.06f else 0.14f)
        val biel = if (kolorSila == 0) Color.White else lerp(Color.White, Kawa.akcent, if (kolorSila == 1) 0.5f else 0.9f)
        val cien = if (kolorSila == 0) Color.Black else lerp(Color.Black, Kawa.akcent, if (kolorSila == 1) 0.1f else 0.24f)

        // This local name shadows the styl property for the rest of the function; wybor has
        // already consumed the property's value.
        val styl = TEKSTURY.find { it.id == id } ?: STYLE[0]
        val wyk = styl.wyk

        val fiksAkcent = Kawa.akcent
        val fiksChwytna = Kawa.naAkcencie
        // Tests the tinted surface, not the accent: a luminance above 0.3 marks a bright surface
        // and switches outlines, glass text and the depth scaling below.
        val akcentJasny = obud.luminance() > 0.3f
        val fiksCien = if (akcentJasny) Kawa.liniaMocna else Color.White

        // Tekst cichy, chyba ze na tej powierzchni ginie - wtedy mieszanka z tekstem wysp.
        val tekstFinal = if (kontrast(Kawa.tekstCichy, obud) >= kontrast(Kawa.wyspaTekst, obud) ||
            kontrast(Kawa.tekstCichy, obud) >= 4.5f) {
            Kawa.tekstCichy
        } else {
            lerp(obud, Kawa.wyspaTekst, 0.78f)
        }

        // The default gradient comes from the accent for every finish; only liquid glass, OLED and
        // candy replace it below.
        val obudFinal = lerp(fiksAkcent, Color.White, 0.14f)
        val obudSrodek = fiksAkcent
        val obudDol = lerp(fiksAkcent, Color.Black, 0.12f)

        // 1. BAZOWE GRADIENTY I FAKTURY
        var podkladBazowy = listOf(0f to obud)
        var obudowa = listOf(0f to obudFinal, 0.58f to obudSrodek, 1f to obudDol)

        when (styl.faktura) {
            "frez" -> {
                podkladBazowy = listOf(0f to obud)
            }
            "szczotka" -> {
                // Brushed Titanium
                podkladBazowy = listOf(
                    0f to obud,
                    0.5f to lerp(obud, Color.White, if (akcentJasny) 0.22f else 0.05f),
                    1f to lerp(obud, Color.Black, 0.05f)
                )
            }
        }

        // 2. OBWÓDKA
        var kontur = if (akcentJasny) fiksCien.copy(alpha = 0.38f) else Color.White.copy(alpha = styl.ramka.alpha.coerceIn(0.09f, 0.22f))

        // 3. RÓŻNICOWANIE WYKOŃCZEŃ (LiquidGlass / szkło dymione / OLED / Candy)
        var chwytna = fiksChwytna
        // Stays null for every finish except liquid glass; tloPada treats null as the bare pad
        // background.
        var podklad: Color? = null
        // Finishes not listed here keep the default gradient, outline and grip colour built above.
        when (wyk) {
            "liquid_glass" -> {
                // A translucent copy of the surface that tloPada composites under the middle stop.
                podklad = obud.copy(alpha = 0.62f)
                podkladBazowy = listOf(0f to lerp(Color.White, fiksAkcent, 0.1f).copy(alpha = 0.1f))
                val szklo = lerp(Color.White, fiksAkcent, 0.22f)
                obudowa = listOf(
                    0f to szklo.copy(alpha = 0.46f),
                    1f to szklo.copy(alpha = 0.18f)
                )
                // On a bright surface the grip switches to the normal text colour, because white
                // would not read against it.
                chwytna = if (akcentJasny) Kawa.tekst else Color.White
                if (akcentJasny) kontur = Color.White.copy(alpha = 0.6f)
            }
            "smoked_glass" -> {
                podkladBazowy = listOf(0f to obud.copy(alpha = 0.8f))
            }
            "oled_rim" -> {
                // A single faint accent stop replaces the three-stop gradient for the OLED rim.
                obudowa = listOf(0f to fiksAkcent.copy(alpha = 0.14f))
            }
            "candy_gloss" -> {
                podkladBazowy = listOf(0f to lerp(obud, fiksAkcent, if (akcentJasny) 0.1f else 0.06f).copy(alpha = 0.94f))
                obudowa = listOf(
                    0f to lerp(fiksAkcent, Color.White, 0.22f),
                    0.52f to fiksAkcent,
                    1f to lerp(fiksAkcent, Color.Black, 0.16f)
                )
                // Candy overrides the outline on both bright and dark surfaces.
                kontur = fiksAkcent.copy(alpha = 0.26f)
            }
        }

        // 4. Na jasnej powierzchni mniej wgłębienia i poświaty, mocniejszy rant.
        val liquid = wyk == "liquid_glass"
        // On a bright surface depth shrinks to 22%, glow to 60% and the rim grows by 1.6×, so
        // Anodized's rim of 0.16 becomes 0.256.
        val wglebienie = if (akcentJasny) styl.wglebienie * 0.22f else styl.wglebienie
        val poswiata = if (akcentJasny) styl.poswiata * 0.6f else styl.poswiata
        val rant = if (akcentJasny) styl.rant * 1.6f else styl.rant

        // Arguments are positional and must follow Mater's constructor order. kapsRamka is passed
        // only for liquid glass. The second-to-last flag is true only when the first base stop is
        // fully opaque, which is false for liquid glass at alpha 0.1.
        return Mater(
            podkladBazowy,
            styl.obudWBok,
            podklad,
            kontur,
            fiksAkcent,
            obudowa,
            liquid,
            chwytna,
            tekstFinal,
            styl.ziarno,
            poswiata,
            styl.faktura,
            wglebienie,
            rant,
            styl.blik,
            if (liquid) styl.kapsRamka else null,
            wyk == "oled_rim",
            podkladBazowy[0].second.alpha >= 1f,
            glebia,
            biel,
            cien
        )
    }

    /**
     * This is the WCAG contrast ratio, which ranges from 1 to 21; white against black gives 1.05 /
     * 0.05 = 21, and the argument order does not matter.
     */
    fun kontrast(a: Color, b: Color): Float {
        val la = a.luminance(); val lb = b.luminance()
        return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
    }
}
