/*
 * Builds the watch's command menu from fixed commands plus ready macros that need no screen, and
 * stores the user's ordered selection as a comma-separated string. It turns a chosen id into
 * tasks: POST requests, waits, and toggles that przelacz resolves later against the computer's
 * state JSON. Stan is a synchronized button state machine. Two "prev" presses within podwojneMs
 * open the menu, next/prev scroll it, and play/pause runs an item or first asks for confirmation.
 * Inactivity or a stale confirmation closes it. A CZEKAJ decision expects the caller to pause and
 * then call poCzekaniu with the token.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

object ZegarekMenu {

    /**
     * The id is what gets saved and matched, and znak is put before nazwa in every caption.
     */
    data class Komenda(val id: String, val nazwa: String, val znak: String)

    private val PODSTAWOWE = listOf(
        Komenda("zablokuj", "Zablokuj komputer", "🔒"),
        Komenda("wycisz", "Wycisz / dźwięk", "🔇"),
        Komenda("nocny", "Tryb nocny", "☾"),
        Komenda("pulpit", "Pokaż pulpit", "●"),
        Komenda("netflix", "Otwórz Netflix", "▶"),
        Komenda("youtube", "Otwórz YouTube", "▶"),
        Komenda("spotify", "Otwórz Spotify", "▶"),
        Komenda("uspij", "Uśpij komputer", "⏻"),
    )

    /**
     * Prefix that marks macro ids, so macro "x" appears as "m:x" and zadania strips it back off.
     */
    const val MAKRO = "m:"
    const val MAKS = 12
    const val NOCNY = 50
    const val PODWOJNE_MS = 400L
    const val BEZ_RUCHU_MS = 10_000L
    const val POTWIERDZ_MS = 5_000L
    const val SEN_USPIJ_MS = 1_500L

    /**
     * Ids listed here need a second play/pause press, and the value is the word shown on the
     * confirmation caption.
     */
    val POTWIERDZ = mapOf("uspij" to "uśpij")

    /**
     * Covers every path that zadania and przelacz can produce.
     */
    val SCIEZKI = setOf(
        "/api/komputer", "/api/mute", "/api/warmth",
        "/api/input", "/api/open", "/api/volume",
        "/api/brightness", "/api/tekst",
    )

    val MAKRA_NIE =
        setOf("kopiujWszystko", "wklejWyslij", "wyczysc", "szukajSchowek", "dwaOkna", "zrzutTel", "cofnij5", "koniec")

    private fun makroBezEkranu(m: Makro): Boolean {
        if (m.id in MAKRA_NIE) return false
        if (!Makra.ok(m)) return false
        return m.kroki.all { it !is Krok.Akcja || it.a == "@pokazPulpit" }
    }

    /**
     * Rebuilt on every call, so znajdz, zZapisu and doZapisu always check ids against the current
     * macros.
     */
    fun wszystkie(): List<Komenda> = PODSTAWOWE + Makra.GOTOWE.filter(::makroBezEkranu)
        .map { Komenda(MAKRO + it.id, it.nazwa, "●") }

    fun znajdz(id: String): Komenda? = wszystkie().firstOrNull { it.id == id }

    val DOMYSLNE = listOf("zablokuj", "wycisz", "nocny", "pulpit")

    /**
     * Only null gives the defaults, because an empty string splits to [""], which matches nothing
     * and yields an empty list. For example " wycisz, zle ,wycisz" gives ["wycisz"], keeping first
     * occurrences in order, with at most 12.
     */
    fun zZapisu(s: String?): List<String> {
        if (s == null) return DOMYSLNE
        return s.split(',').map { it.trim() }.filter { znajdz(it) != null }.distinct().take(MAKS)
    }

    /**
     * Applies the same filtering as zZapisu, so saving and reloading returns the same list.
     */
    fun doZapisu(ids: List<String>): String = ids.filter { znajdz(it) != null }.distinct().take(MAKS).joinToString(",")

    /**
     * Removes first, then inserts at j in the shortened list: ["a","b","c"] with i=0, o=2 gives
     * ["b","c","a"]. An out-of-range i or j returns the input unchanged.
     */
    fun przesun(ids: List<String>, i: Int, o: Int): List<String> {
        val j = i + o
        if (i !in ids.indices || j !in ids.indices) return ids
        val m = ids.toMutableList(); m.add(j, m.removeAt(i)); return m
    }

    sealed class Zadanie {
        data class Post(val sciezka: String, val cialo: JSONObject) : Zadanie() {
            // JSONObject nie porównuje treści, więc porównujemy jego tekst
            override fun equals(other: Any?): Boolean =
                other is Post && other.sciezka == sciezka && other.cialo.toString() == cialo.toString()

            override fun hashCode(): Int = sciezka.hashCode() * 31 + cialo.toString().hashCode()
        }
        data class Przelacz(val co: String) : Zadanie() // "wycisz"/"nocny" — przełączane wg stanu komputera
        data class Czekaj(val ms: Int) : Zadanie()
    }

    private fun klawisze(vararg k: String) = Zadanie.Post(
        "/api/input",
        JSONObject().put("t", "keys").put("keys", JSONArray(k.toList())),
    )

    /**
     * Clamps the value, so 150 is sent as 100, and an unknown target gives null, which makes
     * zadania reject the whole macro.
     */
    private fun suwak(cel: String, v: Int): Zadanie.Post? {
        val sc = when (cel) {
            "vol" -> "/api/volume"
            "bri" -> "/api/brightness"
            "warm" -> "/api/warmth"
            "tsz" -> "/api/tekst"
            else -> return null
        }
        return Zadanie.Post(sc, JSONObject().put("value", v.coerceIn(0, 100)))
    }

    /**
     * Returns null for an unknown id or an untranslatable macro, and wycisz/nocny become Przelacz
     * because their target depends on the current state.
     */
    fun zadania(id: String): List<Zadanie>? {
        if (znajdz(id) == null) return null
        when (id) {
            "zablokuj" -> return listOf(Zadanie.Post("/api/komputer", JSONObject().put("akcja", "zablokuj")))
            "uspij" -> return listOf(Zadanie.Post("/api/komputer", JSONObject().put("akcja", "uspij")))
            "pulpit" -> return listOf(klawisze("win", "d"))
            "netflix", "youtube", "spotify" ->
                return listOf(Zadanie.Post("/api/open", JSONObject().put("what", id)))
            "wycisz", "nocny" -> return listOf(Zadanie.Przelacz(id))
        }
        val m = Makra.znajdz(id.removePrefix(MAKRO)) ?: return null
        val out = mutableListOf<Zadanie>()
        for ((i, k) in m.kroki.withIndex()) {
            // A 120 ms wait goes between steps unless the previous step was already a wait. So
            // [Klaw, Klaw, Czekaj(500), Suwak] becomes keys, 120, keys, 120, 500, slider.
            if (i > 0 && m.kroki[i - 1] !is Krok.Czekaj) out.add(Zadanie.Czekaj(Makra.PRZERWA))
            when (k) {
                is Krok.Czekaj -> out.add(Zadanie.Czekaj(k.ms))
                is Krok.Klaw -> out.add(klawisze(*k.k.toTypedArray()))
                is Krok.Suwak -> out.add(suwak(k.cel, k.v) ?: return null)
                is Krok.Akcja -> {
                    if (k.a != "@pokazPulpit") return null
                    out.add(klawisze("win", "d"))
                }
            }
        }
        return out
    }

    /**
     * Any JSON parse error gives null. A missing "muted" counts as false, so the command mutes,
     * and volume_supported=false gives no task at all.
     */
    fun przelacz(co: String, stan: String): Zadanie.Post? {
        return try {
            val o = JSONObject(stan)
            when (co) {
                "wycisz" -> {
                    if (!o.optBoolean("volume_supported", true)) return null
                    Zadanie.Post("/api/mute", JSONObject().put("muted", !o.optBoolean("muted", false)))
                }
                "nocny" -> {
                    // A missing or non-numeric warmth counts as 0, so warmth 0 switches to 50 and
                    // warmth 30 switches to 0.
                    val teraz = (o.opt("warmth") as? Number)?.toInt() ?: 0
                    Zadanie.Post("/api/warmth", JSONObject().put("value", if (teraz <= 0) NOCNY else 0))
                }
                else -> null
            }
        } catch (_: Exception) { null }
    }

    /**
     * nr is zero-based, so nr=0 with ile=5 shows "1/5".
     */
    fun napis(k: Komenda, nr: Int, ile: Int) = ZegarekLogika.Napis(
        ZegarekLogika.czysty("${k.znak} ${k.nazwa}"),
        "${nr + 1}/$ile · ⏯ wybierz",
        null,
        null,
    )

    fun napisPotwierdz(k: Komenda) = ZegarekLogika.Napis(
        ZegarekLogika.czysty("${k.znak} ${k.nazwa}"),
        "⏯ jeszcze raz = ${POTWIERDZ[k.id] ?: "wykonaj"}",
        null,
        null,
    )

    fun napisPo(k: Komenda, ok: Boolean) = ZegarekLogika.Napis(
        ZegarekLogika.czysty("${k.znak} ${k.nazwa}"),
        if (ok) "zrobione" else "nie udało się",
        null,
        null,
    )

    class Stan(
        private val podwojneMs: Long = PODWOJNE_MS,
        private val bezRuchuMs: Long = BEZ_RUCHU_MS,
        private val potwierdzMs: Long = POTWIERDZ_MS,
    ) {
        // ZWYKLY means the button keeps its normal meaning, and WYKONAJ means wybrany holds the id
        // to run.
        enum class Co { ZWYKLY, CZEKAJ, POKAZ, WYKONAJ, POTWIERDZ, ZAMKNIJ }
        /** najpierwWstecz — poprzednie „wstecz" jeszcze czekało (token był ustawiony). */
        data class Decyzja(val co: Co, val najpierwWstecz: Boolean = false)

        var otwarte = false
            private set
        var nr = 0
            private set
        var wybrany: String? = null
            private set
        var potwierdza: String? = null
            private set
        var token = -1L // -1 = nie czekamy; inaczej czas pierwszego „wstecz"
            private set
        // potwCzas is when confirmation began, and ruch is the time of the last menu activity.
        private var potwCzas = 0L
        private var ruch = 0L

        // Inactivity uses >= but the confirmation limit uses >: with ruch=1000, t=11000 is already
        // expired.
        private fun wygaslo(t: Long) = t - ruch >= bezRuchuMs || (potwierdza != null && t - potwCzas > potwierdzMs)

        // Leaves nr, wybrany and token untouched.
        private fun zamknijMenu() { otwarte = false; potwierdza = null }

        @Synchronized
        fun przycisk(nazwa: String, t: Long, menuWolno: Boolean, lista: List<String>): Decyzja {
            val n = lista.size
            // Closing first guarantees n > 0 whenever the open-menu branches below use modulo and
            // indexing.
            if (otwarte && (!menuWolno || n <= 0 || wygaslo(t))) zamknijMenu()

            val pot = potwierdza // potwierdzenie żyje razem z menu otwartym:
            // Non-menu buttons pass through during confirmation. Play/pause confirms only if the
            // item at nr is still pot, since the list may have changed, and any other menu button
            // cancels with ZAMKNIJ.
            if (otwarte && pot != null) {
                if (nazwa !in PRZYCISKI_MENU) return Decyzja(Co.ZWYKLY)
                zamknijMenu()
                return if ((nazwa == "play" || nazwa == "pause") && lista.getOrNull(nr) == pot) {
                    wybrany = pot; Decyzja(Co.WYKONAJ)
                } else Decyzja(Co.ZAMKNIJ)
            }

            // Scrolling wraps, so with n=4 prev from nr=0 gives 3.
            if (otwarte) return when (nazwa) {
                "vol" -> { ruch = t; Decyzja(Co.ZWYKLY) } // głośność działa dalej, menu nie wygasa
                "next" -> { nr = (nr + 1) % n; ruch = t; Decyzja(Co.POKAZ) }
                "prev" -> { nr = (nr - 1 + n) % n; ruch = t; Decyzja(Co.POKAZ) }
                "play", "pause" -> {
                    // nr can exceed the list if it shrank between presses, hence the clamp.
                    nr = nr.coerceIn(0, n - 1)
                    val id = lista[nr]
                    if (id in POTWIERDZ) { potwierdza = id; potwCzas = t; ruch = t; Decyzja(Co.POTWIERDZ) }
                    else { zamknijMenu(); wybrany = id; Decyzja(Co.WYKONAJ) }
                }
                else -> Decyzja(Co.ZWYKLY)
            }

            // bylo=true in the result means an earlier "prev" was still pending. With 400 ms, prev
            // at 1000 then 1300 opens the menu, while prev at 1500 restarts waiting and reports
            // bylo.
            val bylo = token >= 0
            if (nazwa == "prev" && menuWolno && n > 0) {
                return if (bylo && t - token <= podwojneMs) { // drugie „wstecz" → menu
                    token = -1; otwarte = true; nr = 0; ruch = t; Decyzja(Co.POKAZ)
                } else { token = t; Decyzja(Co.CZEKAJ, bylo) } // pierwsze → czekaj na pauzę
            }
            // Another menu button cancels a pending "prev".
            return if (nazwa in PRZYCISKI_MENU) { token = -1; Decyzja(Co.ZWYKLY, bylo) }
            else Decyzja(Co.ZWYKLY) // inne przyciski nie kasują oczekiwania
        }

        /** Po pauzie: true, jeśli to oczekiwanie jest wciąż aktualne (i wtedy je kończy). */
        @Synchronized
        fun poCzekaniu(tok: Long): Boolean =
            tok >= 0 && token == tok && run { token = -1; true }

        /** Czy menu jest otwarte; po wygaśnięciu najpierw je zamyka. */
        @Synchronized
        fun widac(t: Long): Boolean {
            // Callers use this to learn that the menu has timed out even when no button is
            // pressed.
            if (otwarte && wygaslo(t)) zamknijMenu()
            return otwarte
        }

        // Also clears token, so a pending poCzekaniu returns false.
        @Synchronized
        fun zamknij() { zamknijMenu(); token = -1 }

        private companion object {
            val PRZYCISKI_MENU = setOf("prev", "next", "play", "pause", "vol")
        }
    }
}
