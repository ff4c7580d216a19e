/*
 * Keeps the state of FPS mode in one singleton and turns stick, touch-look, tilt and button input
 * into held keys, mouse button events and pad movement. Most fields are Compose state read from
 * the "opcje" preferences, and every change is written back through Opcje.zapisz. Each held key is
 * registered with Sterowanie under its own "fps:..." source so that it can be released on its own.
 * The shot counter and the aiming flag feed back into the stick keys through galkaOdswiez.
 * Settings presets are stored as JSON under "fpsZapis" plus their name, and the nested Haptyka
 * plays every vibration.
 */
package pl.fendavia.natywna

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import pl.fendavia.lacze.BiegGalki
import pl.fendavia.lacze.GalkaFps
import pl.fendavia.lacze.GraFps
import pl.fendavia.lacze.GryFps
import pl.fendavia.lacze.Rozgladanie
import pl.fendavia.lacze.UkladFps
import kotlin.math.hypot

/**
 * Stan trybu FPS: tłumaczy dotyk i przechył telefonu na klawisze, przyciski myszy i ruch pada.
 */
object KontrolerFps {

    /**
     * Lazy, so the context is first requested when the object is touched. Every state initializer
     * below reads from these preferences, so Sterowanie.kontekst() must already work at that
     * point.
     */
    private val opcje by lazy { Sterowanie.kontekst().getSharedPreferences("opcje", Context.MODE_PRIVATE) }

    /** Wybrany układ. */
    var uklad by mutableStateOf(opcje.getString("fpsUklad", "1")?.toIntOrNull()?.takeIf { it in UkladFps.WERSJE } ?: 1)
        private set

    /** Wybrana gra. */
    var graId by mutableStateOf(opcje.getString("fpsGra", "") ?: "")
        private set
    /**
     * Looked up from graId on every read, so the game changes as soon as ustawGre or wczytaj
     * assigns graId.
     */
    val gra: GraFps get() = GryFps.gra(graId)

    /**
     * Stored as a float and clamped on load, so a stored 5.0 comes back as 4.0.
     */
    var przechylCzulosc by mutableStateOf(opcje.getFloat("fpsPrzechyl", 1f).toDouble().coerceIn(0.3, 4.0))
        private set

    /** Własne zmiany układu, zapisywane osobno dla każdego układu. */
    var zmiany by mutableStateOf(czytajZmiany(uklad)); private set
    /**
     * Each layout keeps its changes under its own key, "fpsMoje" plus the layout number, so
     * ustawUklad and wczytaj reload them after uklad changes.
     */
    private fun czytajZmiany(v: Int) = UkladFps.odczyt(opcje.getString("fpsMoje$v", "") ?: "")
    /**
     * Saves under the current uklad, so the caller must pass the changes for the layout that is
     * active now.
     */
    fun zapiszZmiany(z: Map<String, UkladFps.Zmiana>) {
        zmiany = z
        Opcje.zapisz("fpsMoje$uklad", UkladFps.zapis(z))
    }

    /**
     * A plain field, not Compose state, and only boczny reads it.
     */
    var padWidoczny = false

    /** Wybrany pad (`"P"` albo `"X"`); pusty, gdy wybrany jest układ. */
    var padWybrany by mutableStateOf(opcje.getString("fpsPad", "")?.takeIf { it == "P" || it == "X" } ?: "")
        private set

    /** Czy gra jest w menu; wtedy rozglądanie ma stałą czułość. */
    var wMenu by mutableStateOf(true)
        private set

    /** Klawisze trzymane teraz przez gałkę. */
    var galkaWcisniete by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Tryb przycisków bocznych: "0" wyłączone, "1" i "2" zamieniają strzał z celowaniem. */
    var boczne by mutableStateOf(opcje.getString("fpsBoczne", "1")?.takeIf { it in listOf("0", "1", "2") } ?: "1")
        private set
    /**
     * Remembers which action each side button started (key true means the louder button). Its
     * release then undoes that same action, and repeated presses are ignored.
     */
    private val boczneTrzymane = HashMap<Boolean, String>()
    var celuje by mutableStateOf(false)
        private set
    var kucam by mutableStateOf(false)
        private set
    var strzela by mutableStateOf(false)
        private set

    /**
     * Touching the stick counts as play, so menu sensitivity stops applying to looking around.
     */
    fun galkaDotyk() { wMenu = false; Pilot.padDotyk(); Haptyka.dotykGalki() }

    // Przelicza klawisze gałki; przy dużym wychyleniu sprawdza ją ponownie po chwili, czy włączyć bieg.
    fun galka(dx: Float, dy: Float, promien: Float) {
        galkaX = dx; galkaY = dy; galkaR = promien
        val trzymana = bieg.trzymana(dx, dy, promien, SystemClock.uptimeMillis())
        val nowo = GryFps.klawisze(gra, dx, dy, promien, strzela || celuje, trzymana)
        for (p in galkaKlawisze - nowo) Sterowanie.pusc("fps:g:$p")
        for (p in nowo - galkaKlawisze) Sterowanie.trzymaj("fps:g:$p", p, false)
        galkaKlawisze.clear(); galkaKlawisze.addAll(nowo)
        galkaWcisniete = nowo
        val kier = GalkaFps.kierunek(dx, dy, promien)
        if (kier != kierunek && kier.isNotEmpty()) Haptyka.kierunek()
        glowny.removeCallbacks(sprawdzBieg)
        if (!trzymana && hypot(dx, dy) >= promien * 0.5f) glowny.postDelayed(sprawdzBieg, 410L)
        kierunek = kier
    }

    // Powtarza ostatnie położenie gałki, żeby uwzględnić zmianę stanu bez ruchu palca.
    private fun galkaOdswiez() {
        // A radius of zero means the stick is released, so a recheck or refresh after release does
        // nothing.
        if (galkaR <= 0f) return
        galka(galkaX, galkaY, galkaR)
    }

    fun galkaPusc() {
        galkaR = 0f
        bieg.zeruj()
        glowny.removeCallbacks(sprawdzBieg)
        for (p in galkaKlawisze) Sterowanie.pusc("fps:g:$p")
        galkaKlawisze.clear()
        galkaWcisniete = emptySet()
        kierunek = emptyList()
    }

    /**
     * Touch-look and tilt keep separate Rozgladanie accumulators, so resetting one never disturbs
     * the other.
     */
    private val rozgladanie = Rozgladanie()

    fun patrzStart() {
        Pilot.padDotyk()
        rozgladanie.zeruj()
    }

    fun patrz(dx: Float, dy: Float) {
        // While in menu, a fixed 1.2 is used instead of the user's sensitivity. Only non-zero
        // whole steps are sent to the pad.
        val (dx, dy) = rozgladanie.ruch(dx, dy, if (wMenu) CZULOSC_MENU else Opcje.fpsCzulosc)
        if (dx != 0 || dy != 0) Pilot.padRuch(dx, dy)
    }

    private val przechyl = Rozgladanie()

    /** Rozglądanie przechyłem telefonu. */
    fun patrzPrzechylem(wPrawo: Float, wDol: Float) {
        // Tilt in radians is scaled to pixels first, so 0.01 rad becomes 9 before przechylCzulosc
        // is applied.
        val (dx, dy) = przechyl.ruch(wPrawo * PIKSELI_NA_RAD, wDol * PIKSELI_NA_RAD, przechylCzulosc)
        if (dx != 0 || dy != 0) Pilot.padRuch(dx, dy)
    }

    private const val PIKSELI_NA_RAD = 900f      // radiany przechyłu na piksele ruchu
    private const val CZULOSC_MENU = 1.2         // czułość rozglądania w menu

    fun zmienPrzechyl(wiecej: Boolean) {
        przechylCzulosc = GalkaFps.czuloscObok(przechylCzulosc, wiecej)
        Opcje.zapisz("fpsPrzechyl", przechylCzulosc); Haptyka.przycisk()
    }

    private val galkaKlawisze = mutableSetOf<String>()
    private var galkaR = 0f
    private var galkaX = 0f
    private var galkaY = 0f
    private val bieg = BiegGalki()
    /**
     * Runs the delayed run check and the delayed button release of klik on the main thread.
     */
    private val glowny = Handler(Looper.getMainLooper())
    private val sprawdzBieg = Runnable { galkaOdswiez() }
    private var kierunek: List<String> = emptyList()
    /**
     * Counts the shot presses still held, so the mouse button goes up only when the last source
     * lets go.
     */
    private var strzaly = 0

    fun start() {
        val bylaWersja = opcje.contains("fpsUklad")
        if (!opcje.contains("fpsVer4")) {
            Opcje.zapisz("fpsVer4", true)
            uklad = 4
            zmiany = czytajZmiany(4)
            Opcje.zapisz("fpsUklad", "4")
        }
        if (!bylaWersja && Opcje.fpsCzulosc < 2.0) { Opcje.fpsCzulosc = 2.0; Opcje.zapisz("fpsCzulosc", 2.0) }
    }

    /** Wybrany pad albo numer układu. */
    val wybor get() = padWybrany.ifEmpty { uklad.toString() }
    fun wybierz(t: String) {
        val n = t.toIntOrNull()
        if (n != null) { padWybrany = ""; Opcje.zapisz("fpsPad", ""); ustawUklad(n); return }
        puscWszystko(); padWybrany = t; Opcje.zapisz("fpsPad", t); Haptyka.przycisk()
    }

    fun ustawUklad(v: Int) {
        puscWszystko(); uklad = v; zmiany = czytajZmiany(v); Opcje.zapisz("fpsUklad", v.toString()); Haptyka.bron(v)
    }

    /**
     * Choosing a game also overwrites the crouch key with that game's own key.
     */
    fun ustawGre(id: String) {
        puscWszystko(); graId = id; Opcje.zapisz("fpsGra", id)
        // Klawisz kucania dobierany pod wybraną grę.
        Opcje.fpsKucanie = gra.kucanie; Opcje.zapisz("fpsKucanie", gra.kucanie)
        Haptyka.przycisk()
    }

    /**
     * Left-click down, then up 60 ms later through the handler.
     */
    fun klik() {
        Sterowanie.input(JSONObject().put("t", "down"))
        Haptyka.przycisk()
        glowny.postDelayed({ Sterowanie.input(JSONObject().put("t", "up")) }, 60)
    }
    var wibracje by mutableStateOf(czytajWibracje())
        private set
    fun ustawWibracje(v: String) { wibracje = v; Opcje.zapisz("fpsWibracje", v); Haptyka.przycisk() }
    private fun czytajWibracje() = opcje.getString("fpsWibracje", "1")?.takeIf { it in listOf("0", "1", "2") } ?: "1"

    // Klucze zapisywane w zestawach ustawień.
    private val KLUCZE = listOf("fpsUklad", "fpsGra", "fpsKucanie", "fpsBoczne", "fpsWibracje") +
        UkladFps.WERSJE.map { "fpsMoje$it" }
    private val LICZBY = listOf("fpsCzulosc", "fpsPrzechyl")
    var zapisane by mutableStateOf(ZAPISY.filter { "fpsZapis$it" in opcje }.toSet())
        private set

    /**
     * The raw stored strings are copied first and then overwritten with the live values, so the
     * current state wins. The fpsMoje entries come only from the preferences.
     */
    fun zapiszJako(n: String) {
        val o = JSONObject()
        KLUCZE.forEach { o.put(it, opcje.getString(it, "") ?: "") }
        o.put("fpsUklad", uklad.toString()).put("fpsGra", graId).put("fpsKucanie", Opcje.fpsKucanie)
            .put("fpsBoczne", boczne).put("fpsWibracje", wibracje)
        o.put("fpsCzulosc", Opcje.fpsCzulosc).put("fpsPrzechyl", przechylCzulosc)
        Opcje.zapisz("fpsZapis$n", o.toString()); zapisane = zapisane + n
        Haptyka.przycisk(); Sterowanie.pokaz(tr("Zapisane: $n", "Saved: $n"))
    }

    /**
     * A missing or malformed preset only shows a message. Otherwise every key present is written
     * back, and the fields are then rebuilt with checks: an invalid layout keeps the current one,
     * crouch accepts only "c" or "ctrl", and sensitivities are clamped to 0.3..4.0. zmiany is read
     * after uklad is set so it matches the loaded layout.
     */
    fun wczytaj(n: String) {
        val o = try { JSONObject(opcje.getString("fpsZapis$n", "") ?: "") } catch (e: Exception) { null }
        if (o == null) { Sterowanie.pokaz(tr("$n jest puste", "$n is empty")); return }
        puscWszystko()
        KLUCZE.forEach { if (o.has(it)) Opcje.zapisz(it, o.optString(it)) }
        LICZBY.forEach { if (o.has(it)) Opcje.zapisz(it, o.optDouble(it, 1.0)) }
        uklad = o.optString("fpsUklad").toIntOrNull()?.takeIf { it in UkladFps.WERSJE } ?: uklad
        graId = o.optString("fpsGra")
        boczne = o.optString("fpsBoczne").takeIf { it in listOf("0", "1", "2") } ?: boczne
        wibracje = czytajWibracje(); zmiany = czytajZmiany(uklad)
        Opcje.fpsKucanie = o.optString("fpsKucanie").takeIf { it == "c" || it == "ctrl" } ?: "c"
        Opcje.fpsCzulosc = o.optDouble("fpsCzulosc", Opcje.fpsCzulosc).coerceIn(0.3, 4.0)
        przechylCzulosc = o.optDouble("fpsPrzechyl", przechylCzulosc).coerceIn(0.3, 4.0)
        Haptyka.przycisk(); Sterowanie.pokaz(tr("Wczytane ustawienia $n", "Settings $n loaded"))
    }

    /**
     * Any press leaves menu mode, and Esc enters it again. Crouch acts only on press, as a toggle.
     * "bron3" presses "3" and gives three pulses, while "ekstra2" uses gra.ekstra[1].
     */
    fun przycisk(rola: String, wl: Boolean) {
        if (wl) wMenu = false          // przycisk gry kończy tryb menu
        when {
            rola == "cel" -> cel(wl)
            rola == "esc" -> {
                klawisz(rola, "esc", wl)
                if (wl) { wMenu = true; Haptyka.przycisk() }
            }
            rola == "kuc" -> if (wl) kucanie()
            rola == "skok" -> { klawisz(rola, "space", wl); if (wl) Haptyka.przycisk() }
            rola == "przeladuj" -> { klawisz(rola, "r", wl); if (wl) Haptyka.przeladuj() }
            rola.startsWith("bron") -> {
                val n = rola.last().digitToInt()
                klawisz(rola, n.toString(), wl); if (wl) Haptyka.bron(n)
            }
            rola.startsWith("ekstra") -> {
                klawisz(rola, gra.ekstra[rola.last().digitToInt() - 1].klawisz, wl)
                if (wl) Haptyka.przycisk()
            }
            else -> Unit
        }
    }

    /**
     * The source "fps:" plus the role lets each role release only its own key.
     */
    fun klawisz(zrodlo: String, k: String, wl: Boolean) {
        if (wl) Sterowanie.trzymaj("fps:$zrodlo", k, false) else Sterowanie.pusc("fps:$zrodlo")
    }

    /** Przyciski boczne jako strzał albo celowanie; zwraca, czy zdarzenie zostało obsłużone. */
    fun boczny(glosniej: Boolean, wDol: Boolean, powtorzenie: Int): Boolean {
        if (!wDol) {
            val co = boczneTrzymane.remove(glosniej) ?: return padWidoczny && boczne != "0"
            when (co) { "strzal" -> strzal(false); "cel" -> cel(false, true) }
            return true
        }
        if (!padWidoczny || boczne == "0") return false
        if (powtorzenie <= 0 && glosniej !in boczneTrzymane) {
            if (glosniej == (boczne == "1")) { boczneTrzymane[glosniej] = "strzal"; strzal(true) }
            else { boczneTrzymane[glosniej] = "cel"; wMenu = false; cel(true) }
        }
        return true
    }

    /** Głośność telefonu z panelu: boczne przyciski bywają zajęte grą. */
    fun glosnosc(wiecej: Boolean) {
        val am = Sterowanie.kontekst().getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
            if (wiecej) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
        Haptyka.przycisk()
    }

    fun ustawBoczne(v: String) { puscWszystko(); boczne = v; Opcje.zapisz("fpsBoczne", v); Haptyka.przycisk() }

    /**
     * Holds Opcje.fpsKucanie under "fps:kucanie" until the next call releases it.
     */
    fun kucanie() {
        kucam = !kucam
        if (kucam) Sterowanie.trzymaj("fps:kucanie", Opcje.fpsKucanie, false)
        else Sterowanie.pusc("fps:kucanie")
        if (kucam) Haptyka.kucWl() else Haptyka.kucWyl()
    }

    // Na układzie 2 bez celKlik celowanie trwa tylko, póki przycisk jest wciśnięty;
    // inaczej naciśnięcie je przełącza, a dłuższe przytrzymanie celKlik albo bocznym kończy je po puszczeniu.
    fun cel(wl: Boolean, boczny: Boolean = false) {
        val celKlik = gra.celKlik
        val trzymany = !celKlik && uklad == 2
        if (wl) {
            celOd = SystemClock.uptimeMillis()
            celuje = if (!trzymany && celuje) false else true
            if (!celKlik && !celuje) Sterowanie.pusc("fps:cel")
            else Sterowanie.trzymaj("fps:cel", "rmb", false)
            if (celuje) { przechyl.zeruj(); Haptyka.kucWl() } else Haptyka.kucWyl()
        } else {
            val prawdziwy = SystemClock.uptimeMillis() - celOd > 350
            if (celKlik || trzymany || (boczny && prawdziwy)) Sterowanie.pusc("fps:cel")
            if (trzymany || ((celKlik || boczny) && prawdziwy)) celuje = false
        }
        galkaOdswiez()
    }
    private var celOd = 0L

    /**
     * Only the first press sends button down and only the last release sends up, so two shot
     * sources overlap correctly.
     */
    fun strzal(wl: Boolean) {
        if (wl) {
            strzaly++
            if (strzaly == 1) { Sterowanie.input(JSONObject().put("t", "down")); strzela = true }
            Haptyka.strzal()
        } else if (strzaly > 0) {
            strzaly--
            if (strzaly == 0) { Sterowanie.input(JSONObject().put("t", "up")); strzela = false }
        }
        galkaOdswiez()                 // gałka pod palcem ma pójść tropem broni od razu, nie od następnego ruchu
    }

    /** Zeruje stan strzału, gałki, kucania i celowania. */
    fun puscMysz() {
        if (strzaly > 0) Sterowanie.input(JSONObject().put("t", "up"))
        strzaly = 0; strzela = false
        boczneTrzymane.clear()
        galkaKlawisze.clear(); galkaWcisniete = emptySet(); kierunek = emptyList()
        kucam = false; celuje = false; galkaR = 0f; bieg.zeruj()
    }

    /** Zwalnia wszystko i wysyła Esc, jeśli gra nie jest w menu. */
    fun oddajMysz() {
        puscWszystko()
        if (!wMenu) { Sterowanie.input(JSONObject().put("t", "keys").put("keys", JSONArray(listOf("esc")))); wMenu = true }
        Haptyka.przycisk()
    }

    fun puscWszystko() { Sterowanie.puscWszystko() }

    /** Wibracje; na Androidzie 10+ także gotowe efekty systemowe. */
    object Haptyka {
        private fun wibrator(): Vibrator? = if (!Opcje.wibracja || wibracje == "0") null else try {
            (Sterowanie.kontekst().getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                ?.takeIf { it.hasVibrator() }
        } catch (e: Exception) { null }

        /**
         * p gives the durations in ms and s the amplitudes (0..255) for each step. The -1 means
         * the pattern does not repeat.
         */
        private fun wzor(p: LongArray, s: IntArray) {
            wibrator()?.let {
                try { it.vibrate(VibrationEffect.createWaveform(p, s, -1)) }
                catch (e: Exception) { }
            }
        }

        /** Gotowy efekt systemowy na 10+, gdzie indziej nasz własny wzorzec. */
        private fun gotowy(efekt: Int, zapas: () -> Unit) {
            val w = wibrator() ?: return
            if (Build.VERSION.SDK_INT >= 29) try { w.vibrate(VibrationEffect.createPredefined(efekt)); return }
                catch (e: Exception) { }
            zapas()
        }

        /** Krótki impuls przy dotknięciu gałki. */
        fun dotykGalki() = wzor(longArrayOf(0, 14), intArrayOf(0, 90))
        /** Sygnał zmiany kierunku gałki. */
        fun kierunek() = gotowy(if (Build.VERSION.SDK_INT >= 29) 2 else 0) { wzor(longArrayOf(0, 6), intArrayOf(0, 150)) }

        /**
         * Mode "2" keeps all other vibrations but drops the shot pulse.
         */
        fun strzal() { if (wibracje == "1") wzor(longArrayOf(0, 38), intArrayOf(0, 255)) }
        fun przycisk() = wzor(longArrayOf(0, 16), intArrayOf(0, 170))
        fun kucWl() = wzor(longArrayOf(0, 18, 60, 18), intArrayOf(0, 210, 0, 210))
        fun kucWyl() = wzor(longArrayOf(0, 50), intArrayOf(0, 70))
        fun przeladuj() = wzor(longArrayOf(0, 12, 45, 28), intArrayOf(0, 120, 0, 220))
        /**
         * Gives 1 to 3 pulses of 12 ms with 55 ms gaps. For n = 2 the timings are [0,12,55,12] and
         * the amplitudes [0,190,0,190].
         */
        fun bron(n: Int) {
            val p = ArrayList<Long>(); val s = ArrayList<Int>()
            repeat(n.coerceIn(1, 3)) { p += if (it == 0) 0L else 55L; s += 0; p += 12L; s += 190 }
            wzor(p.toLongArray(), s.toIntArray())
        }
    }
}
