/*
 * Parses the TV's JSON replies and a user-typed address into plain values and makes small display
 * decisions, with no Android or network calls. Every reply reader goes through json, which rejects
 * texts over 4000 characters or ones that fail to parse. Each reader then accepts only values from
 * a known set or pattern and returns null or false otherwise. Settings are read from the nested
 * ust object, and the quality and mode sets come from ObrazPulpitu.
 */
package pl.fendavia.lacze

import java.net.URI
import org.json.JSONObject

/**
 * Czyste dane trybu „tv": bez Androida i bez sieci — odczyt odpowiedzi
 * telewizora i drobne decyzje widoku.
 */
object EkranTvDane {

    /** Adres telewizora: host, port i czy połączenie szyfrowane (https). */
    data class Cel(val host: String, val port: Int, val szyfr: Boolean)

    /** Dopuszczalne kształty kodu i klucza. */
    val KOD = Regex("[0-9]{6}")
    /**
     * A key is 20 to 100 letters, digits, underscores or hyphens; a code is exactly six digits.
     */
    val KLUCZ = Regex("[A-Za-z0-9_-]{20,100}")

    /** Dozwolone wartości fps w ustawieniach telewizora. */
    val FPS_TV = listOf(0, 15, 30, 60)

    /**
     * Anything other than 15 or 60, including 0 from FPS_TV, is treated as 30.
     */
    fun klatkiTv(ile: Int): Int = if (ile == 15 || ile == 60) ile else 30

    /** Adres wpisany przez użytkownika: tylko http/https, bez danych
     *  użytkownika, zapytania, fragmentu i ścieżki innej niż „/";
     *  null, gdy nie pasuje. */
    fun cel(adres: String): Cel? {
        if (adres.length > 300) return null
        val url = try { URI(adres.trim()) } catch (_: Exception) { return null }
        val szyfr = when (url.scheme?.lowercase()) {
            "https" -> true
            "http" -> false
            else -> return null
        }
        if (url.rawUserInfo != null || url.rawQuery != null || url.rawFragment != null) return null
        if (!url.rawPath.isNullOrEmpty() && url.rawPath != "/") return null
        val host = url.host?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotEmpty() } ?: return null
        val port = if (url.port == -1) { if (szyfr) 443 else 80 } else url.port
        if (port !in 1..65535) return null
        return Cel(host, port, szyfr)
    }

    /** Kod z odpowiedzi, gdy ma poprawny kształt. */
    fun kod(tekst: String): String? {
        // A missing kod reads as an empty string, which fails KOD, so absent and malformed values
        // both give null.
        val v = json(tekst)?.optString("kod", "") ?: return null
        return v.takeIf { KOD.matches(it) }
    }

    /** Klucz z odpowiedzi, gdy ma poprawny kształt. */
    fun klucz(tekst: String): String? {
        val v = json(tekst)?.optString("klucz", "") ?: return null
        return v.takeIf { KLUCZ.matches(it) }
    }

    /** Czy odpowiedź zgłasza błąd klucza. */
    fun kluczOdrzucony(tekst: String): Boolean =
        json(tekst)?.optString("blad", "") == "klucz"

    /** Czy odpowiedź zgłasza przekroczony limit. */
    fun limit(tekst: String): Boolean =
        json(tekst)?.optString("blad", "") == "limit"

    /** Czy odpowiedź ma `ok: true`. */
    fun przyjete(tekst: String): Boolean =
        json(tekst)?.optBoolean("ok", false) ?: false

    /** Ustawienie dźwięku z `ust.dzwiek`, tylko znane wartości. */
    fun dzwiek(tekst: String): String? {
        val wartosc = json(tekst)?.optJSONObject("ust")
            ?.optString("dzwiek", "") ?: return null
        return wartosc.takeIf { it in listOf("komputer", "telewizor", "oba") }
    }

    /** Jakość z `ust.jakosc`, tylko znane wartości. */
    fun jakosc(tekst: String): String? {
        val wartosc = json(tekst)?.optJSONObject("ust")
            ?.optString("jakosc", "") ?: return null
        return wartosc.takeIf { it in ObrazPulpitu.JAKOSCI_UST }
    }

    /** Tryb z `ust.tryb`, tylko znane wartości. */
    fun tryb(tekst: String): String? {
        val wartosc = json(tekst)?.optJSONObject("ust")
            ?.optString("tryb", "") ?: return null
        return wartosc.takeIf { it in ObrazPulpitu.TRYBY }
    }

    /** Klatki z `ust.fps`, tylko wartości z [FPS_TV]. */
    fun fps(tekst: String): Int? {
        val ust = json(tekst)?.optJSONObject("ust")
        // The cast accepts only an integer value; a string such as "30" gives null, and so does a
        // missing ust.
        val wartosc = ust?.opt("fps") as? Int ?: return null
        return wartosc.takeIf { it in FPS_TV }
    }

    /** Co leci na połączonym telewizorze; null, gdy nie jest połączony. */
    fun leci(tv: JSONObject): ObrazPulpitu? {
        // A missing or false polaczony means not connected; otherwise ObrazPulpitu.z receives the
        // leci object, which may be null.
        if (!tv.optBoolean("polaczony", false)) return null
        return ObrazPulpitu.z(tv.optJSONObject("leci"))
    }

    /** Odstęp pokazywania klatek w ns dla liczby klatek telewizora. */
    fun pokazCoNs(ile: Int): Long = when (klatkiTv(ile)) {
        // The fps is first normalised by klatkiTv, so 60 gives no spacing, 15 gives 58 ms and
        // every other value 25 ms.
        60 -> 0L; 15 -> 58_000_000L; else -> 25_000_000L
    }

    /** Krótki opis obrazu: sytuacja · jakość · klatki, po polsku albo angielsku. */
    fun opisLeci(o: ObrazPulpitu, polski: Boolean): String {
        // Unknown values fall to the last branch: any other syt reads as Kino or Movie, and any
        // other jakosc as high.
        val syt = when (o.syt) {
            "praca" -> if (polski) "Praca" else "Work"
            "gra" -> if (polski) "Gra" else "Game"
            else -> if (polski) "Kino" else "Movie"
        }
        val jakosc = when (o.jakosc) {
            "bardzo_niska" -> if (polski) "bardzo niska" else "very low"
            "niska" -> if (polski) "niska" else "low"
            "srednia" -> if (polski) "średnia" else "medium"
            else -> if (polski) "wysoka" else "high"
        }
        val klatki = if (polski) "kl/s" else "fps"
        return "$syt · $jakosc · ${o.fps} $klatki"
    }

    /** Nowa jakość: wprost wybrana „srednia" albo „niska", a bez wyboru
     *  przełączenie między nimi. */
    fun nowaJakosc(teraz: String?, ladnie: Boolean?): String = when (ladnie) {
        true -> "srednia"
        false -> "niska"
        // With no choice it toggles: "wysoka" or "srednia" gives "niska", while "niska",
        // "bardzo_niska" or null gives "srednia".
        null -> if (ladny(teraz)) "niska" else "srednia"
    }

    fun ladny(jakosc: String?) = jakosc == "srednia" || jakosc == "wysoka"

    /** Rozmiar obrazu wpisanego w pole z zachowaniem proporcji. */
    fun dopasuj(
        obrazW: Int, obrazH: Int, poleW: Int, poleH: Int,
    ): Pair<Int, Int> {
        if (obrazW <= 0 || obrazH <= 0 || poleW <= 0 || poleH <= 0)
            // Any zero or negative size returns the field itself, with negative sides clamped to
            // 0.
            return poleW.coerceAtLeast(0) to poleH.coerceAtLeast(0)

        // Sides are cross-multiplied in Long so large sizes cannot overflow Int. For 1920x1080 in
        // a 1000x1000 field, 1,080,000 is compared with 1,920,000, so the width stays 1000 and the
        // height becomes 562.
        return if (poleW.toLong() * obrazH > poleH.toLong() * obrazW)
            (poleH.toLong() * obrazW / obrazH).toInt() to poleH
        else
            poleW to (poleW.toLong() * obrazH / obrazW).toInt()
    }

    private fun json(t: String) =
        if (t.length > 4000) null else try { JSONObject(t) } catch (_: Exception) { null }

    const val PARUJ = "{\"paruj\":true}"
}
