/*
 * Makes random challenges, answers a challenge with an HMAC-SHA256 derived from the device key,
 * and checks whether a JSON list of eight hex digests contains a given one. All hex output is
 * lowercase, matching the HEX64 pattern pasuje requires.
 */
package pl.fendavia.lacze

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.json.JSONObject

/** Podpisywanie i sprawdzanie wyzwań kluczem urządzenia. */
object Dowod {

    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private val los = SecureRandom()

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    fun sha256Hex(s: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

    /**
     * HMAC-SHA256 z "pilot-dom:" + wyzwanie; kluczem jest skrót SHA-256 (hex) klucza urządzenia.
     */
    fun podpis(kluczUrzadzenia: String, wyzwanie: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        // The HMAC key is the 64 ASCII characters of the lowercase hex digest, not the 32 raw
        // digest bytes.
        mac.init(SecretKeySpec(sha256Hex(kluczUrzadzenia).toByteArray(Charsets.US_ASCII), "HmacSHA256"))
        return hex(mac.doFinal("pilot-dom:$wyzwanie".toByteArray(Charsets.US_ASCII)))
    }

    fun noweWyzwanie(): String {
        val b = ByteArray(24)
        los.nextBytes(b)
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    /**
     * Czy tablica "p" w treści (dokładnie 8 skrótów hex) zawiera nasz skrót.
     */
    fun pasuje(tresc: String, nasz: String): Boolean {
        val ok = try {
            JSONObject(tresc).optJSONArray("p")
        } catch (e: Exception) {
            null
        } ?: return false
        // Malformed JSON, a missing or non-array "p" and any length other than 8 all return false.
        if (ok.length() != 8) return false
        var trafiona = false
        for (i in 0 until 8) {
            val k = ok.opt(i) as? String ?: return false
            // A non-string or non-lowercase-hex entry rejects the whole list, even after a match.
            if (!HEX64.matches(k)) return false
            if (MessageDigest.isEqual(k.toByteArray(Charsets.US_ASCII), nasz.toByteArray(Charsets.US_ASCII)))
                trafiona = true                                     // bez przerywania pętli, żeby czas nie zdradził pozycji
        }
        return trafiona
    }
}
