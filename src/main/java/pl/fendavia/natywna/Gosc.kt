/*
 * Turns a scanned QR payload or a typed six-digit code into a guest session for a game running on
 * a computer. It either rebuilds a guest URL and opens it in a browser, or starts SpiewEkran with
 * guest extras. Compose state holds the selected game mode and the message shown to the user.
 * Every successful path clears the message before opening anything, and failures set it instead of
 * throwing.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Adresy
import pl.fendavia.lacze.Lacze

// Dołączanie gościa do gry na komputerze: ze skanu kodu QR albo po wpisanym kodzie.
object Gosc {
    var kodOtwarty by mutableStateOf(false)
    /**
     * Picks the branch in dolacz: "spiew" starts SpiewEkran, and any other value becomes a path
     * segment, so "bitwa" with code 123456 gives /bitwa/gosc#123456.
     */
    var gra by mutableStateOf("spiew") // spiew | bitwa | boberbomb
    var komunikat by mutableStateOf("")

    // Ścieżki stron gościa, na które może wskazywać kod QR.
    private val SCIEZKI = mapOf("/bitwa/gosc" to "bitwa", "/boberbomb/gosc" to "boberbomb")
    /**
     * matches needs the whole string to fit, so "ab-12" passes while "a b" or an empty fragment
     * fails.
     */
    private val HASLO = Regex("[A-Za-z0-9_-]{1,64}") // kształt tokenu z fragmentu adresu

    // Przetwarza zawartość QR: przyjmuje tylko adres http bez danych logowania
    // i zapytania, którego host i port przechodzą Adresy.domIp, ze znaną ścieżką
    // gościa i tokenem we fragmencie (#KOD). Inaczej zwraca null.
    fun adresZQr(tresc: String): String? {
        // Input is cut to 300 characters before parsing, and a parse exception yields null.
        val u = try { Uri.parse(tresc.trim().take(300)) } catch (e: Exception) { return null }
        if (u.scheme != "http" || u.userInfo != null || u.query != null) return null
        val ip = u.host ?: return null
        // Uri.port is -1 when the URL has no explicit port, so such a QR is rejected.
        val port = u.port.takeIf { it in 1..65535 } ?: return null
        Adresy(Lacze.testowy).domIp("$ip:$port") ?: return null
        val sciezka = u.path ?: return null
        if (sciezka !in SCIEZKI) return null
        val kod: String = u.fragment ?: return null
        if (!kod.matches(HASLO)) return null
        return "http://$ip:$port$sciezka#$kod"
    }

    fun zeSkanu(ctx: Context, tresc: String) {
        val adres = adresZQr(tresc) ?: run {
            komunikat = tr(
                "To nie jest kod gry. Zeskanuj kod z ekranu gry na komputerze.",
                "That is not a game code. Scan the code on the game screen of the computer."
            )
            return
        }
        komunikat = ""
        otworz(ctx, adres)
    }

    private fun otworz(ctx: Context, adres: String) {
        try {
            // NEW_TASK lets a non-Activity context start the browser; when nothing handles
            // ACTION_VIEW, the catch sets the message instead.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adres)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            komunikat = tr(
                "Nie mam czym otworzyć gry: zainstaluj przeglądarkę.",
                "Nothing to open the game with: install a web browser."
            )
        }
    }

    // Dołączanie po ręcznie wpisanym kodzie (6 cyfr): tryb śpiewu otwiera
    // SpiewEkran jako gość, pozostałe tryby otwierają stronę gościa w przeglądarce.
    // Kod o złym kształcie jest pomijany bez komunikatu.
    fun dolacz(ctx: Context, k: Komputer, kod: String) {
        // Input such as "12345" or "12a456" returns here and leaves komunikat unchanged.
        if (kod.length != 6 || !kod.all { it in '0'..'9' }) return
        komunikat = ""
        if (gra == "spiew") {
            ctx.startActivity(
                Intent(ctx, SpiewEkran::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("gosc", true)
                    .putExtra("goscAdres", k.adres)
                    .putExtra("goscKod", kod)
            )
        } else {
            val prod = Adresy(Lacze.testowy).domIp(k.adres) ?: return
            val polaczenie = prod.removePrefix("http://")
            otworz(ctx, "http://$polaczenie/$gra/gosc#$kod")
        }
    }
}
