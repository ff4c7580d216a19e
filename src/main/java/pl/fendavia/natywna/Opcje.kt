/*
 * Holds the app's options as Compose mutable state in one singleton, so UI that reads a property
 * recomposes when it changes. wczytaj must run first. It keeps the SharedPreferences handle,
 * checks every stored value against an allowed set or range, runs one-time migrations guarded by
 * flag keys, and passes derived values on to Jezyk, Motywy, Sterowanie, Mat and Trafianie. Later
 * changes are written back key by key through zapisz or the dedicated save functions. Before
 * wczytaj, every write is silently dropped and usage counters read 0, because all writes go
 * through the nullable prefs handle.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.Gesty
import pl.fendavia.lacze.MenuDolne
import pl.fendavia.lacze.Prezentacja
import pl.fendavia.lacze.RysujKanal
import pl.fendavia.lacze.Rysunek
import pl.fendavia.lacze.TasmaPastylki
import pl.fendavia.lacze.UstPada
import pl.fendavia.lacze.UstawieniaLogika
import pl.fendavia.lacze.ZrzutTekst
import java.util.Locale

/** Opcje aplikacji jako stan Compose, trwale zapisywane w SharedPreferences "opcje". */
object Opcje {
    const val WSTECZ_W_TRYBACH = false
    /**
     * Loaded from the key "konfigRosnie", not from a key with its own name.
     */
    var konfigDawna = false
    const val powiadomienie = false
    /**
     * Set only by wczytaj. Every writer uses safe calls on it, so saves made before loading are
     * lost rather than failing.
     */
    private var prefs: SharedPreferences? = null
    const val programUGory = true

    // Fizyka + gesty
    var kursor by mutableStateOf(1.0); var przyspieszenie by mutableStateOf("lagodne")
    var stylPrzewijania by mutableStateOf("pierwsza")
    /**
     * On load only 1.0, 1.5 and 2.5 are accepted; any other stored speed becomes 1.5.
     */
    var przewSzybkosc by mutableStateOf(1.5); var lupa by mutableStateOf(true)
    var odwroc by mutableStateOf(false)
    var rozped by mutableStateOf(true); var chwyt by mutableStateOf(true)
    var kciuk by mutableStateOf(true)
    /**
     * Checked against these three values on load, falling back to "zalezy".
     */
    var dwaPad by mutableStateOf("zalezy") // zalezy | klik | tryb
    var padTekst by mutableStateOf(false)
    var padKursor by mutableStateOf(false)
    var pas by mutableStateOf(true)
    var przyciskiMyszy by mutableStateOf(false)
    var krawedz by mutableStateOf(false)
    var krawedzPrawa by mutableStateOf(false)
    var padNaGorze by mutableStateOf(false)
    var padNaGorzePisz by mutableStateOf(false)
    var wibracja by mutableStateOf(true)

    // Dyktowanie
    var dyktEnter by mutableStateOf(false)
    var dyktEn by mutableStateOf(false)
    var dyktCiagle by mutableStateOf(false)

    var blokadaObrotu by mutableStateOf(false)
    var klodka by mutableStateOf(false)
    /**
     * On load anything other than "tekst" becomes "enter".
     */
    var wysylanie by mutableStateOf("enter") // enter | tekst

    // Zrzut tekstu i ekranu
    var zrzutGdzie by mutableStateOf("komputer") // komputer | telefon
    var zrzutFolder by mutableStateOf("skrzynka") // skrzynka|obrazy|pulpit|pobrane
    var zrzutWyglad by mutableStateOf("luk")
    var synchro by mutableStateOf(true)
    var screenCo by mutableStateOf("oba")
    var zrzutSchowek by mutableStateOf("oba")
    var zrzutOstatnia by mutableStateOf("komp")
    var padStart by mutableStateOf("touchpad") // touchpad | pisanie

    var powrotPisanie by mutableStateOf(false)
    var enterMyszka by mutableStateOf(true)

    // Gry
    var padWGrach by mutableStateOf(true)
    var padGry by mutableStateOf(false)
    var padGryGora by mutableStateOf(true)
    var trybGier by mutableStateOf("1") // 1 | 2
    var fpsCzulosc by mutableStateOf(1.0)
    var fpsKucanie by mutableStateOf("c") // c | ctrl

    var mniejRuchu by mutableStateOf(false)
    var przygaszanie by mutableStateOf(false)
    var wyspaChowaj by mutableStateOf(true)
    /** Mała karta wyspy: true = przy prawej krawędzi; strona "gora" albo "dol", od której się wysuwa. */
    var wyspaMaleOffset by mutableStateOf(false)
    var wyspaMaleStrona by mutableStateOf("gora")
    /**
     * On load the stored city is trimmed and replaced by "Warszawa" when it is empty, longer than
     * 60 characters or contains a control character.
     */
    var miastoPogody by mutableStateOf("Warszawa")

    var autoPisanie by mutableStateOf(true)
    var szukajPola by mutableStateOf(true)
    var dymek by mutableStateOf("kropla") // kropla | wachlarz
    // "matrix"|"maszyna"|"blask"|"mgla"|"spad"|"brak"
    var animLiter by mutableStateOf("matrix")
    var edycjaPin by mutableStateOf(false)
    /**
     * Restored from a '|'-joined string with empty entries dropped and at most 12 entries kept.
     */
    var dymekKolej by mutableStateOf<List<String>>(emptyList())
    var autokorekta by mutableStateOf(true)
    var klawiatura by mutableStateOf("bober") // bober | telefon

    // Motyw kolorystyczny
    var motyw by mutableStateOf("kawa")
    var kolorySerwisow by mutableStateOf(true)
    var kolorProgramu by mutableStateOf(false)
    private val obrazyKoloryStan = mutableStateOf(0)
    /** Ile koloru motywu (0–100 %) bierze się z obrazu; każda zmiana od razu zapisana. */
    var obrazyKolory: Int
        get() = obrazyKoloryStan.value
        set(v) { obrazyKoloryStan.value = v; zapisz("obrazyKolory", v.toDouble()) }

    // Rysowanie
    var rysZnak by mutableStateOf(true)
    var rysAlfa by mutableStateOf(100)
    /**
     * 0.0 unless the stored value lies within 1.2..2.6.
     */
    var rysEkran by mutableStateOf(0.0)
    var rysGrubosc by mutableStateOf(Rysunek.GRUBOSC_NA_START)
    var rysKolor by mutableStateOf(0)

    // Prezentacje
    var prezLitery by mutableStateOf(30); var prezCzulosc by mutableStateOf(15)
    var prezKolor by mutableStateOf(0); var prezGrubosc by mutableStateOf(1)
    var prezCzysc by mutableStateOf(true); var prezPrompter by mutableStateOf(false)
    var prezPomocBylo by mutableStateOf(false)
    var prezOdSrodka by mutableStateOf(true)
    var rysKrycie by mutableStateOf(100)
    var motywProgram by mutableStateOf("auto") // jasny | ciemny | auto
    var ikonaKierunek by mutableStateOf("poziom") // poziom | pion
    var pasekProgramu by mutableStateOf(false)
    // null = użytkownik nie zapisał jeszcze wyboru
    var koloZapis by mutableStateOf<Boolean?>(null)
    /**
     * Reads as false until a choice has been saved; wczytaj sets koloZapis only when the "kolo"
     * key exists.
     */
    val kolo: Boolean get() = koloZapis ?: false
    var koloPrawa by mutableStateOf(true)
    /**
     * Clamped to 0..1 on load, so an out-of-range stored value such as 1.3 becomes 1.
     */
    var koloY by mutableStateOf(0.4f)             // 0 = góra … 1 = dół
    var wyspaDolna by mutableStateOf(false)

    var pastylkaLewa by mutableStateOf("pisz")
    var pastylkaPrawa by mutableStateOf("mow")
    /**
     * Parsed from the stored string by Reszta.czytaj; defaults to Reszta.DOMYSLNA.
     */
    var pastylkaKolej by mutableStateOf<List<String>>(Reszta.DOMYSLNA)
    var pastylkaUkryte by mutableStateOf<Set<String>>(emptySet())
    /**
     * Updates the state first, then persists the order as ids joined with '|', the form wczytaj
     * hands back to Reszta.czytaj.
     */
    fun zapiszPastylke(l: List<String>) {
        pastylkaKolej = l
        prefs?.edit()?.putString("pastylkaKolej", l.joinToString("|"))?.apply()
    }
    /**
     * Adds the id when hiding and removes it when showing, then stores the whole set under
     * "pastylkaUkryte".
     */
    fun pastylkaUkryj(id: String, ukryj: Boolean) {
        pastylkaUkryte = if (ukryj) pastylkaUkryte + id else pastylkaUkryte - id
        prefs?.edit()?.putStringSet("pastylkaUkryte", pastylkaUkryte)?.apply()
    }

    // null = domyślna lista menu dolnego
    var menuLista by mutableStateOf<List<String>?>(null)
    var menuPola by mutableStateOf(MenuDolne.DOM_POL)
    /**
     * The "prosty" profile both picks the default list and filters it. With menuLista null, the
     * result is MenuDolne.domyslna(true) minus any entry MenuDolne.dozwolone rejects for that
     * profile.
     */
    fun menuWybrane(): List<String> {
        val p = Pilot.profil == "prosty"
        val bazowa = menuLista ?: MenuDolne.domyslna(p)
        return bazowa.filter { MenuDolne.dozwolone(it, p) }
    }
    fun zapiszMenu(l: List<String>) {
        menuLista = l
        prefs?.edit()?.putString("menuLista", MenuDolne.zapis(l))?.apply()
    }
    /** Zamienia zakładkę menu dolnego z sąsiadką o [krok] dalej; false, gdy nie ma z kim. */
    fun przesunMenu(id: String, krok: Int): Boolean {
        val wybrane = menuWybrane()
        val nowa = pl.fendavia.lacze.MediaDane.przesun(wybrane, id, krok)
        if (nowa == wybrane) return false
        zapiszMenu(nowa)
        return true
    }
    /**
     * Normalises the requested count through MenuDolne.pola and saves it. It then trims the
     * current selection to fit, so reducing the field count also shortens the stored list.
     */
    fun zapiszMenuPola(n: Int) {
        menuPola = MenuDolne.pola(n)
        prefs?.edit()?.putInt("menuPola", menuPola)?.apply()
        // zwężenie obcina nadmiar listy
        val wybrane = menuWybrane()
        val przycieta = MenuDolne.przytnij(wybrane, menuPola, Pilot.profil == "prosty")
        // Skips the extra write only when trimming changed nothing and a custom list is already
        // stored. With menuLista null, the default list is saved as an explicit list.
        if (przycieta == wybrane && menuLista != null) return
        zapiszMenu(przycieta)
    }

    var okienka by mutableStateOf("tel")          // tel | recznie | wyl
    var programDx by mutableStateOf(0f)
    var programDy by mutableStateOf(0f)
    var programPad by mutableStateOf("logo")      // logo | tlo | oba

    var klawiszeGlosnosci by mutableStateOf(true)
    var ekranBlokady by mutableStateOf(true)
    var blokadaWylacznik by mutableStateOf(true)
    var blokadaDwaRazy by mutableStateOf(true)
    var zakladkiWyl by mutableStateOf<Set<String>>(emptySet())
    var schowekPasek by mutableStateOf(false)
    var tasmaRuch by mutableStateOf("2")
    var pytajZamkniecie by mutableStateOf(false)
    var klawRzad by mutableStateOf<List<String>>(emptyList())

    /** Wyłączone animacje systemowe = mniej ruchu w aplikacji. */
    fun ruchZTelefonu(ctx: Context) {
        // Only a scale of exactly 0 counts as reduced motion; a missing setting defaults to 1.0
        // and gives false. wczytaj calls this on every load, so mniejRuchu always follows the
        // system and is never read from storage.
        mniejRuchu = Settings.Global.getFloat(ctx.contentResolver, "animator_duration_scale", 1.0f) == 0.0f
    }

    /** W układzie "zwykly" znaczenie padNaGorze jest odwrócone. */
    val przyciskiUGory: Boolean get() = if (uklad == "zwykly") !padNaGorze else padNaGorze
    /**
     * Applies the inverse of przyciskiUGory's mapping before saving, so the stored flag always
     * means "top" in terms of the current layout.
     */
    fun ustawPrzyciskiUGory(gora: Boolean) { padNaGorze = if (uklad == "zwykly") !gora else gora; zapisz("padNaGorze", padNaGorze) }
    /** Zmiana układu zachowuje położenie przycisków widoczne dla użytkownika. */
    fun ustawUklad(u: String) { val gora = przyciskiUGory; uklad = u; zapisz("uklad", u); ustawPrzyciskiUGory(gora) }

    /** Wczytaj zapisane opcje; nieznane wartości zastępuje domyślnymi. */
    fun wczytaj(ctx: Context) {
        // Mode 0 is Context.MODE_PRIVATE.
        val p = ctx.getSharedPreferences("opcje", 0)
        prefs = p
        Trafianie.wczytaj(ctx)
        // porównanie po float, bo wartość jest zapisywana jako float
        kursor = p.getFloat("kursor", 1.0f).let { f -> listOf(0.6, 1.0, 1.5).firstOrNull { it.toFloat() == f } } ?: 1.0
        przyspieszenie = p.getString("przyspieszenie", "lagodne")!!
            .let { if (it in Gesty.KRZYWE) it else "lagodne" }
        stylPrzewijania = p.getString("stylPrzewijania", "pierwsza")!!
            .let { if (it == "obecna") it else "pierwsza" }
        // 1.0, 1.5 and 2.5 are exact in float, so the float-to-double round trip matches the list
        // directly.
        przewSzybkosc = p.getFloat("przewSzybkosc", 1.5f).toDouble().let { if (it in listOf(1.0, 1.5, 2.5)) it else 1.5 }
        lupa = p.getBoolean("lupa", true); odwroc = p.getBoolean("odwroc", false)
        rozped = p.getBoolean("rozped", true); chwyt = p.getBoolean("chwyt", true)
        kciuk = p.getBoolean("kciuk", true)
        dwaPad = p.getString("dwaPad", "zalezy")!!.let { if (it in listOf("zalezy", "klik", "tryb")) it else "zalezy" }
        padTekst = p.getBoolean("padTekst", false); padKursor = p.getBoolean("padKursor", false)
        pas = p.getBoolean("pas", true)
        przyciskiMyszy = p.getBoolean("przyciskiMyszy", false)
        krawedz = p.getBoolean("krawedz", false); krawedzPrawa = p.getBoolean("krawedzPrawa", false)
        // jednorazowe wyłączenie krawędzi
        if (!p.getBoolean("krawedzieWyl1130", false)) {
            krawedz = false; krawedzPrawa = false
            p.edit().putBoolean("krawedz", false).putBoolean("krawedzPrawa", false)
                .putBoolean("krawedzieWyl1130", true).apply()
        }
        padNaGorze = p.getBoolean("padNaGorze", false); padNaGorzePisz = p.getBoolean("padNaGorzePisz", false)
        wibracja = p.getBoolean("wibracja", true); dyktEnter = p.getBoolean("dyktEnter", false)
        dyktCiagle = p.getBoolean("dyktCiagle", false)
        dyktEn = p.getBoolean("dyktEn", false)
        blokadaObrotu = p.getBoolean("blokadaObrotu", false); klodka = p.getBoolean("klodka", false)
        wysylanie = p.getString("wysylanie", "enter")!!.let { if (it == "tekst") it else "enter" }
        miastoPogody = p.getString("miastoPogody", "Warszawa")!!.trim()
            // tylko znaki drukowalne, sensowna długość
            .let { if (it.length !in 1..60 || it.any { c -> c < ' ' }) "Warszawa" else it }
        klawiatura = p.getString("klawiatura", "bober")!!.let { if (it == "telefon") it else "bober" }
        dymek = p.getString("dymek", "kropla")!!.let { if (it == "wachlarz") it else "kropla" }
        edycjaPin = p.getBoolean("edycjaPin", false)
        // stara flaga matrix=false → "brak"
        animLiter = (p.getString("animLiter", null)
            ?: if (p.getBoolean("matrix", true)) "matrix" else "brak")
            .let { if (it in setOf("brak", "matrix", "maszyna", "blask", "mgla", "spad")) it else "matrix" }
        dymekKolej = p.getString("dymekKolej", "")!!.split("|")
            .filter { it.isNotEmpty() }.take(12)
        autokorekta = p.getBoolean("autokorekta", true)
        autoPisanie = p.getBoolean("autoPisanie", true)
        szukajPola = p.getBoolean("szukajPola", true)
        zrzutGdzie = p.getString("zrzutGdzie", "komputer")!!.let { if (it == "telefon") it else "komputer" }
        zrzutFolder = p.getString("zrzutFolder", "skrzynka")!!
            .let { if (it in listOf("skrzynka", "obrazy", "pulpit", "pobrane")) it else "skrzynka" }
        zrzutWyglad = ZrzutTekst.wyglad(p.getString("zrzutWyglad", null))
        zrzutSchowek = ZrzutTekst.schowek(p.getString("zrzutSchowek", null))
        zrzutOstatnia = ZrzutTekst.akcja(p.getString("zrzutOstatnia", null))
        padStart = p.getString("padStart", "touchpad")!!.let { if (it == "pisanie") it else "touchpad" }
        powrotPisanie = p.getBoolean("powrotPisanie", false)
        enterMyszka = p.getBoolean("enterMyszka", true)
        padWGrach = p.getBoolean("padWGrach", true)
        padGry = p.getBoolean("padGry", false)
        padGryGora = p.getBoolean("padGryGora", true)
        // getString's result is treated as nullable here, with null and unknown values both giving
        // "1".
        trybGier = p.getString("trybGier", "1")?.let { if (it == "1" || it == "2") it else "1" } ?: "1"
        // Clamped rather than reset, so a stored 5.0 becomes 4.0 and 0.1 becomes 0.3.
        fpsCzulosc = p.getFloat("fpsCzulosc", 1.0f).toDouble().coerceIn(0.3, 4.0)
        fpsKucanie = p.getString("fpsKucanie", "c")?.let { if (it == "c" || it == "ctrl") it else "c" } ?: "c"
        // Overrides mniejRuchu from the system animation scale on every load.
        ruchZTelefonu(ctx)
        przygaszanie = p.getBoolean("przygaszanie", false)
        wyspaChowaj = p.getBoolean("wyspaChowaj", true)
        wyspaMaleOffset = p.getBoolean("wyspaMaleOffset", false)
        wyspaMaleStrona = p.getString("wyspaMaleStrona", "gora")?.let { if (it == "dol") it else "gora" } ?: "gora"
        Jezyk.wybor = p.getString("jezyk", "auto")!!.let { if (Jezyk.znany(it)) it else "auto" }
        // inny wybór niż pl/en zamieniany na konkretny język i zapisywany
        if (Jezyk.wybor != "pl" && Jezyk.wybor != "en") {
            Jezyk.wybor = UstawieniaLogika.jezykBezAuto(
                Jezyk.wybor, Locale.getDefault().language)
            p.edit().putString("jezyk", Jezyk.wybor).apply()
        }
        tasmaRuch = TasmaPastylki.znana(p.getString("tasmaRuch", null))
        motyw = Motywy.zZapisu(p.getString("motyw", null))
        kolorProgramu = p.getBoolean("kolorProgramu", false)
        obrazyKoloryStan.value = p.getFloat("obrazyKolory", 0f).toInt().coerceIn(0, 100)
        kolorySerwisow = p.getBoolean("kolorySerwisow", true)
        rysZnak = p.getBoolean("rysZnak", true)
        // Integer options are stored as floats and read back truncated by toInt, then clamped; a
        // stored 100.7 becomes 100, and 5 becomes 15.
        rysAlfa = p.getFloat("rysAlfa", 100f).toInt().coerceIn(RysujKanal.ALFA_MIN, 100)
        rysEkran = p.getFloat("rysEkran", 0.0f).toDouble().let { if (it in 1.2..2.6) it else 0.0 }
        rysGrubosc = p.getFloat("rysGrubosc", 12f).toInt().coerceIn(Rysunek.GRUBOSC_MIN, Rysunek.GRUBOSC_MAX)
        // Clamps to a valid index into Rysunek.KOLORY.
        rysKolor = p.getFloat("rysKolor", 0f).toInt().coerceIn(0, Rysunek.KOLORY.size - 1)
        prezLitery = p.getFloat("prezLitery", 30f).toInt().coerceIn(16, 60)
        prezCzulosc = p.getFloat("prezCzulosc", 15f).toInt().coerceIn(5, 45)
        // Clamps to valid indexes into the pen colour and thickness tables.
        prezKolor = p.getFloat("prezKolor", 0f).toInt().coerceIn(0, Prezentacja.PISAK_KOLORY.size - 1)
        prezGrubosc = p.getFloat("prezGrubosc", 1f).toInt().coerceIn(0, Prezentacja.PISAK_GRUBOSCI.size - 1)
        prezCzysc = p.getBoolean("prezCzysc", true)
        prezPrompter = p.getBoolean("prezPrompter", false)
        prezPomocBylo = p.getBoolean("prezPomocBylo", false)
        prezOdSrodka = p.getBoolean("prezOdSrodka", true)
        rysKrycie = p.getFloat("rysKrycie", 100f).toInt().coerceIn(10, 100)
        motywProgram = p.getString("motywProgram", "auto")!!
            .let { if (it in listOf("jasny", "ciemny", "auto")) it else "auto" }
        // Applies the theme once per load. It must run after motyw, kolorProgramu and motywProgram
        // are read. With kolorProgramu true, the jasny/ciemny/auto choice is applied instead of
        // the named theme.
        Motywy.zastosuj(if (kolorProgramu) motywProgram else motyw, false)
        ikonaKierunek = p.getString("ikonaKierunek", "poziom")!!.let { if (it == "pion") it else "poziom" }
        pasekProgramu = p.getBoolean("pasekProgramu", false)
        // Leaves null when the key was never written, which keeps "no choice yet" apart from an
        // explicit false.
        koloZapis = if (p.contains("kolo")) p.getBoolean("kolo", true) else null
        koloPrawa = p.getBoolean("koloPrawa", true)
        // getFloat throws ClassCastException when the key holds another type, so the fallback 0.4
        // also covers mistyped data before clamping.
        koloY = (try { p.getFloat("koloY", 0.4f) } catch (_: Exception) { 0.4f }).coerceIn(0f, 1f)
        wyspaDolna = p.getBoolean("wyspaDolna", false)
        pastylkaKolej = Reszta.czytaj(p.getString("pastylkaKolej", null))
        // prawa pastylka musi się różnić od lewej
        pastylkaLewa = p.getString("pastylkaLewa", "pisz")?.let { if (Reszta.mozeNaBok(it)) it else "pisz" } ?: "pisz"
        // Example: left "mow" with stored right "mow" rejects the right value, and the fallback
        // picks "pisz". Any other left value gives "mow" as the fallback.
        pastylkaPrawa = p.getString("pastylkaPrawa", "mow")
            ?.let { if (Reszta.mozeNaBok(it) && it != pastylkaLewa) it else null }
            ?: (if (pastylkaLewa == "mow") "pisz" else "mow")
        okienka = p.getString("okienka", "tel")!!.let { if (it == "recznie" || it == "wyl") it else "tel" }
        // Same guard against a wrongly typed stored value as for koloY, without clamping.
        programDx = try { p.getFloat("programDx", 0.0f) } catch (_: Exception) { 0.0f }
        programDy = try { p.getFloat("programDy", 0.0f) } catch (_: Exception) { 0.0f }
        programPad = p.getString("programPad", "logo")!!.let { if (it == "tlo" || it == "oba") it else "logo" }
        pytajZamkniecie = p.getBoolean("pytajZamkniecie", false)
        synchro = p.getBoolean("synchro", true)
        screenCo = ZrzutTekst.screen(p.getString("screenCo", null))
        klawRzad = p.getString("klawRzad", "")!!.split("|").filter { it.isNotEmpty() }
        klawiszeGlosnosci = p.getBoolean("klawiszeGlosnosci", true)
        ekranBlokady = p.getBoolean("ekranBlokady", true)
        blokadaWylacznik = p.getBoolean("blokadaWylacznik", true)
        blokadaDwaRazy = p.getBoolean("blokadaDwaRazy", true)
        // Unknown tab ids in the stored set are dropped.
        zakladkiWyl = (p.getStringSet("zakladkiWyl", null) ?: emptySet<String>())
            .filter { it in listOf("media", "claude", "schowek", "tv", "power") }.toSet()
        schowekPasek = p.getBoolean("schowekPasek", false)
        poziomAuto = p.getBoolean("poziomAuto", true)
        // KSZTALTY, UKLADY, ROSNIE_STARTY and WYSPA_MOZNA are declared further down but are
        // initialised with the object, before any call to wczytaj.
        ksztalt = p.getString("ksztalt", "zwykly")?.let { if (it in KSZTALTY) it else "zwykly" } ?: "zwykly"
        uklad = p.getString("uklad", "zwykly")?.let { if (it in UKLADY) it else "zwykly" } ?: "zwykly"
        wyspaKsztalt = p.getString("wyspaKsztalt", "okragle")
            ?.let { if (it in listOf("okragle", "kwadrat")) it else "okragle" } ?: "okragle"
        wyspaWyglad = p.getString("wyspaWyglad", "1")
            ?.let { if (it in listOf("1", "2", "3")) it else "1" } ?: "1"
        Mat.wczytaj(p)
        napisy = p.getString("napisy", "auto")?.let { if (it in listOf("auto", "tak", "nie")) it else "auto" } ?: "auto"
        // Starts Sterowanie in typing mode when the stored start screen is "pisanie".
        Sterowanie.pisanie = padStart == "pisanie"
        // jednorazowa migracja położenia przycisków
        if (!p.getBoolean("v011uklad", false)) {
            padNaGorze = false
            p.edit().putBoolean("padNaGorze", false).putBoolean("v011uklad", true).apply()
        }
        wyspaZostaje = p.getBoolean("wyspaZostaje", false)
        rosnieStart = p.getString("rosnieStart", "czysto")?.let { if (it in ROSNIE_STARTY) it else "czysto" } ?: "czysto"
        // A plain field, not Compose state, so changing it does not trigger recomposition.
        wyspaPoziom = p.getString("wyspaPoziom", "") ?: ""
        // Read from "konfigStart2" with default false, although the field itself starts as true.
        konfigGotowa = p.getBoolean("konfigStart2", false)
        konfigDawna = p.getBoolean("konfigRosnie", false)
        bobrRozmiar = p.getString("bobrRozmiar", "sredni")
            ?.let { if (it in listOf("maly", "sredni", "duzy")) it else "sredni" } ?: "sredni"
        // Always reset on load; the stored value is ignored.
        fakturaLogo = "wyl"
        fakturaSila = p.getString("fakturaSila", "12")
            ?.let { if (it in listOf("6", "9", "12", "16", "22")) it else "12" } ?: "12"
        // Splitting "" yields [""], which the filter removes. Unknown and repeated ids are dropped
        // as well, with the first occurrence kept.
        wyspaKolej = p.getString("wyspaKolej", "")!!.split("|")
            .filter { it in WYSPA_MOZNA }.distinct()
        // A non-int value under "menuPola" falls back to 5 instead of throwing; the count is then
        // normalised by MenuDolne.pola.
        val pola = try { p.getInt("menuPola", MenuDolne.DOM_POL) } catch (_: Exception) { MenuDolne.DOM_POL }
        menuPola = MenuDolne.pola(pola)
        menuLista = MenuDolne.czytaj(p.getString("menuLista", null))
        // brak zapisanego menu: przeniesienie ze starszych ustawień wyspy
        if (!p.contains("menuLista")) {
            MenuDolne.zeStarych(wyspaKolej, zakladkiWyl, schowekPasek)?.let { (lista, ilePol) ->
                menuLista = lista
                menuPola = ilePol
                p.edit().putString("menuLista", MenuDolne.zapis(lista))
                    .putInt("menuPola", ilePol).apply()
            }
        }
        // When no hidden-pill set is stored, it is seeded from the tabs the user had turned off
        // and saved right away, so the seeding happens only once.
        pastylkaUkryte = p.getStringSet("pastylkaUkryte", null)?.toSet()
            ?: zakladkiWyl.intersect(setOf("claude", "media", "tv", "power")).also {
                p.edit().putStringSet("pastylkaUkryte", it).apply()
            }
        // jednorazowe migracje układu i motywu
        if (!p.getBoolean("v016wyspa", false)) {
            uklad = "wyspy"
            padNaGorze = true
            motyw = "metal"
            Motywy.zastosuj("metal", false)
            p.edit().putString("uklad", "wyspy").putBoolean("padNaGorze", true)
                .putString("motyw", "metal").putBoolean("v016wyspa", true).apply()
        }
        // Converts a stored "wyspy" layout to "rosnie" once and persists the result, whatever the
        // layout was.
        if (!p.getBoolean("v_rosnie", false)) {
            if (uklad == "wyspy") uklad = "rosnie"
            p.edit().putString("uklad", uklad).putBoolean("v_rosnie", true).apply()
        }
        // Kept for the session without saving: any later load still maps "wyspy" and "szuflada" to
        // "rosnie".
        if (uklad == "wyspy" || uklad == "szuflada") uklad = "rosnie"
    }

    var wyspaZostaje by mutableStateOf(false)
    var rosnieStart by mutableStateOf("czysto")  // czysto | rzad | wszystko
    /**
     * Allowed values for rosnieStart; unknown stored values become "czysto".
     */
    val ROSNIE_STARTY = listOf("czysto", "rzad", "wszystko")
    var wyspaPoziom = ""
    var konfigGotowa by mutableStateOf(true)
    var bobrRozmiar by mutableStateOf("sredni") // maly | sredni | duzy
    var fakturaLogo by mutableStateOf("wyl")
    var fakturaSila by mutableStateOf("12")
    var wyspaKolej by mutableStateOf<List<String>>(emptyList())
    /**
     * Allowed ids for wyspaKolej; the order as loaded comes from the stored string.
     */
    val WYSPA_MOZNA = listOf("claude", "media", "schowek", "tv", "power", "wiecej")

    /**
     * Stores the list as given; filtering against WYSPA_MOZNA happens only on the next load.
     */
    fun zapiszWyspe(lista: List<String>) {
        wyspaKolej = lista
        prefs?.edit()?.putString("wyspaKolej", lista.joinToString("|"))?.apply()
    }

    /** Trwale zapisz pojedynczą opcję (Double jako float). */
    fun zapisz(klucz: String, wartosc: Any) {
        prefs?.edit()?.let { e ->
            when (wartosc) {
                is Boolean -> e.putBoolean(klucz, wartosc)
                is Double -> e.putFloat(klucz, wartosc.toFloat())
                is String -> e.putString(klucz, wartosc)
            }
            e.apply()
        }
    }

    /** Licznik użyć danej pozycji. */
    fun uzycie(id: String): Int = prefs?.getInt("uzycie:$id", 0) ?: 0
    /**
     * A no-op before wczytaj. The count stops at 1,000,000, so a counter already at that value
     * stays there instead of growing toward Int overflow.
     */
    fun policzUzycie(id: String) {
        val p = prefs ?: return
        val n = p.getInt("uzycie:$id", 0)
        p.edit().putInt("uzycie:$id", (n + 1).coerceAtMost(1_000_000)).apply()
    }

    var sortWyboru by mutableStateOf("az")
    var poziomAuto by mutableStateOf(true)
    var ksztalt by mutableStateOf("zwykly")
    var uklad by mutableStateOf("zwykly")
    /**
     * Allowed stored layouts; "wyspy" and "szuflada" are accepted on load but remapped to "rosnie"
     * at the end of wczytaj.
     */
    val UKLADY = listOf("zwykly", "szyna", "szuflada", "wyspy", "rosnie")
    var wyspaKsztalt by mutableStateOf("okragle") // okragle | kwadrat

    /**
     * Recomputed on every read, so shapes follow wyspaKsztalt as it changes. "kwadrat" gives cut
     * corners; anything else gives rounded ones.
     */
    val wyspaR: CornerBasedShape
        get() = if (wyspaKsztalt == "kwadrat") CutCornerShape(6.dp) else RoundedCornerShape(22.dp)

    /**
     * Uses the same switch as wyspaR with smaller radii for the pills: 4 dp cut or 16 dp rounded.
     */
    val pastylkaR: CornerBasedShape
        get() = if (wyspaKsztalt == "kwadrat") CutCornerShape(4.dp) else RoundedCornerShape(16.dp)

    var wyspaWyglad by mutableStateOf("1")
    val KSZTALTY = listOf("zwykly", "klawisz", "kolko", "wiersz", "panel", "pasek", "czysty")
    var napisy by mutableStateOf("auto") // auto | tak | nie

    /** Czy pokazywać napisy: kształt "czysty" nigdy, inaczej wg opcji napisy. */
    val zNapisem: Boolean
        get() = when {
            // Shape "czysty" overrides the option. Otherwise "auto" and "tak" both show labels and
            // only "nie" hides them.
            ksztalt == "czysty" -> false
            napisy == "tak" -> true
            else -> napisy != "nie"
        }

    /**
     * Showing removes the id from the disabled set and hiding adds it; the whole set is then
     * stored under "zakladkiWyl".
     */
    fun zakladka(id: String, widac: Boolean) {
        zakladkiWyl = if (widac) zakladkiWyl - id else zakladkiWyl + id
        prefs?.edit()?.putStringSet("zakladkiWyl", zakladkiWyl)?.apply()
    }

    /** Ustawienia touchpada przekazywane do obsługi gestów. */
    fun pada(): UstPada = UstPada(
        kursor, przyspieszenie, stylPrzewijania, przewSzybkosc, lupa,
        odwroc, rozped, chwyt, kciuk, dwaPad,
        padTekst && !ZaznPola.pad
    )
}
