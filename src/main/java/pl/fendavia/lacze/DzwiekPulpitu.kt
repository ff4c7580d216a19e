/*
 * Pure helpers for desktop audio in tv mode: they normalise the stored variant, build the request
 * body, accept an announced codec from a JSON reply, check incoming packet sizes and choose
 * reconnect delays. Nothing holds state, so each function can be called on its own.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Dźwięk pulpitu w trybie „tv” — czyste decyzje bez Androida: wybór
 * wariantu, ciało żądania, sprawdzanie kodeka i paczek, ponowienia.
 */
object DzwiekPulpitu {

    /** Największa dopuszczalna paczka PCM w bajtach. */
    const val PACZKA_MAX = 19201

    const val DOMYSLNY = "telefon"
    /**
     * Only these three strings pass wariant and cialo; any other value falls back to DOMYSLNY or
     * yields no body.
     */
    val WARIANTY = listOf("telefon", "komputer", "oba")

    /** Wariant z pamięci; co poza listą — telefon. */
    fun wariant(zapis: String?): String = zapis?.takeIf { it in WARIANTY } ?: DOMYSLNY

    /** Ciało JSON z wariantem albo null, gdy wariant spoza trzech wartości.
     *  Do tekstu trafia tylko wartość z [WARIANTY]. */
    fun cialo(w: String): String? = if (w in WARIANTY) """{"gdzie":"$w"}""" else null

    /** Czy dźwięk gra na telefonie. */
    fun telefonGra(w: String) = w == "telefon" || w == "oba"

    /**
     * True only when all three hold; "komputer" alone never asks for the socket, because
     * telefonGra is false for it.
     */
    fun chceGniazda(wariant: String, sesja: Boolean, naWierzchu: Boolean): Boolean =
        telefonGra(wariant) && sesja && naWierzchu

    /** Ogłoszony kodek, jeśli znany i 48 kHz stereo; inaczej null. */
    fun kodek(tekst: String): String? {
        return try {
            val obj = JSONObject(tekst).optJSONObject("dzwiek") ?: return null
            val k = obj.optString("kodek") ?: return null
            if (k !in KODEKI) return null
            // Missing hz or kanaly read as 0 through optInt, so a reply without them is rejected
            // just like a wrong rate.
            if (obj.optInt("hz") != 48_000 || obj.optInt("kanaly") != 2) return null
            k
        } catch (_: Exception) {
            null
        }
    }

    /** Bajt znacznika 'A' i za nim pełne ramki po 4 bajty. */
    fun paczkaOk(b: ByteArray, n: Int) =
        n in 5..PACZKA_MAX && n <= b.size && b[0] == 0x41.toByte() && (n - 1) % 4 == 0

    /** Bajt znacznika 'A' i rozsądna wielkość ramki Opus. */
    fun opusOk(b: ByteArray, n: Int) = n in 2..1276 && n <= b.size && b[0] == 0x41.toByte()

    /** Odstęp kolejnych prób: 1,5/3/6/12 s, dalej bez wzrostu. */
    fun odstep(proby: Int) = 1500L shl proby.coerceIn(0, 3)

    /** Czy ponawiać po zamknięciu kanału z danym kodem. */
    fun ponowic(kod: Int) = kod != 1008 && kod != 4000

    private val KODEKI = setOf("pcm", "opus")
}
