/*
 * Holds the Compose-observable state for starting playback from a typed query, and stores the
 * chosen service and the recent queries in the "pusc" SharedPreferences. pusc() builds the request
 * bodies, bumps the generation counter, sets the stage to "wysylam" and hands przebieg to a single
 * daemon background thread. przebieg waits for the link, POSTs /api/open, may retry once with a
 * fallback body, then polls /api/open/stan. Every result returns through naGlownym, which posts to
 * the main looper and drops updates whose generation is no longer current. wczytaj must run first,
 * because until it sets app, preference writes and Blokada refreshes are skipped.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicInteger
import pl.fendavia.lacze.Wynik

/** Puść: start odtwarzania z telefonu. Tu żywy stan pokazywarki, pole wpisywania i historia ostatnich.
 *  Etapy: „wysylam” → „szukam” → „gra” albo „blad”, po czym stan sam gaśnie. */
object Pusc {
    private const val K_HISTORIA = "historia" // Boolean, domyślnie true
    private const val K_OSTATNIE = "ostatnie" // zapis ostatnich; usuwany przy czyszczeniu historii

    var serwis: String by mutableStateOf("spotify"); private set   // wczytywany z prefs w wczytaj()
    var etap by mutableStateOf<String?>(null); private set   // null = bezczynność, inaczej np. wysylam|szukam|gra|blad
    var napis by mutableStateOf(""); private set
    var serwisZadania by mutableStateOf("spotify"); private set   // serwis bieżącego zlecenia, nie bieżący wybór
    /**
     * Number of lit segments; zakoncz sets it to the full segment count of the request's service.
     */
    var zapalone by mutableIntStateOf(0); private set
    var koniec by mutableStateOf(false); private set   // po „gra"/„blad": baner znika po chwili
    var dobrze by mutableStateOf(false); private set   // czy zlecenie się udało
    var poleQ by mutableStateOf<String?>(null)   // null = zamknięte; inaczej wpisywany tekst
    var haslo by mutableStateOf(""); private set   // po udanym starcie doklejane do napisu po znaku "·"
    internal val ostatnie = pl.fendavia.lacze.PuscOstatnie()
    var historia by mutableStateOf(true); private set   // czy zapamiętywać ostatnie
    var ostatnieWersja by mutableIntStateOf(0); private set   // licznik zmian `ostatnie`
    var wOknie by mutableStateOf(false)   // gdy true, pole nie przejmuje klawiatury

    private val glowny = Handler(Looper.getMainLooper())
    /** Jeden wątek tła na zlecenia. */
    private val watek = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "pilot-pusc").apply { isDaemon = true }
    }
    /** Numer bieżącego zlecenia; odpowiedzi starszych zleceń są pomijane. */
    private val pokolenie = AtomicInteger(0)

    /**
     * Becomes false once koniec is set, so a new request may start while the final banner is still
     * showing.
     */
    val trwa: Boolean get() = etap != null && !koniec
    /** Czy pole przejmuje klawiaturę. */
    fun klawBober(): Boolean = poleQ != null && !wOknie

    fun wczytaj(ctx: Context) {
        // Only the first call loads, so later calls never reread preferences.
        if (app != null) return
        val a = ctx.applicationContext; app = a
        val p = prefs(a)
        serwis = pl.fendavia.lacze.PuscLogika.serwisOk(p.getString(K_SERWIS, null))
        historia = p.getBoolean(K_HISTORIA, true)
        if (historia) ostatnie.wczytaj(p.getString(K_OSTATNIE, null))
        else p.edit().remove(K_OSTATNIE).apply()   // przy wyłączonej historii usuwa zapisane ostatnie
        // Bumped even when nothing was loaded, so observers re-read ostatnie after startup.
        ostatnieWersja++
    }

    fun wyczyscOstatnie() {
        ostatnie.wyczysc(); ostatnieWersja++
        app?.let { prefs(it).edit().remove(K_OSTATNIE).commit() }
    }

    fun ustawHistoria(wl: Boolean) {
        historia = wl
        app?.let { prefs(it).edit().putBoolean(K_HISTORIA, wl).apply() }
        // Turning history off also empties the in-memory list, not just the stored copy.
        if (!wl) wyczyscOstatnie()
    }

    private fun zapiszOstatnie() { if (historia) app?.let { prefs(it).edit().putString(K_OSTATNIE, ostatnie.zapis()).apply() } }

    /** Otwiera pole wpisywania, o ile nic nie trwa. */
    fun stuk() {
        // While a request runs the tap does nothing, and an already open field keeps its text.
        if (trwa) return
        if (poleQ == null) poleQ = ""
        Sterowanie.wibruj(8)
    }

    fun zamknijPole() { poleQ = null }

    /** Zwraca, czy pole poszło do wysyłki. */
    fun wyslijPole(): Boolean {
        val q = poleQ ?: return false
        if (trwa) return false
        // When pusc refuses the query, the field stays open with its text intact.
        if (!pusc(q)) return false
        Sterowanie.wibruj(12)
        poleQ = null
        return true
    }

    private fun bezSlowa(q: String): String {
        // "ala ma kota " trims to "ala ma kota", cuts to "ala ma" and returns "ala ma "; a single
        // word with no space yields "".
        val t = q.trimEnd().substringBeforeLast(' ', "")
        return if (t.isEmpty()) t else "$t "   // slowo⌫: zdejmuje ostatni wyraz, nie litere
    }

    /** Cel klawiatury: wpisuje do pola, póki jest otwarte. */
    val klawCel: KlawCel = object : KlawCel {
        override fun tekst(t: String) {
            val q = poleQ ?: return
            // Input is capped at 200 characters, and anything past that is silently dropped.
            poleQ = (q + t).take(pl.fendavia.lacze.PuscLogika.MAX_Q)
        }

        override fun klawisze(k: List<String>) {
            val q = poleQ ?: return
            // Matches the whole list exactly, so extra modifiers or a different order are ignored.
            when (k) {
                listOf("backspace") -> poleQ = q.dropLast(1)
                listOf("ctrl", "backspace") -> poleQ = bezSlowa(q)
                listOf("enter") -> wyslijPole()
            }
        }

        override fun schowaj() { poleQ = null }
    }

    private const val K_SERWIS = "serwis"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("pusc", Context.MODE_PRIVATE)

    private var app: Context? = null

    /** Zapamiętuje bieżącą usługę i odświeża wszystkie widżety. */
    fun ustawSerwis(ctx: Context, s: String) {
        val czysty = pl.fendavia.lacze.PuscLogika.serwisOk(s)
        serwis = czysty
        prefs(ctx).edit().putString(K_SERWIS, czysty).apply()
        PuscWidzet.odswiezWszystkie(ctx)
    }

    /** Przełącza na następną usługę. */
    fun przelacz(ctx: Context) {
        Sterowanie.wibruj(10)
        ustawSerwis(ctx, pl.fendavia.lacze.PuscLogika.nastepny(serwis))
    }

    /** Zdejmuje pokazywarkę i unieważnia trwające zlecenie. */
    fun wyczysc() {
        // The new number invalidates pending posts, the delayed clear and the polling loop at its
        // next check.
        pokolenie.incrementAndGet()
        etap = null; koniec = false; napis = ""; zapalone = 0; haslo = ""
        naBlokadzie()
    }

    /** Zwraca, czy zlecenie zostało przyjęte do wysyłki. */
    fun pusc(q: String, s: String = serwis): Boolean {
        val cialo = pl.fendavia.lacze.PuscLogika.cialo(s, q)
        if (cialo == null) return false
        val p = pl.fendavia.lacze.PuscLogika.haslo(q)
        haslo = p ?: ""
        // The history is saved only when dodaj reports a change.
        if (historia && ostatnie.dodaj(s, q)) { ostatnieWersja++; zapiszOstatnie() }
        val zapas = pl.fendavia.lacze.PuscLogika.cialo(s, q, false)!!
        // Each call supersedes the previous request, whose later callbacks are then dropped.
        val nr = pokolenie.incrementAndGet()
        serwisZadania = s; etap = "wysylam"; koniec = false; dobrze = false; zapalone = 0; napis = tr("Szukam…", "Searching…")
        naBlokadzie()

        // The executor has one thread, so this run queues behind an older loop until that loop
        // notices the changed generation and exits.
        watek.execute { przebieg(nr, s, cialo, zapas) }
        return true
    }

    /** Na głównym wątku, tylko gdy zlecenie nadal jest bieżące. */
    private fun naGlownym(nr: Int, f: () -> Unit) = glowny.post { if (pokolenie.get() == nr) { f(); naBlokadzie() } }

    /**
     * Yields null and does nothing before wczytaj has set app.
     */
    private fun naBlokadzie() = app?.let(Blokada::odswiez)

    private fun pokaz(nr: Int, e: String?, n: String, z: Int) { naGlownym(nr) { etap = e; napis = n; zapalone = z } }

    private fun zakoncz(nr: Int, ok: Boolean, n: String) {
        naGlownym(nr) {
            etap = if (ok) "gra" else "blad"; napis = n; koniec = true
            // Uses serwisZadania rather than serwis, so switching service mid-request doesn't
            // change the count.
            dobrze = ok; zapalone = pl.fendavia.lacze.PuscLogika.odcinki(serwisZadania).size
            if (ok) app?.let { Blokada.poGra(it) }
            if (ok && haslo.isNotEmpty()) Sterowanie.pokaz(n + " · " + haslo)
        }
        // After 2400 ms the banner clears unless a newer request or wyczysc has bumped the
        // generation; it checks the generation itself, so it calls naBlokadzie directly.
        glowny.postDelayed({ if (pokolenie.get() == nr) { etap = null; koniec = false; napis = ""; zapalone = 0; haslo = ""; naBlokadzie() } }, 2400)
    }

    private fun przebieg(nr: Int, s: String, cialo: org.json.JSONObject, zapas: org.json.JSONObject) {
        // czeka do 5 s na gotowe łącze
        val laczenie = SystemClock.elapsedRealtime(); while (!Pilot.laczeGotowe && SystemClock.elapsedRealtime() - laczenie < 5_000) Thread.sleep(50)
        // Stops silently if the request was superseded during the wait for the link.
        if (pokolenie.get() != nr) return
        val r0 = Pilot.apiZTla("POST", "/api/open", 8_000, cialo)
        // A null reply gets a message chosen by whether the link is ready by now.
        if (r0 == null) {
            val why = if (Pilot.laczeGotowe) tr("Za dużo prób, poczekaj chwilę", "Too many attempts, wait a moment")
                      else tr("Appka się jeszcze łączy", "The app is still connecting")
            return zakoncz(nr, false, why)
        }
        // A Zapas step retries once with the fallback body, and a null reply there becomes
        // Wynik.BrakSieci.
        val krok = pl.fendavia.lacze.PuscLogika.poZleceniu(r0).let { k ->
            if (k == pl.fendavia.lacze.PuscLogika.Krok.Zapas) {
                // druga próba z zapasowym ciałem zlecenia
                if (pokolenie.get() != nr) return
                pl.fendavia.lacze.PuscLogika.poZapasie(Pilot.apiZTla("POST", "/api/open", 8_000, zapas) ?: Wynik.BrakSieci)
            } else k
        }
        when (krok) {
            is pl.fendavia.lacze.PuscLogika.Krok.Blad -> return zakoncz(nr, false, krok.napis)
            pl.fendavia.lacze.PuscLogika.Krok.Wyniki -> return zakoncz(nr, true, "Otworzyłem wyniki")
            // Only reached when the fallback attempt also returns Zapas.
            pl.fendavia.lacze.PuscLogika.Krok.Zapas -> return zakoncz(nr, false, tr("Nie udało się", "Something went wrong"))
            is pl.fendavia.lacze.PuscLogika.Krok.Czekaj -> Unit
        }

        // The cast holds because every other branch above returned.
        val zadanie = (krok as pl.fendavia.lacze.PuscLogika.Krok.Czekaj).zadanie
        val t0 = SystemClock.elapsedRealtime()
        pokaz(nr, "szukam", pl.fendavia.lacze.PuscLogika.napis(s, "szukam", null), 0)
        // Polls every 400 ms, and ruch gets the elapsed time since t0 so it can end the wait.
        while (pokolenie.get() == nr) {
            Thread.sleep(pl.fendavia.lacze.PuscLogika.CO_MS)
            val r = Pilot.apiZTla("GET", "/api/open/stan", 5_000)
            val b = (r as? Wynik.Ok)?.let { pl.fendavia.lacze.PuscLogika.czytajStan(it.tresc) }
            // 404 traktowane jak sukces: wyniki otwarte
            if (r is Wynik.Blad && r.kod == 404) return zakoncz(nr, true, "Otworzyłem wyniki")
            // A non-Ok reply leaves b null, which ruch and the messages below treat as no answer.
            when (pl.fendavia.lacze.PuscLogika.ruch(zadanie, b, SystemClock.elapsedRealtime() - t0)) {
                pl.fendavia.lacze.PuscLogika.Ruch.KONIEC ->
                    return if (b?.etap == "gra") zakoncz(nr, true, tr("Gra", "Playing"))
                    else if (b != null) zakoncz(nr, false, pl.fendavia.lacze.PuscLogika.napis(s, b.etap, b.powod))
                    else zakoncz(nr, false, tr("Komputer nie odpowiada", "The computer is not responding"))
                pl.fendavia.lacze.PuscLogika.Ruch.ZA_DLUGO ->
                    return zakoncz(nr, false, b?.let { tr("Komputer nie zdążył", "The computer took too long") }
                                              ?: tr("Komputer nie odpowiada", "The computer is not responding"))
                pl.fendavia.lacze.PuscLogika.Ruch.OBCE -> {         // cudze zlecenie: po cichu zdejmuje stan
                    // Clears without a final banner; naGlownym still refreshes Blokada.
                    naGlownym(nr) { etap = null; koniec = false; napis = ""; zapalone = 0; haslo = "" }
                    return
                }
                pl.fendavia.lacze.PuscLogika.Ruch.DALEJ ->
                    // pokazuje tylko stan własnego zadania
                    if (b != null && b.zadanie == zadanie)
                        // Replies about another task id are not shown.
                        pokaz(nr, b.etap, pl.fendavia.lacze.PuscLogika.napis(s, b.etap, b.powod), pl.fendavia.lacze.PuscLogika.zapalone(s, b.etap))
            }
        }
    }
}
