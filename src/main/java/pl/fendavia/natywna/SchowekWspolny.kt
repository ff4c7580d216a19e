/*
 * The shared clipboard: while the app is on top, at home and the switch is on, text copied on the
 * phone goes to the computer's clipboard (POST /api/clipboard) and text copied on the computer
 * comes to the phone (GET /api/clipboard every 2 s). Clips the phone marks as sensitive
 * (passwords, and the app's own copies) are not sent. zKomputera and doKomputera count the copies
 * each way, so the clipboard tokens can flash when one arrives. The switch is kept in the
 * "schowek" preferences.
 */
package pl.fendavia.natywna

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.Wynik

// Wspólny schowek telefonu i komputera.
object SchowekWspolny {
    private const val CO_MS = 2000L

    var wl by mutableStateOf(false)
        private set
    // Działa tylko w domu (droga przez tunel go wstrzymuje).
    val wDomu: Boolean get() = Pilot.droga == Droga.DOM
    // Liczniki kopii w każdą stronę: zmiana = mignięcie żetonu schowka.
    var zKomputera by mutableIntStateOf(0)
        private set
    var doKomputera by mutableIntStateOf(0)
        private set

    private val glowny = Handler(Looper.getMainLooper())
    private var ctx: Context? = null
    private var wczytany = false
    private var naWierzchu = false
    // Ostatni tekst, który był w obu schowkach: nie wraca tą samą drogą.
    private var ostatni: String? = null
    // Ostatni tekst odczytany ze schowka komputera.
    private var naKomputerze: String? = null
    private var pytanie = false
    // Czy pierwszy odczyt komputera po włączeniu już był.
    private var znany = false

    private val sluchacz = ClipboardManager.OnPrimaryClipChangedListener { zTelefonu() }

    private val tyk = object : Runnable {
        override fun run() {
            zKomputeraPytaj()
            glowny.postDelayed(this, CO_MS)
        }
    }

    fun naWierzchu(c: Context) {
        val app = c.applicationContext
        ctx = app
        if (!wczytany) {
            wczytany = true
            wl = app.getSharedPreferences("schowek", 0).getBoolean("wspolny", false)
        }
        naWierzchu = true
        wlacz()
    }

    fun wTle() {
        naWierzchu = false
        wylacz()
    }

    fun ustaw(v: Boolean) {
        wl = v
        ctx?.getSharedPreferences("schowek", 0)?.edit()?.putBoolean("wspolny", v)?.apply()
        if (v && naWierzchu) wlacz() else wylacz()
    }

    private fun schowek(): ClipboardManager? =
        ctx?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    private fun wlacz() {
        if (!wl) return
        wylacz()
        // The first read only notes what the computer holds, so opening the app does not
        // overwrite the phone's clipboard.
        znany = false
        schowek()?.addPrimaryClipChangedListener(sluchacz)
        glowny.post(tyk)
    }

    private fun wylacz() {
        schowek()?.removePrimaryClipChangedListener(sluchacz)
        glowny.removeCallbacks(tyk)
    }

    /** Nowy tekst w schowku telefonu → schowek komputera. */
    private fun zTelefonu() {
        if (!wl || !naWierzchu || !wDomu || !Pilot.zalogowany) return
        val opis = schowek()?.primaryClipDescription
        // Hasła i własne kopie appki (oznaczone jako wrażliwe) zostają w telefonie.
        if (Build.VERSION.SDK_INT >= 33 &&
            opis?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true) return
        val t = Sterowanie.zTelefonu().take(20_000)
        if (t.isEmpty() || t == ostatni) return
        ostatni = t
        Pilot.obok("POST", "/api/clipboard", JSONObject().put("text", t), cicho = true) { w ->
            if (w is Wynik.Ok) doKomputera++
        }
    }

    /** Odczyt schowka komputera; nowy tekst trafia do telefonu. */
    private fun zKomputeraPytaj() {
        // Pilot.obok does not answer before lacze exists, which would leave pytanie set for good.
        if (!wl || !naWierzchu || !wDomu || !Pilot.zalogowany || !Pilot.laczeGotowe || pytanie) return
        pytanie = true
        Pilot.obok("GET", "/api/clipboard", null, cicho = true) { w ->
            pytanie = false
            val t = ((w as? Wynik.Ok)?.json?.opt("text") as? String)?.take(20_000) ?: return@obok
            if (!wl || !naWierzchu) return@obok
            val poprzedni = naKomputerze
            naKomputerze = t
            if (!znany) { znany = true; ostatni = t; return@obok }
            if (t.isEmpty() || t == poprzedni || t == ostatni) return@obok
            ostatni = t
            try {
                Sterowanie.naTelefon(t)
                zKomputera++
            } catch (_: Exception) {}
        }
    }
}
