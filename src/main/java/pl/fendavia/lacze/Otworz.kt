/*
 * Turns JSON replies about openable items, windows, tabs and files into checked Kotlin values,
 * builds the JSON request bodies sent back, and ranks items for search, favourites and most-used
 * lists. Every decoder catches its own exceptions and falls back to an empty list, null or
 * Odp.Zla, and every text field passes through czysty with a length cap before it is stored. The
 * text written by naTekst reads back through lista into the same list. Favourites and usage counts
 * are kept as comma-separated text, converted by the ZTekstu/NaTekst pairs and changed in memory
 * by przelaczUlubione and policz.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

/**
 * Czysta logika (bez Androida) funkcji „Otwórz": parsowanie i walidacja odpowiedzi,
 * ciała żądań, szukanie, ulubione i użycia.
 *
 * Parsery nie rzucają: błędy/śmieci → neutralna wartość (pusta lista / null / [Odp.Zla]).
 * Wszystko czyszczone i ucinane limitami (id/liczby/nazwy).
 */
object Otworz {

    /**
     * Result of lista: only Nowa carries data, so a caller keeps its previous list on BezZmian,
     * NieGotowa or Zla.
     */
    sealed class Odp {
        /** Nowa lista razem z jej skrótem. */
        class Nowa(val lista: Lista) : Odp()
        object BezZmian : Odp() // ta sama lista co ostatnio
        object NieGotowa : Odp() // lista jeszcze niegotowa
        object Zla : Odp() // błędna odpowiedź
    }

    /**
     * skrot always matches SKROT_OK when built by lista, which lets naTekst output be read back by
     * lista.
     */
    class Lista(
        val skrot: String,
        val przegladarka: String, // "" gdy brak
        val pozycje: List<OtwPozycja>,
    )

    /**
     * Anchored patterns: the whole string must match, so "abc " or "ABC" fail ID_OK.
     */
    val ID_OK = Regex("^[a-z0-9-]{1,40}$")
    val IKONA_OK = Regex("^[0-9a-f]{8}$")
    val SKROT_OK = Regex("^[0-9a-f]{16}$")
    /**
     * Same shape as IKONA_OK but used for the file hash checked by pliki and cialoPlik.
     */
    val H_OK = Regex("^[0-9a-f]{8}$")

    /**
     * An item whose rodzaj is outside this set is dropped by lista; przegladarkaZListy only
     * considers program and sklep.
     */
    val RODZAJE = setOf("program", "sklep", "strona")
    /**
     * Allowed actions for cialoOkno; cialoKarta accepts only wierzch and zamknij.
     */
    val AKCJE_OKNA = setOf("wierzch", "zamknij", "ekran", "zwin", "powieksz")

    // Limity: dane ucinane do tych progów, zanim trafią do UI.
    const val MAX_POZYCJI = 600 // w liście otwieralnych
    const val MAX_EKRANOW = 4
    /**
     * Read before deduplication in ekran, so six entries that repeat one window still count toward
     * this cap.
     */
    const val MAX_W_EKRANIE = 6
    const val MAX_OKIEN = 30
    const val MAX_KART = 60
    const val MAX_PLIKOW = 20
    const val MAX_WYNIKOW = 30 // wyników szukania
    const val MAX_SZUKAJ = 200 // długość frazy
    const val MAX_ULUBIONYCH = 24

    /** Usuwa znaki sterujące i niewidoczne znaki formatujące, przycina i ucina do [max]. */
    private fun String.czysty(max: Int): String = filter {
        it >= ' ' && it != '\u007f' &&
            it !in '\u200b'..'\u200f' &&
            it !in '\u202a'..'\u202e' &&
            it !in '\u2066'..'\u2069'
    }.trim().take(max)

    // --- dekodery (nie rzucają; błąd → neutral) ---------------------------

    /** Surowy JSON listy → wynik. */
    fun lista(tresc: String): Odp = try {
        // A non-object or malformed text throws here and ends in Odp.Zla through the catch.
        val o = JSONObject(tresc)
        when {
            // Lista jeszcze niegotowa – nie udawaj pustej listy.
            o.opt("gotowa") != true -> Odp.NieGotowa
            // Bez zmian – nie ma co parsować/zapisywać.
            o.opt("bez_zmian") == true -> Odp.BezZmian
            else -> {
                // A missing or malformed skrot makes the whole reply Zla, even when pozycje is
                // present.
                val skrot = (o.opt("skrot") as? String)?.takeIf(SKROT_OK::matches)
                val parr = o.optJSONArray("pozycje")
                if (skrot == null || parr == null) {
                    Odp.Zla
                } else {
                    val widziane = HashSet<String>()
                    val pozycje = buildList {
                        // The cap applies to raw array slots, so skipped entries still use up
                        // places among the first 600.
                        for (i in 0 until minOf(parr.length(), MAX_POZYCJI)) {
                            val p = parr.optJSONObject(i) ?: continue
                            val id = (p.opt("id") as? String)?.takeIf(ID_OK::matches) ?: continue
                            val nazwa = (p.opt("nazwa") as? String).orEmpty().czysty(60)
                            val rodzaj = (p.opt("rodzaj") as? String)?.takeIf { it in RODZAJE }
                                ?: continue // nieznany rodzaj = niewiadomo jak otworzyć
                            // The id is recorded only after the name check passes, so an entry
                            // with an empty name does not block a later entry with the same id;
                            // the first valid occurrence of an id wins.
                            if (nazwa.isEmpty() || !widziane.add(id)) continue
                            // A bad icon value does not drop the item; it just becomes null and
                            // plikIkony falls back to a letter tile.
                            val ikona = (p.opt("ikona") as? String)?.takeIf(IKONA_OK::matches)
                            add(OtwPozycja(id, nazwa, rodzaj, ikona))
                        }
                    }
                    // A missing or non-string browser name becomes an empty string, capped at 20
                    // characters.
                    Odp.Nowa(Lista(skrot, o.opt("przegladarka").let { it as? String }.orEmpty().czysty(20), pozycje))
                }
            }
        }
    } catch (e: Exception) {
        Odp.Zla
    }

    /** Lista → JSON w tej samej postaci, którą czyta [lista]. */
    fun naTekst(l: Lista): String = JSONObject()
        .put("gotowa", true)
        .put("skrot", l.skrot)
        .put("przegladarka", l.przegladarka)
        .put(
            "pozycje",
            JSONArray(
                l.pozycje.map {
                    // Every field is written, including an explicit null icon, matching the keys
                    // lista reads.
                    JSONObject()
                        .put("id", it.id)
                        .put("nazwa", it.nazwa)
                        .put("rodzaj", it.rodzaj)
                        .put("ikona", it.ikona ?: JSONObject.NULL) // brak = null, nie pomijane pole
                },
            ),
        )
        .toString()

    /** Lista okien z JSON (do [MAX_OKIEN]); błąd → pusta lista. */
    fun okna(tresc: String): List<OtwOkno> = try {
        // Missing "okna" gives an empty array, so the result is an empty list rather than an
        // error.
        val arr = JSONObject(tresc).optJSONArray("okna") ?: JSONArray()
        (0 until minOf(arr.length(), MAX_OKIEN)).mapNotNull { wpisOkna(arr.optJSONObject(it)) }
    } catch (e: Exception) {
        emptyList()
    }

    /** Nazwa okna: bez znaków sterujących, do 40 znaków. */
    internal fun czystaNazwa(s: String): String = s.czysty(40)

    /** Jedno okno z JSON (wspólne dla okien i list ekranów). Śmieci → null. */
    internal fun wpisOkna(o: JSONObject?): OtwOkno? {
        o ?: return null
        // Fractional numbers are truncated by toLong; zero, negatives and values above 4294967295
        // reject the entry, as does a string window number.
        val p = (o.opt("okno") as? Number)?.toLong()?.takeIf { it in 1..4294967295L } ?: return null
        // An entry without a usable name is dropped, since the name is what the UI shows.
        val nazwa = czystaNazwa((o.opt("nazwa") as? String).orEmpty())
        if (nazwa.isEmpty()) return null
        return OtwOkno(
            okno = p,
            nazwa = nazwa,
            id = (o.opt("id") as? String)?.takeIf(ID_OK::matches),
            ile = ((o.opt("ile") as? Number)?.toInt() ?: 1).coerceIn(1, 99), // brak = 1
            karty = o.opt("karty") == true,
        )
    }

    /**
     * Jeden ekran → jego okna (każde okno raz), gdy jest ich co najmniej dwa;
     * inaczej null, żeby [ekrany] mógł pominąć taki wpis.
     */
    internal fun ekran(a: JSONArray?): List<OtwOkno>? {
        a ?: return null
        // Entries are limited first, then invalid ones dropped, then repeats of the same window
        // removed, keeping the first.
        val okna = (0 until minOf(a.length(), MAX_W_EKRANIE))
            .mapNotNull { wpisOkna(a.optJSONObject(it)) }
            .distinctBy { it.okno } // to samo okno raz, nie „4×"
        // One distinct window is not enough for a screen; e.g. entries for windows 5, 5 and 5
        // collapse to one and yield null.
        return okna.takeIf { it.size >= 2 }
    }

    /**
     * Lista ekranów: każde okno co najwyżej w JEDNYM ekranie (wygrywa wcześniejszy
     * ekran, późniejszy z powtórzonym oknem jest pomijany), do [MAX_EKRANOW] ekranów.
     * Błąd → pusta lista.
     */
    fun ekrany(tresc: String): List<List<OtwOkno>> = try {
        // Screen indices past MAX_EKRANOW are ignored even if earlier screens were skipped.
        val arr = JSONObject(tresc).optJSONArray("ekrany") ?: JSONArray()
        val widziane = HashSet<Long>()
        buildList {
            for (i in 0 until minOf(arr.length(), MAX_EKRANOW)) {
                val ekran = ekran(arr.optJSONArray(i)) ?: continue
                // All or nothing: if screen A holds windows 1 and 2 and screen B holds 2 and 3, B
                // is dropped entirely and window 3 is not shown.
                if (ekran.none { it.okno in widziane }) {
                    ekran.forEach { widziane.add(it.okno) }
                    add(ekran)
                }
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Karty jednego okna + flagi zminimalizowania i prywatności. */
    class Karty(val zminimalizowane: Boolean, val karty: List<OtwKarta>, val prywatne: Boolean = false)

    /**
     * Karty okna z JSON lub null (błąd albo brak tablicy `karty`). Powtórzony indeks
     * karty jest pomijany (pierwsze wystąpienie wygrywa).
     */
    fun karty(tresc: String): Karty? = try {
        val o = JSONObject(tresc)
        /**
         * A reply without a karty array is null, unlike an empty array, which gives Karty with no
         * tabs.
         */
        val arr = o.optJSONArray("karty") ?: return null
        val widziane = HashSet<Int>()
        val karty = buildList {
            for (i in 0 until minOf(arr.length(), MAX_KART)) {
                val k = arr.optJSONObject(i) ?: continue
                val idx = (k.opt("karta") as? Number)?.toInt() ?: continue // boolean → null
                // Indices are limited to 0..59, the same range cialoKarta accepts, and a repeated
                // index keeps its first entry.
                if (idx < 0 || idx >= MAX_KART || !widziane.add(idx)) continue
                // An empty or fully filtered title is shown as a placeholder instead of dropping
                // the tab.
                val tytul = (k.opt("tytul") as? String).orEmpty().czysty(120).ifEmpty { "(bez tytułu)" }
                // Only a boolean true marks the active tab; "true" as a string or 1 does not.
                add(OtwKarta(idx, tytul, k.opt("aktywna") == true))
            }
        }
        /**
         * Both flags default to false when absent or not boolean true.
         */
        Karty(o.opt("zminimalizowane") == true, karty, o.opt("prywatne") == true)
    } catch (_: Exception) {
        null
    }

    /** Ciało żądania akcji na karcie; null = poza dozwolonymi wartościami. */
    fun cialoKarta(okno: Long, karta: Int, akcja: String): JSONObject? = if (
        okno !in 1..4294967295L || karta !in 0 until MAX_KART || akcja !in setOf("wierzch", "zamknij")
    ) {
        null
    } else {
        JSONObject().put("okno", okno).put("karta", karta).put("akcja", akcja)
    }

    /** Lista plików z JSON; null gdy brak tablicy `pliki` albo błąd. */
    fun pliki(tresc: String): List<OtwPlik>? = try {
        // Missing array → null; an empty array → empty list, so callers can tell "no answer" from
        // "no files".
        val arr = JSONObject(tresc).optJSONArray("pliki")
        if (arr == null) {
            null
        } else {
            val widziane = HashSet<Int>()
            buildList {
                for (i in 0 until minOf(arr.length(), MAX_PLIKOW)) {
                    val f = arr.optJSONObject(i) ?: continue
                    val plik = (f.opt("plik") as? Number)?.toInt() ?: continue
                    // The file number must lie in 0..19 and be unique; the first entry with a
                    // given number wins.
                    if (plik !in 0 until MAX_PLIKOW || !widziane.add(plik)) continue
                    val nazwa = (f.opt("nazwa") as? String).orEmpty().czysty(120)
                    // Entries without a valid hash are skipped, since cialoPlik needs that hash to
                    // request the file.
                    val h = (f.opt("h") as? String)?.takeIf(H_OK::matches) ?: continue // bez skrótu odmawiamy
                    // Names with backslash, slash or colon are rejected rather than cleaned.
                    if (nazwa.isEmpty() || nazwa.any { it == '\\' || it == '/' || it == ':' }) continue // bez ścieżek
                    add(OtwPlik(plik, nazwa, h))
                }
            }
        }
    } catch (_: Exception) {
        null
    }

    /** Ciało żądania pliku (id pozycji + numer pliku + skrót). null = śmieci. */
    fun cialoPlik(id: String, f: OtwPlik): JSONObject? =
        if (!id.matches(ID_OK) || f.plik !in 0 until MAX_PLIKOW || !f.h.matches(H_OK)) null
        else JSONObject().put("id", id).put("plik", f.plik).put("h", f.h)

    /** Sposób otwarcia z odpowiedzi (jedna ze znanych wartości), inaczej `""`. */
    fun jak(tresc: String): String = try {
        (JSONObject(tresc).opt("jak") as? String).takeIf { it in setOf("wierzch", "start", "strona", "szukaj", "plik") }.orEmpty()
    } catch (e: Exception) {
        ""
    }

    /**
     * Pozycja przeglądarki o nazwie [nazwa] (bez wielkości liter), tylko wśród
     * programów/sklepu. Kolejno: pierwsza o dokładnie tej nazwie, pierwsza
     * zaczynająca się frazą, pierwsza zawierająca frazę. Brak → null.
     */
    fun przegladarkaZListy(pozycje: List<OtwPozycja>, nazwa: String): OtwPozycja? {
        // Only the phrase is trimmed and lowercased here; candidate names are compared lowercased
        // but not normalised by norm.
        val a = nazwa.trim().lowercase()
        if (a.isEmpty()) return null
        val kandydaci = pozycje.filter { it.rodzaj == "program" || it.rodzaj == "sklep" }
        // Example with phrase "opera": "Opera" wins by exact name; without it "Opera GX" would
        // match the prefix test only if the phrase contained "gx", so the contains test would then
        // pick an item like "Browser Opera".
        return kandydaci.firstOrNull { it.nazwa.trim().lowercase() == a } // dokładna wygrywa
            ?: kandydaci.firstOrNull { it.nazwa.lowercase().startsWith(a) && pasuje(a, it) }
            ?: kandydaci.firstOrNull { pasuje(a, it) }
    }

    /** Nazwa zawiera frazę; wariant z „gx" tylko gdy fraza też go zawiera. */
    private fun pasuje(a: String, p: OtwPozycja): Boolean {
        val n = p.nazwa.lowercase()
        // Example: phrase "opera" matches "Opera" but not "Opera GX"; phrase "opera gx" matches
        // "Opera GX".
        return n.contains(a) && (a.contains("gx") || !n.contains("gx"))
    }

    /** Ciało żądania z samym id; null gdy id niepoprawne. */
    fun cialoId(id: String): JSONObject? = if (id.matches(ID_OK)) JSONObject().put("id", id) else null

    /** Ciało żądania szukania; fraza czyszczona i ucinana do [MAX_SZUKAJ]. */
    fun cialoSzukaj(tekst: String): JSONObject? =
        tekst.czysty(MAX_SZUKAJ).takeIf { it.isNotEmpty() }?.let { JSONObject().put("szukaj", it) }

    /** Ciało żądania akcji na oknie (akcja z [AKCJE_OKNA]). */
    fun cialoOkno(okno: Long, akcja: String): JSONObject? =
        if (okno in 1..4294967295L && akcja in AKCJE_OKNA) {
            JSONObject().put("okno", okno).put("akcja", akcja)
        } else {
            null
        }

    // --- szukajka PL ---------------------------------------------------------
    //
    // Sortowanie: (ranga dopasowania, -liczba użyć, długość nazwy, nazwa po [norm]).

    private const val OGONKI = "ąćęłńóśźż"
    /**
     * Must stay aligned letter by letter with OGONKI, since norm maps by equal index.
     */
    private const val BEZ_OGONKOW = "acelnoszz"

    /** Normalizacja PL: małe litery, bez polskich znaków, `+` zostaje, reszta→spacja. */
    fun norm(s: String): String {
        // Example: "Łódź-Gry!" lowercases to "łódź-gry!", maps to "lodz gry " and trims to "lodz
        // gry".
        val b = StringBuilder(s.length)
        for (ch in s.lowercase()) {
            val i = OGONKI.indexOf(ch)
            b.append(
                when {
                    i >= 0 -> BEZ_OGONKOW[i]
                    ch.isLetterOrDigit() || ch == '+' -> ch
                    else -> ' '
                },
            )
        }
        // Collapses runs of spaces left by punctuation so split(' ') in szukaj yields no empty
        // words.
        return b.toString().trim().replace(Regex(" +"), " ")
    }

    /**
     * Dopasowania: początek całej nazwy < początek słowa = skrót (pierwsze litery
     * słów, wpisane zbitkiem) < wystąpienie. Pusta fraza → pusty wynik.
     */
    fun szukaj(pozycje: List<OtwPozycja>, tekst: String, uzycia: Map<String, Int> = emptyMap()): List<OtwPozycja> {
        val t = norm(tekst)
        if (t.isEmpty()) return emptyList()
        // Lets a phrase typed with or without spaces match the same words in ranks 1 and 2.
        val tZwartym = t.replace(" ", "") // „gry sieciowe" ≙ „grysieciowe"
        return pozycje
            .mapNotNull { p ->
                val n = norm(p.nazwa)
                val slowa = n.split(' ')
                // Ranks for name "gry sieciowe": "gry" → 0 (start of name), "siec" → 1 (start of
                // word), "gs" → 1 (first letters), "ieci" → 2 (contained anywhere).
                val r = when {
                    n.startsWith(t) -> 0
                    slowa.any { it.startsWith(t) } -> 1
                    // Requires at least two typed letters and a name of two or more words, so a
                    // single letter never matches by initials.
                    tZwartym.length >= 2 && slowa.size >= 2 &&
                        slowa.joinToString("") { it.take(1) }.startsWith(tZwartym) -> 1
                    t in n || tZwartym in n.replace(" ", "") -> 2
                    else -> return@mapNotNull null
                }
                Pair(r, p)
            }
            .sortedWith(
                compareBy<Pair<Int, OtwPozycja>> { it.first }
                    .thenBy { -(uzycia[it.second.id] ?: 0) } // częściej używane przed rzadszymi
                    .thenBy { it.second.nazwa.length }
                    .thenBy { norm(it.second.nazwa) },
            )
            .take(MAX_WYNIKOW)
            .map { it.second }
    }

    // --- ułożone listy (czyste funkcje) --------------------------------------

    /** Ulubione w kolejności [ids], brakujące id pominięte. */
    fun ulubione(pozycje: List<OtwPozycja>, ids: List<String>): List<OtwPozycja> {
        // If pozycje holds duplicate ids, the last one is kept, and ids that are no longer listed
        // are dropped silently.
        val iPoId = pozycje.associateBy { it.id }
        return ids.mapNotNull { iPoId[it] }
    }

    /**
     * Najczęściej uruchamiane: pozycje z użyciami > 0 spoza [bez], malejąco po
     * użyciach, potem po nazwie; najwyżej [ile].
     */
    fun najczestsze(
        pozycje: List<OtwPozycja>,
        uzycia: Map<String, Int>,
        bez: Collection<String>,
        ile: Int,
    ): List<OtwPozycja> = pozycje
        .filter { (uzycia[it.id] ?: 0) > 0 && it.id !in bez }
        .sortedWith(compareBy<OtwPozycja> { -(uzycia[it.id] ?: 0) }.thenBy { norm(it.nazwa) })
        .take(ile)

    /** Gwiazdka: zdejmij, gdy jest; inaczej dopisz na koniec, bez zmian gdy id złe albo limit pełny. */
    fun przelaczUlubione(ids: List<String>, id: String): List<String> = when {
        // Removal is checked first, so an id can always be unstarred even when the list is full or
        // the id fails ID_OK.
        id in ids -> ids - id
        !id.matches(ID_OK) || ids.size >= MAX_ULUBIONYCH -> ids
        else -> ids + id
    }

    /** Zapis ulubionych: `id,id,id` → lista oczyszczona ze śmieci, bez dubli, do limitu. */
    fun idsZTekstu(t: String?): List<String> =
        (t ?: "").split(',').filter(ID_OK::matches).distinct().take(MAX_ULUBIONYCH)

    /** Lista → tekst `id,id` (niepoprawne id się po drodze gubią). */
    fun idsNaTekst(ids: List<String>): String = ids.filter(ID_OK::matches).joinToString(",")

    /**
     * Zapis użyć: `id=n,id=n` → mapa po poprawnych kluczach i wartościach, do 300
     * wpisów. Śmieci w zapisie są pomijane.
     */
    fun uzyciaZTekstu(t: String?): Map<String, Int> {
        val m = LinkedHashMap<String, Int>()
        for (para in (t ?: "").split(',')) {
            val r = para.indexOf('=')
            // A part without '=' or starting with it is skipped.
            if (r <= 0) continue
            val id = para.substring(0, r)
            val n = para.substring(r + 1).toIntOrNull() ?: continue
            // Once 300 keys are stored, later parts are ignored, including later values for keys
            // already present; earlier in the text a repeated key is overwritten by its later
            // value.
            if (id.matches(ID_OK) && n in 1..1_000_000 && m.size < 300) m[id] = n
        }
        return m
    }

    /** Mapa użyć → tekst `id=n,...` (top 300, malejąco po liczbie). */
    fun uzyciaNaTekst(m: Map<String, Int>): String = m.entries
        .filter { it.key.matches(ID_OK) && it.value > 0 }
        .sortedByDescending { it.value }
        .take(300)
        .joinToString(",") { "${it.key}=${it.value}" }

    /** +1 użycie pozycji, z górnym progiem. */
    fun policz(m: MutableMap<String, Int>, id: String) {
        // Invalid ids are ignored; counts stop at 1_000_000, the top value uzyciaZTekstu accepts.
        if (id.matches(ID_OK)) m[id] = ((m[id] ?: 0) + 1).coerceAtMost(1_000_000)
    }

    // --- ikony ---------------------------------------------------------------

    /** Nazwa pliku ikony po stronie telefonu; null = brak/śmieci → kafel z literą. */
    fun plikIkony(p: OtwPozycja): String? = p.ikona?.let {
        // Example: id "gra-1" with icon "0a1b2c3d" gives "gra-1_0a1b2c3d.png"; either part failing
        // its pattern gives null.
        if (p.id.matches(ID_OK) && it.matches(IKONA_OK)) "${p.id}_$it.png" else null
    }

    /** Czy bajty wyglądają na PNG: rozsądny rozmiar i sygnatura PNG na początku. */
    fun toPng(b: ByteArray?): Boolean {
        // The size check also guarantees at least eight bytes, so comparing the signature cannot
        // index past the array.
        if (b == null || b.size !in 60..524288) return false
        return PNG.indices.all { b[it] == PNG[it] }
    }

    private val PNG = byteArrayOf(0x89.toByte(), 80, 78, 71, 13, 10, 26, 10)

    /** Indeks koloru 0..7 kafla-litery; deterministyczny hash nazwy. */
    fun kolor(nazwa: String): Int {
        var h = 7
        // Masking after each step keeps h non-negative, so h % 8 is always 0..7; hashing the
        // normalised name gives "Łódź" and "lodz" the same colour.
        for (ch in norm(nazwa)) h = h * 31 + ch.code and 0x7fffffff
        return h % 8
    }

    /** Litera kafla: pierwsza litera lub cyfra nazwy, wielka; brak → „?". */
    fun litera(nazwa: String): String =
        nazwa.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase() ?: "?"
}
