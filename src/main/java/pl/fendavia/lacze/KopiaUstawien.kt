/*
 * Handles backups of the app's settings. It builds a backup JSON from the current StanUstawien,
 * turns backup text into a cleaned Kopia, describes what loading it would change, and packs JSON
 * into a short transfer code and back. zbierz sends its own output through czysc, so exported
 * files obey the same limits as imported ones. czysc is lenient: a bad entry is dropped and
 * counted in a single counter, and it throws KopiaBlad only for oversize text, broken JSON, a
 * wrong app or format, or a backup with nothing usable. kod and zKodu are inverses, and zKodu also
 * accepts an uncompressed "BP0." form.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater

// Kopia ustawień BoberPilota (format v1): zbieranie do pliku, czyszczenie przy wczytaniu i kod do przenoszenia.
object KopiaUstawien {

    /**
     * czysc checks "app" and "v" against APP and FORMAT by exact equality and throws "format" on
     * any mismatch.
     */
    const val APP = "fendavia-kopia"
    const val FORMAT = 1
    /**
     * MAX is 204800. It caps backup text length in czysc and decoded byte count in zKodu, and a
     * transfer code may be at most twice this long.
     */
    const val MAX = 200 * 1024
    const val PLIK = "fendavia-kopia.json"

    /**
     * GRUPY order is the order grupyKopii returns. Each id must match the grupa string used by
     * OPCJE.
     */
    val GRUPY = listOf(
        Grupa("uklad", "Układ przycisków nad padem"),
        Grupa("wyspa", "Wyspa i zakładki"),
        Grupa("motyw", "Motyw"),
        Grupa("pad", "Opcje pada i przewijania"),
        Grupa("klaw", "Opcje klawiatury i pisania"),
        Grupa("media", "Media"),
        Grupa("ekran", "Ekran i zrzuty"),
        Grupa("inne", "Inne")
    )

    /**
     * Only these tab names may appear in zakladkiWyl. zbierz filters out the others, and czysc
     * rejects the whole list if it holds any other name.
     */
    private val ZAKLADKI = listOf("media", "claude", "schowek", "tv", "power")
    /**
     * Allowed values for on/off options. zgodna checks them by membership, so only real JSON
     * booleans pass.
     */
    private val WL = listOf(true, false)
    private const val G_UKLAD = "uklad"
    private const val G_WYSPA = "wyspa"
    private const val G_KLAW = "klaw"

    // Kolejność opcji = kolejność eksportu do pliku.
    val OPCJE = listOf(
        Opcja("ukladPrz", "uklad", G_UKLAD, "Układ przycisków", listOf("zwykly", "szyna", "szuflada", "wyspy")),
        Opcja("ksztalt", "ksztalt", G_UKLAD, "Kształt przycisków", listOf("zwykly", "klawisz", "kolko", "wiersz", "panel", "pasek", "czysty")),
        Opcja("napisy", "napisy", G_UKLAD, "Napisy na przyciskach", listOf("auto", "tak", "nie")),
        Opcja("poziomAuto", "poziomAuto", G_UKLAD, "Przyciski w poziomie rozciągnięte", WL),
        Opcja("klodka", "klodka", G_UKLAD, "Kłódka", WL),
        Opcja("wyspaChowaj", "wyspaChowaj", G_WYSPA, "Chowaj zakładki przy przewijaniu", WL),
        Opcja("przygaszanie", "przygaszanie", G_WYSPA, "Przygaszaj zakładki na padzie", WL),
        Opcja("motyw", "motyw", "motyw", "Motyw", null),
        Opcja("kolorySerwisow", "kolorySerwisow", "motyw", "Kolory serwisów", WL),
        Opcja("wzorStyl", "wzorStyl", "motyw", "Kształty", listOf("kostki", "miekkie")),
        Opcja("kursor", "kursor", "pad", "Szybkość kursora", listOf(0.6, 1.0, 1.5)),
        Opcja("przyspieszenie", "przyspieszenie", "pad", "Przyspieszenie kursora", listOf("brak", "lagodne", "mocne")),
        Opcja("stylPrzewijania", "stylPrzewijania", "pad", "Styl przewijania", listOf("pierwsza", "obecna")),
        Opcja("przewSzybkosc", "przewSzybkosc", "pad", "Szybkość przewijania", listOf(1.0, 1.5, 2.5)),
        Opcja("lupa", "lupa", "pad", "Lupa dwoma palcami", WL),
        Opcja("odwrocPrzewijanie", "odwroc", "pad", "Odwróć przewijanie", WL),
        Opcja("rozped", "rozped", "pad", "Rozpęd przewijania", WL),
        Opcja("chwyt", "chwyt", "pad", "Chwyt palcem", WL),
        Opcja("kciuk", "kciuk", "pad", "Tryb kciuka", WL),
        Opcja("dwaPad", "dwaPad", "pad", "Podwójne stuknięcie w pad", listOf("zalezy", "klik", "tryb")),
        Opcja("pasPrzewijania", "pas", "pad", "Pas przewijania", WL),
        Opcja("przyciskiMyszy", "przyciskiMyszy", "pad", "Przyciski myszy pod padem", WL),
        Opcja("krawedz", "krawedz", "pad", "Lewa krawędź: myszka ⇄ pisanie", WL),
        Opcja("krawedzPrawa", "krawedzPrawa", "pad", "Prawa krawędź: przyciski ⇄ pad", WL),
        Opcja("padNaGorze", "padNaGorze", "pad", "Pad u góry", WL),
        Opcja("padWGrach", "padWGrach", "pad", "Pad w Trybie gier", WL),
        Opcja("padGry", "padGry", "pad", "Pad w Bober Padzie", WL),
        Opcja("padGryGora", "padGryGora", "pad", "Pad w Trybie gier i Bober Padzie u góry", WL),
        Opcja("padKursor", "padKursor", G_KLAW, "Pad podczas pisania", WL),
        Opcja("klawiatura", "klawiatura", G_KLAW, "Klawiatura do pisania", listOf("bober", "telefon")),
        Opcja("padStart", "padStart", G_KLAW, "Pad na start", listOf("touchpad", "pisanie")),
        Opcja("powrotPisanie", "powrotPisanie", G_KLAW, "Po powrocie do appki", WL),
        Opcja("enterMyszka", "enterMyszka", G_KLAW, "Po Enterze w rogu pada", WL),
        Opcja("wysylanie", "wysylanie", G_KLAW, "Enter na klawiaturze telefonu", listOf("enter", "tekst")),
        Opcja("padNaGorzePisz", "padNaGorzePisz", G_KLAW, "Pole pisania u góry", WL),
        Opcja("mediaRzedy", "mediaRzedy", "media", "Zakładki serwisów", listOf(1, 2)),
        Opcja("mediaPadGora", "mediaPadGora", "media", "Pad w kartach serwisów u góry", WL),
        Opcja("zrzutGdzie", "zrzutGdzie", "ekran", "Zrzut ekranu zapisuj", listOf("komputer", "telefon")),
        Opcja("zrzutFolder", "zrzutFolder", "ekran", "Zrzuty zapisuj w", listOf("skrzynka", "obrazy", "pulpit", "pobrane")),
        Opcja("synchro", "synchro", "ekran", "Synchronizacja komputer i telefon", WL),
        Opcja("screenCo", "screenCo", "ekran", "Screen", ZrzutTekst.SCREEN),
        Opcja("zrzutWyglad", "zrzutWyglad", "ekran", "Wygląd wachlarza zrzutu", ZrzutTekst.WYGLADY),
        Opcja("zrzutSchowek", "zrzutSchowek", "ekran", "Tekst z ekranu kopiuj do", ZrzutTekst.SCHOWKI),
        Opcja("blokadaObrotu", "blokadaObrotu", "ekran", "Zablokuj obracanie", WL),
        Opcja("wibracja", "wibracja", "inne", "Wibracja", WL),
        Opcja("mniejRuchu", "mniejRuchu", "inne", "Mniej animacji", WL),
        Opcja("miastoPogody", "miastoPogody", "inne", "Miasto pogody", null),
        Opcja("pytajZamkniecie", "pytajZamkniecie", "inne", "Pytaj przed zamknięciem w „Otwórz”", WL),
        Opcja("klawiszeGlosnosci", "klawiszeGlosnosci", "inne", "Przyciski głośności telefonu", WL)
    )

    /**
     * Lookup used when reading backup keys and when mapping keys to groups. associateBy keeps the
     * last option if two share a klucz.
     */
    private val PO_KLUCZU = OPCJE.associateBy { it.klucz }

    // ── WALIDACJA (tryb lenient; niezgodna wartość = pomijana, cała kopia nie pada) ──
    private fun zgodna(o: Opcja, v: Any?, motywOk: (String) -> Boolean): Any? {
        // A theme needs no allowed list. It passes if it is a string of at most 20 characters that
        // the caller's motywOk accepts.
        if (o.klucz == "motyw") return (v as? String)?.takeIf { it.length <= 20 && motywOk(it) }
        if (o.klucz == "miastoPogody") {
            val s = (v as? String)?.trim() ?: return null
            // The city is trimmed first. It must then be 1–60 characters with no control
            // characters, so "  Gdańsk " is stored as "Gdańsk" and "   " is dropped.
            return if (s.length in 1..60 && s.none { it.code < 32 || it.code == 127 }) s else null
        }
        // Any other option without an allowed list accepts nothing.
        val dozw = o.dozw ?: return null
        return when (v) {
            is Boolean -> if (v in dozw) v else null
            is String -> if (v in dozw) v else null
            is Number -> {
                // Numbers are compared as doubles, and the listed value is returned, not the
                // input. An input of 1 for kursor yields the Double 1.0, and 2.0 for mediaRzedy
                // yields the Int 2.
                val d = v.toDouble()
                dozw.firstOrNull { it is Number && it.toDouble() == d }
            }
            else -> null
        }
    }

    /**
     * A key code is either "m:" with one of four modifier names, or "s:" with one to five
     * lowercase alphanumeric names joined by "+", such as "s:ctrl+c".
     */
    private val KOD_KLAW = Regex("^(m:(ctrl|alt|win|shift)|s:[a-z0-9]+(\\+[a-z0-9]+){0,4})$")

    // ── ZBIERANIE (stan → plik) ──
    fun zbierz(stan: StanUstawien, wersja: String, czas: String, motywOk: (String) -> Boolean): String {
        val ust = JSONObject()
        // Only OPCJE keys that have a value in the state are written, in OPCJE order.
        for (o in OPCJE) stan.ust[o.klucz]?.let { ust.put(o.klucz, it) }
        val korzen = JSONObject()
            .put("app", APP).put("v", FORMAT).put("zrodlo", "android")
            .put("wersja", wersja).put("czas", czas)
            .put("ust", ust)
            .put("uklad", JSONObject(stan.uklad.doJson()))
        // Unknown tabs are dropped and the rest sorted, so equal states give identical files.
        korzen.put("zakladkiWyl", JSONArray(stan.zakladkiWyl.filter { it in ZAKLADKI }.sorted()))
        korzen.put("klawRzad", JSONArray(stan.klawRzad))
        // Przepuść przez PARSER = to samo co wczytywanie kopii (te same limity, wartości, podpis).
        val kop = czysc(korzen.toString(), motywOk, false)
        // Wynik składany z oczyszczonej kopii, pola w stałej kolejności.
        val obj = JSONObject()
            .put("app", APP)
            .put("v", FORMAT).put("zrodlo", "android")
            .put("wersja", kop.wersja).put("czas", czas)
        // Every section is rebuilt from the cleaned Kopia, so anything czysc rejected never
        // reaches the file. If nothing survives, the KopiaBlad "pusta" from czysc propagates out
        // of zbierz. A version failing the pattern is written as "?", while czas is written as
        // given.
        val pom = JSONObject()
        for ((k, v) in kop.ust) pom.put(k, v)
        obj.put("ust", pom)
        kop.uklad?.let { obj.put("uklad", JSONObject(it.doJson())) }
        kop.zakladkiWyl?.let { obj.put("zakladkiWyl", JSONArray(it.sorted())) }
        kop.klawRzad?.let { obj.put("klawRzad", JSONArray(it)) }
        return obj.toString()
    }

    // ── CZYSZCZENIE (parser): zwraca Kopia albo rzuca KopiaBlad(kod) ──
    @Throws(KopiaBlad::class)
    fun czysc(tekst: String, motywOk: (String) -> Boolean, prosty: Boolean): Kopia {
        // Length is checked before parsing, so oversized text is never handed to the JSON parser.
        if (tekst.length > MAX) throw KopiaBlad("duzy")
        val raw = try { JSONObject(tekst) } catch (e: Exception) { throw KopiaBlad("json") }
        // The values must equal "fendavia-kopia" and the number 1. A string "1" in "v" fails.
        if (raw.opt("app") != APP || raw.opt("v") != FORMAT) throw KopiaBlad("format")
        // Counts skipped entries of every kind. It ends up in Kopia so the caller can report them.
        var pom = 0
        // Unknown top-level keys are counted. "kb", "moduly" and "przyciski" are tolerated but
        // ignored.
        for (k in raw.keys()) if (k !in setOf("app", "v", "zrodlo", "wersja", "czas", "ust", "uklad", "zakladkiWyl", "klawRzad", "kb",
                "moduly", "przyciski")) pom++

        val wersja = (raw.opt("wersja") as? String)?.takeIf { Regex("^[0-9A-Za-z.\\-]{1,20}$").matches(it) } ?: "?"
        // Only a UTC timestamp in this shape is kept, cut to minute precision with the "T"
        // replaced by a space. Anything else becomes "".
        val czas = (raw.opt("czas") as? String)?.takeIf { Regex("^\\d{4}-\\d\\d-\\d\\dT[\\d:.]{5,12}Z$").matches(it) }
            ?.let { it.take(16).replace('T', ' ') } ?: ""
        // Every source other than "android" is reported as "strona".
        val zrodlo = (raw.opt("zrodlo") as? String)?.takeIf { it == "android" } ?: "strona"

        // LinkedHashMap keeps the keys in input order, which zbierz then reproduces.
        val ust = LinkedHashMap<String, Any>()
        val rawUst = raw.opt("ust") as? JSONObject
        if (rawUst != null) {
            for (k in rawUst.keys()) {
                val o = PO_KLUCZU[k]
                val v = if (o != null) zgodna(o, rawUst.opt(k), motywOk) else null
                if (o != null && v != null) {
                    // When the option's first allowed value is an Int, the number is stored as
                    // Int. This keeps whole-number options from ending up as doubles.
                    val coerced = if (v is Number && (o.dozw?.firstOrNull() is Int)) v.toInt() else v
                    ust[k] = coerced
                } else {
                    // Dawne klucze spoza listy opcji — pomijane bez liczenia.
                    val STARE = setOf("przyciski", "przyciskiPisz", "pasek", "ileGornych",
                        "ileGornychPisz", "powerUklad", "powerKolumny", "powerRzedy",
                        "powerSuwakow", "powerPad", "powerMidiKanal",
                        "powerPrzyciski", "powerSuwaki",
                        "pasekLiczba", "przesuwanieZakladek",
                        "rzedy", "wRzedzie",
                        "klawiszePoz",
                        "pelnyEkran")
                    // A count is added only for a known option with a rejected value, or for an
                    // unknown key outside STARE.
                    if (o != null || !STARE.contains(k)) pom++                 // niezgodna wartość → pomiń
                }
            }
        }
        // A present "uklad" must be an object with "mysz" and "pisz" arrays of at most 60 entries
        // each. Otherwise it is counted once and dropped entirely.
        val uklad = if (raw.has("uklad")) {
            val u = raw.opt("uklad") as? JSONObject
            val myArr = u?.opt("mysz") as? JSONArray
            val pzArr = u?.opt("pisz") as? JSONArray
            if (u == null || myArr == null || pzArr == null || myArr.length() > 60
                || pzArr.length() > 60) { pom++; null }
            else {
                // Uklad.zJson may drop slots. Each dropped slot is counted, so 10 "mysz" entries
                // that parse to 8 slots add 2.
                val kanon = Uklad.zJson(u.toString(), prosty)        // czyść przez JEDEN parser
                pom += maxOf(0, myArr.length() - kanon.mysz.size) + maxOf(0, pzArr.length() - kanon.pisz.size)
                kanon
            }
        } else null

        var zakladkiWyl: Set<String>? = null
        if (raw.has("zakladkiWyl")) {
            val a = raw.opt("zakladkiWyl") as? JSONArray
            // Reads at most 20 elements. lista is only dereferenced after a null array has already
            // short-circuited the condition.
            val lista = a?.let { (0 until minOf(it.length(), 20)).map { i -> it.opt(i) } }
            // A single unknown name rejects the whole list with one count; it is not filtered.
            if (a == null || a.length() > 20 || lista!!.any { it !is String || it !in ZAKLADKI }) pom++
            else zakladkiWyl = lista!!.map { it as String }.toSet()
        }

        var klawRzad: List<String>? = null
        if (raw.has("klawRzad")) {
            val a = raw.opt("klawRzad") as? JSONArray
            val lista = a?.let { (0 until minOf(it.length(), 20)).map { i -> it.opt(i) } }
            // The row may hold 0–7 entries. An empty array is valid, and zmiany reports it as the
            // default row.
            var ok = a != null && a.length() in 0..7
            if (ok) for (v in lista!!) {
                if (v !is String || !KOD_KLAW.matches(v)) { ok = false; break }
                // Regex pilnuje kształtu (m:/s:), a nazwa klawisza musi przejść tę samą bramę co reszta appki (Klawisze.ok).
                if (!v.startsWith("m:") && !Klawisze.ok(Slot(v.substring(2).split("+")), prosty)) { ok = false; break }
            }
            if (ok) klawRzad = lista!!.map { it as String }
            else pom++                                  // niezgodny rząd → pomiń (lenient)
        }

        // Fails only when all four sections came out empty, including the case where every entry
        // was rejected.
        if (ust.isEmpty() && uklad == null && zakladkiWyl == null && klawRzad == null) throw KopiaBlad("pusta")
        return Kopia(wersja, czas, zrodlo, ust, uklad, zakladkiWyl, klawRzad, pom)
    }

    // Grupy, w których kopia ma cokolwiek do wczytania.
    fun grupyKopii(k: Kopia): List<Grupa> {
        val wynik = mutableListOf<Grupa>()
        for (gr in GRUPY) {
            // A group is listed if any cleaned setting belongs to it. Layout, tabs and key row
            // also list their group when their section exists, even without settings.
            val obecna = k.ust.keys.any { PO_KLUCZU[it]?.grupa == gr.id }
            val urzadzenie = (gr.id == G_UKLAD && k.uklad != null) || (gr.id == G_WYSPA && k.zakladkiWyl != null) ||
                (gr.id == G_KLAW && k.klawRzad != null)
            if (obecna || urzadzenie) wynik.add(gr)
        }
        return wynik
    }

    /**
     * Booleans are shown as on/off labels and null as a dash. Everything else uses toString.
     */
    fun pokaz(v: Any?): String = when (v) { true -> "Wł."; false -> "Wył."; null -> "—"; else -> v.toString() }

    /**
     * Polish plural form: 1 → "1 miejsce", 22 → "22 miejsca", 13 → "13 miejsc", 5 → "5 miejsc".
     */
    private fun miejsc(n: Int) = "$n " + when {
        n == 1 -> "miejsce"
        n % 10 in 2..4 && (n !in 12..14) -> "miejsca"
        else -> "miejsc"
    }

    // Liczba pozycji, na których dwa układy się różnią.
    private fun rozne(a: List<Slot>, b: List<Slot>): Int {
        // Positions past the shorter list count as different, so [a, b] against [a] gives 1.
        var n = 0; for (i in 0 until maxOf(a.size, b.size)) if (a.getOrNull(i) != b.getOrNull(i)) n++; return n
    }

    // ── OPIS ZMIAN przed zastosowaniem — dla jednej grupy ──
    // Wartości opisuje podana etykieta (domyślnie pokaz).
    fun zmiany(g: String, k: Kopia, stan: StanUstawien, etykieta: (String, Any?) -> String = { _, v -> pokaz(v) }): List<String> {
        val poz = mutableListOf<String>()
        for (o in OPCJE) {
            if (o.grupa != g) continue
            // Options the backup lacks are skipped, not reported as removed.
            val mam = k.ust[o.klucz] ?: continue
            val teraz = stan.ust[o.klucz]
            if (teraz == mam) continue
            // Numeric values are compared as doubles, so 1 against 1.0 is not reported as a
            // change.
            if (teraz is Number && mam is Number && teraz.toDouble() == mam.toDouble()) continue
            poz.add("${o.nazwa}: ${etykieta(o.klucz, teraz)} → ${etykieta(o.klucz, mam)}")
        }
        if (g == G_UKLAD && k.uklad != null) {
            // Counts changed positions separately for the mouse row and the typing row.
            val nM = rozne(stan.uklad.mysz, k.uklad.mysz); val nP = rozne(stan.uklad.pisz, k.uklad.pisz)
            if (nM > 0) poz.add("Przyciski nad padem: zmieni się ${miejsc(nM)} (w kopii ${k.uklad.mysz.size})")
            if (nP > 0) poz.add("Przyciski w pisaniu: zmieni się ${miejsc(nP)}")
            // Custom buttons are slots with a non-null l. They are mentioned only when some
            // position actually changes.
            val wl = (k.uklad.mysz + k.uklad.pisz).count { it.l != null }
            if (wl > 0 && (nM > 0 || nP > 0)) poz.add("W kopii własnych przycisków: $wl")
            if (k.uklad.wRzedzie != stan.uklad.wRzedzie) poz.add("Przyciski w rzędzie: ${stan.uklad.wRzedzie} → ${k.uklad.wRzedzie}")
        }
        // Compared as sets, so order does not matter. Both sides are sorted for display, and an
        // empty set shows "brak".
        if (g == G_WYSPA && k.zakladkiWyl != null && k.zakladkiWyl != stan.zakladkiWyl) {
            val poA = stan.zakladkiWyl.sorted().joinToString(", ").ifEmpty { "brak" }
            val poB = k.zakladkiWyl.sorted().joinToString(", ").ifEmpty { "brak" }
            poz.add("Schowane zakładki: $poA → $poB")
        }
        // Rząd nad klawiaturą — tylko czy domyślny, czy własny.
        if (g == G_KLAW && k.klawRzad != null && k.klawRzad != stan.klawRzad) {
            // Only whether the row is empty (default) or not is reported, not its contents.
            val na = if (k.klawRzad.isEmpty()) "domyślny" else "własny"
            poz.add("Rząd nad klawiaturą Bober: $na")
        }
        return poz
    }

    // ── KOD: JSON → DEFLATE(raw) → Base64URL, prefiks BP1. ──
    fun kod(json: String): String {
        val wej = json.toByteArray(Charsets.UTF_8)
        // The true flag gives raw DEFLATE with no zlib header or checksum. zKodu must inflate with
        // the same flag.
        val d = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        d.setInput(wej); d.finish()
        val wyj = ByteArrayOutputStream(); val b = ByteArray(4096)
        // deflate is called until the stream reports finished, 4096 bytes at a time. end then
        // frees the deflater's native resources.
        while (!d.finished()) wyj.write(b, 0, d.deflate(b))
        d.end()
        val zw = wyj.toByteArray()
        // URL-safe Base64 without padding keeps the code within the alphabet the zKodu regex
        // accepts.
        return "BP1." + Base64.getUrlEncoder().withoutPadding().encodeToString(zw)
    }

    @Throws(KopiaBlad::class)
    fun zKodu(kod: String): String {
        // Whitespace is removed first, so a code wrapped across lines or pasted with spaces still
        // decodes.
        val czysty = kod.filterNot { it.isWhitespace() }   // usuń SPACJE i ZNAKI NOWEJ LINII
        // The prefix digit selects the form: 0 for plain bytes, 1 for deflated bytes.
        val m = Regex("^BP([01])\\.([A-Za-z0-9_-]+)$").matchEntire(czysty) ?: throw KopiaBlad("kod")
        // The input length is checked before decoding, bounding work on huge pastes.
        if (czysty.length > MAX * 2) throw KopiaBlad("duzy")  // limit WEJŚCIA (przed dekompresją)
        val bytes = try { Base64.getUrlDecoder().decode(m.groupValues[2]) } catch (e: Exception) { throw KopiaBlad("kod") }
        // The plain form skips inflation but still obeys the MAX byte limit.
        val jsonBytes = if (m.groupValues[1] == "0") { if (bytes.size > MAX) throw KopiaBlad("duzy"); bytes } else {
            val inf = Inflater(true)
            try {
                inf.setInput(bytes)
                val wyj = ByteArrayOutputStream(); val b = ByteArray(4096)
                while (!inf.finished()) {
                    val n = try { inf.inflate(b) } catch (e: Exception) { throw KopiaBlad("kod") }
                    // Zero output while the inflater still wants input or a dictionary means the
                    // stream is truncated. Throwing here stops the loop from spinning forever.
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) throw KopiaBlad("kod")
                    wyj.write(b, 0, n)
                    // Output is capped as it grows, so a small code that expands enormously stops
                    // at MAX.
                    if (wyj.size() > MAX) throw KopiaBlad("duzy")
                }
                wyj.toByteArray()
            } finally { inf.end() }
        }
        // A fresh decoder reports malformed UTF-8 instead of replacing it, so bad bytes become a
        // "kod" error.
        return try { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(jsonBytes)).toString() } catch (e: Exception) { throw KopiaBlad("kod") }
    }
}
