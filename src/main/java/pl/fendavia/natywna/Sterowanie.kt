/*
 * Sterowanie is a singleton that holds the remote's UI state as Compose state and turns the user's
 * actions into requests sent through Pilot. start must run before anything that reads app. It
 * stores the application context, loads saved state and the Uklad, and starts a 150 ms main-thread
 * loop that resends held keys and clears expired bubbles. Held keys from slots, combos and pad
 * gestures all meet in trzymane, and syncHold sends the whole deduplicated set with at most one
 * request in flight. wykonaj maps a slot's first key either to an action or to a key chord, and
 * the clipboard, slider, layout, drawing, typing-mode and vibration helpers hang off the same
 * state.
 */
package pl.fendavia.natywna

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import pl.fendavia.lacze.Gesty
import pl.fendavia.lacze.Klawisze
import pl.fendavia.lacze.Otworz
import pl.fendavia.lacze.PasPrzewijania
import pl.fendavia.lacze.Slot
import pl.fendavia.lacze.Uklad
import pl.fendavia.lacze.WyjsciePada
import pl.fendavia.lacze.Wynik

object Sterowanie {

    /**
     * Set once in start to the application context. Most methods read it, so they must not run
     * before start; puscWszystko and rysujOtworz check isInitialized instead.
     */
    private lateinit var app: Context
    /**
     * Main-looper handler used for the periodic loop, the clipboard retries and for moving work
     * onto the main thread.
     */
    internal val glowny = Handler(Looper.getMainLooper())

    var uklad by mutableStateOf(Uklad())
        private set
    /**
     * Incremented whenever the layout is saved or replaced, or the typing mode changes, so
     * observers can recompose even when the Uklad object itself is mutated in place.
     */
    var wersjaUkladu by mutableStateOf(0)

    /** Tryb pisania na telefonie. */
    var pisanie by mutableStateOf(false)
    /** Druga klawiatura do edycji. */
    var edycja by mutableStateOf(false)
    /** Stan chwytu zgłaszany przez gesty. */
    var chwycone by mutableStateOf(false)
    /** Rośnie przy każdym błysku, widok reaguje. */
    var blysk by mutableStateOf(0)

    /** Zatrzaśnięte modyfikatory: lecą razem z następnymi klawiszami. */
    val zatrzasniete = mutableStateListOf<String>()

    /** Klawisze trzymane w tej chwili (ze wszystkich źródeł razem). */
    val wcisniete = mutableStateListOf<String>()

    /** Krótka wiadomość; gaśnie po czasie dymekDo. */
    var dymek by mutableStateOf("")
    /**
     * Chooses the error style of the bubble; pokaz also uses it to pick the bubble's lifetime.
     */
    var dymekZly by mutableStateOf(false)
    /**
     * Uptime in milliseconds after which the 150 ms loop clears dymek.
     */
    internal var dymekDo = 0L

    var doKompOkno by mutableStateOf(false)

    /** Pytanie o potwierdzenie uśpienia. */
    var uspijPytanie by mutableStateOf(false)

    /**
     * Holds the zrodlo of the last failed action, set by blad; the loop clears it once bladDo has
     * passed.
     */
    var bledne by mutableStateOf("")
    internal var bladDo = 0L

    /**
     * Current screen name; starts as "pilot", and odNowa returns to it.
     */
    var ekran by mutableStateOf("pilot")

    /**
     * Name of the tool panel to open; wykonaj sets it from slot keys, often by dropping the
     * leading "@".
     */
    var narzedzie by mutableStateOf("")

    /** Trzymane klawisze: źródło -> klawisz. */
    internal val trzymane = LinkedHashMap<String, String>()
    /**
     * True when the last hold request sent an empty list; syncHold uses it to skip sending the
     * same empty list again.
     */
    private var holdOstatnioPusty = true

    /**
     * One combo per finger: trzyma means its keys are currently in trzymane, and uzyte means the
     * combo took part in some action, so releasing the finger should not also latch or press.
     */
    private class Combo(val klawisze: List<String>, var trzyma: Boolean = false, var uzyte: Boolean = false)

    /** Kombo per palec. */
    private val combo = LinkedHashMap<Long, Combo>()

    // Nie wpuszczam do sieci więcej niż jednego zgłoszenia hold naraz, a co wpadnie
    // w środku, robi za jedno następne.
    private var holdWDrodze = false
    /**
     * Set when trzymane changed while a hold request was in flight; the completion callback then
     * sends the newer state.
     */
    private var holdBrudny = false
    /** Zatrzaśnięte modyfikatory dodane do trzymanych na czas gestu na padzie. */
    private var padMods = false
    /**
     * Guards the zoom callback so that a new zoom is refused until the previous /api/input zoom
     * request has completed.
     */
    private var zoomWDrodze = false

    /**
     * Marked volatile so a write made on one thread is visible to reads on another.
     */
    @Volatile var suwakPrzew = 0.0
    private var rysOdPoziomu = false          // rysowanie otwarte w poziomie
    var rysWrocPion = false                   // po zamknięciu rysowania wrócić do pionu

    var padDotyk by mutableStateOf(false)
    var wyspaUkryta by mutableStateOf(false)

    /** Odsunięcie karty wyspy chowa też wyspę; przewinięcie w górę albo zmiana ekranu ją wraca. */
    fun schowaj() { wyspaUkryta = true }
    var dyktowanie by mutableStateOf(false)

    private var prefs: SharedPreferences? = null

    /**
     * Gesty gets an uptime clock, the current pad options, the output callbacks below and a getter
     * for the typing mode. The callbacks forward its results to Pilot, to input, or to the state
     * held here.
     */
    val gesty = Gesty(
        SystemClock::uptimeMillis,
        { Opcje.pada() },
        object : WyjsciePada {
            override fun ruch(dx: Int, dy: Int) = Pilot.padRuch(dx, dy)
            override fun przewin(dy: Int) = Pilot.padPrzewin(dy)
            override fun mysz(t: String) {
                // A click goes through input with a result callback, so that AutoPisz.poKliku runs
                // only after the computer has accepted the click.
                if (t == "click") {
                    // po udanym kliknięciu klawiatura może się podnieść sama
                    input(JSONObject().put("t", t)) { ok -> if (ok) AutoPisz.poKliku() }
                    return
                }
                input(JSONObject().put("t", t))
            }
            override fun zoom(n: Int): Boolean {
                // tylko jeden zoom w drodze naraz
                if (zoomWDrodze) return false
                zoomWDrodze = true
                // The completion callback always clears the flag, whatever the outcome, so a
                // failed zoom does not block later ones.
                Pilot.wyslij("/api/input", JSONObject().put("t", "zoom").put("dy", n)) { zoomWDrodze = false }
                return true
            }
            override fun strzalka(klawisz: String) = Pole.strzalka(klawisz, Nawigacja.zaznacz, Nawigacja.slowo)
            override fun gestStart() {
                // zatrzaśnięte modyfikatory trzymane przez cały gest
                Pilot.padDotyk()
                // Combos that are waiting for a finger on the pad start holding their keys now.
                comboNaPadzie()
                // Latched modifiers are copied into trzymane under "pad:" sources once per
                // gesture, so they stay held for every move of the gesture. padMods prevents a
                // second copy.
                if (!padMods && zatrzasniete.isNotEmpty()) {
                    padMods = true
                    for (m in zatrzasniete) trzymane["pad:$m"] = m
                    syncHold()
                }
            }
            override fun gestKoniec() {
                if (!padMods) return
                // puszczam dopiero w kolejce, po ruchach gestu
                Pilot.poKolejce {
                    padMods = false
                    trzymane.keys.removeAll { it.startsWith("pad:") }
                    zatrzasniete.clear()
                    syncHold()
                }
            }
            override fun chwycone(wl: Boolean) {
                chwycone = wl
                // A 40 ms vibration confirms the grab; releasing the grab does not vibrate.
                if (wl) wibruj(40)
            }
            override fun blysk() { blysk++ }
            override fun trybPisania(pisanie: Boolean) = ustawPisanie(pisanie)
        },
        { pisanie },
    )

    /**
     * Text and uptime of the last bubble shown through pokazRaz, used to suppress repeats within
     * odstepMs.
     */
    private var ostatniRaz = ""
    private var ostatniRazT = 0L
    /** Jeden lot per suwak; nowsza wartość czeka w suwakCzeka. */
    private val suwakWDrodze = HashMap<String, Boolean>()
    /**
     * Latest value waiting per slider while a request for that slider is in flight; a newer value
     * overwrites an older one, so only the last one is sent.
     */
    private val suwakCzeka = HashMap<String, Int>()

    /**
     * Scroll strip helper, built with the same clock and pad options as the gestures, that
     * forwards scroll amounts to Pilot.padPrzewin.
     */
    internal val pas = PasPrzewijania(SystemClock::uptimeMillis, { Opcje.pada() }) { Pilot.padPrzewin(it) }

    var rysPoziom by mutableStateOf(false)
        private set

    /**
     * Sets up the rest of the state; call it once with any Context before using the other methods.
     * The main-thread loop it posts reschedules itself with no stop.
     */
    fun start(ctx: Context) {
        app = ctx.applicationContext
        Opcje.wczytaj(app)
        EdycjaPola.start()
        BlokadaWin.zablokowany
        MediaStan.wczytaj(app)
        Pusc.wczytaj(app)
        Pliki.start(app)
        OtworzStan.start(app)
        PogodaStan.start(app)
        prefs = app.getSharedPreferences("uklad", Context.MODE_PRIVATE)
        // The layout is read back from the "uklad" preference. With no saved value, the null
        // string goes to Uklad.zJson along with the simple-profile flag and rzedyMysz = 40.
        uklad = Uklad.zJson(prefs?.getString("uklad", null), Pilot.profil == "prosty", rzedyMysz = 40)
        // A layout with zero tiles per row is given 5 and saved at once, so the corrected value
        // persists.
        if (uklad.wRzedzie == 0) {
            uklad.wRzedzie = 5
            zapiszUklad()
        }
        // co 150 ms: ponawiam hold i gaszę przeterminowany dymek oraz błąd
        glowny.post(object : Runnable {
            override fun run() {
                // Resending every 150 ms while anything is held keeps the computer's held set
                // current even if one request was lost.
                if (trzymane.isNotEmpty()) syncHold()
                if (dymek.isNotEmpty() && SystemClock.uptimeMillis() > dymekDo) dymek = ""
                if (bledne.isNotEmpty() && SystemClock.uptimeMillis() > bladDo) bledne = ""
                glowny.postDelayed(this, 150)
            }
        })
    }

    /** Uruchamia na głównym wątku: od razu, gdy już na nim jesteśmy, inaczej przez post. */
    fun naGlownym(co: () -> Unit) {
        // When called on the main thread the block runs synchronously, before naGlownym returns;
        // otherwise it runs later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) co() else glowny.post(co)
    }

    /**
     * Every input, keys and held-key request goes through here. wynik receives only true for
     * Wynik.Ok and false for anything else.
     */
    fun input(cialo: JSONObject, wynik: ((Boolean) -> Unit)? = null) {
        Pole.zamknijPaczke()                       // każde wejście zamyka paczkę pisanego tekstu
        Pilot.wyslij("/api/input", cialo) { w -> wynik?.invoke(w is Wynik.Ok) }
    }

    /** Menedżer zadań: gdy jego okno już jest na wierzchu, zamykam je, inaczej Ctrl+Shift+Esc. */
    fun menedzerZadan(zrodlo: String = "", wynik: ((Boolean) -> Unit)? = null) {
        // Asks which window is on top, with a 3000 ms limit. Klawisze.oknoMenedzeraZadan then
        // decides whether that window is the task manager. If it is, a close request is sent; if
        // the query fails or the window is another one, the chord is sent instead.
        Pilot.obok("GET", "/api/otworz/wierzch", null, 3000, true) { w ->
            val ok = w as? Wynik.Ok
            val ob = ok?.let { Klawisze.oknoMenedzeraZadan(it.tresc) }?.let { Otworz.cialoOkno(it, "zamknij") }
            if (ob != null) {
                Pilot.wyslij("/api/otworz/okno", ob, true) { r ->
                    val ok2 = r is Wynik.Ok
                    // wynik is called on both success and failure; blad is called only when the
                    // close fails and a zrodlo was given.
                    if (!ok2 && zrodlo.isNotEmpty()) blad(zrodlo); wynik?.invoke(ok2)
                }
            } else keys(listOf("ctrl", "shift", "esc"), zrodlo, wynik)
        }
    }

    /**
     * An empty list sends nothing and never calls wynik. At most the first 10 keys are sent, so a
     * longer chord is cut off silently.
     */
    fun keys(k: List<String>, zrodlo: String = "", wynik: ((Boolean) -> Unit)? = null) {
        if (k.isEmpty()) return
        // On failure, the source named by zrodlo is flagged with blad so the UI can mark it.
        input(JSONObject().put("t", "keys").put("keys", JSONArray(k.take(10)))) { ok ->
            if (!ok && zrodlo.isNotEmpty()) blad(zrodlo)
            wynik?.invoke(ok)
        }
    }

    /** Wysyłka tekstu rozbita na kawałki po 2000 znaków. */
    fun tekst(t: String) {
        // Each chunk is a separate input call, so each one also closes the Pole batch. For
        // example, 4500 characters become chunks 0–2000, 2000–4000 and 4000–4500.
        if (t.isEmpty()) return
        var i = 0
        while (i < t.length) {
            input(JSONObject().put("t", "text")
                .put("text", t.substring(i, minOf(t.length, i + 2000))))
            i += 2000
        }
    }

    // ---- stan trzymanych klawiszy

    /** Wysyła cały stan trzymanych klawiszy; jedno zgłoszenie w drodze, zmiany w trakcie lecą następnym. */
    internal fun syncHold() {
        // While a request is in flight the call only marks the state dirty; the callback sends the
        // current state afterwards, so changes in between merge into one request.
        if (holdWDrodze) { holdBrudny = true; return }
        // Sources holding the same key collapse to one entry, in order of first insertion. For
        // example, {a: shift, b: shift, c: x} is sent as [shift, x].
        val lista = trzymane.values.toSet().toList()
        // pusto i bez zmian: nie ma czego wysyłać
        if (lista.isEmpty() && holdOstatnioPusty && !holdBrudny) return
        holdWDrodze = true
        holdBrudny = false
        // The flag is updated before the request completes, so the loop and the next calls already
        // see the state as sent.
        holdOstatnioPusty = lista.isEmpty()
        input(JSONObject().put("t", "hold").put("keys", JSONArray(lista))) {
            holdWDrodze = false
            // coś się zmieniło w trakcie: wysyłam świeży stan
            if (holdBrudny) syncHold()
        }
    }

    /**
     * Keyed by source, so a source that presses again replaces its previous key instead of adding
     * a second one.
     */
    fun trzymaj(zrodlo: String, klawisz: String, wibracja: Boolean = true) {
        trzymane[zrodlo] = klawisz
        if (klawisz !in wcisniete) wcisniete.add(klawisz)
        if (wibracja) wibruj(10)
        syncHold()
    }
    fun pusc(zrodlo: String) {
        // A source that holds nothing is ignored, and no request is sent.
        val k = trzymane.remove(zrodlo) ?: return
        if (trzymane.values.none { it == k }) wcisniete.remove(k)   // inne źródło może trzymać ten sam klawisz
        // Clearing the flag makes sure that releasing the last key still sends an empty hold list,
        // which syncHold would otherwise skip.
        holdOstatnioPusty = false
        syncHold()
    }

    /** Kółko myszy przejmuje przewijanie: rozpęd przewijania pada, jeśli jeszcze szybuje, staje. */
    fun gestScrollBleed() {
        if (gesty.palcow == 0 && gesty.rozpedTrwa) gesty.anuluj()
    }

    /** Puszcza wszystko, co trzymane, na głównym wątku. */
    fun puscWszystko() {
        // Callable from any thread: calls from other threads post themselves to the main looper
        // and return before anything is released.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            glowny.post { puscWszystko() }
            return
        }
        if (!::app.isInitialized) return
        // Records before clearing whether anything was held, so the empty state is sent only when
        // it changes something.
        val bylo = trzymane.isNotEmpty() || combo.isNotEmpty() || padMods
        KontrolerFps.puscMysz()
        gesty.puscWszystko()
        pas.koniec(false)
        combo.clear()
        padMods = false
        trzymane.clear()
        wcisniete.clear()
        zatrzasniete.clear()
        // Forcing holdOstatnioPusty to false defeats syncHold's "already empty" shortcut, so the
        // computer receives an explicit empty list.
        if (bylo || !holdOstatnioPusty) { holdOstatnioPusty = false; syncHold() }
        Nawigacja.zaznacz = false; Nawigacja.slowo = false
    }

    /**
     * A new combo for the same finger replaces the old entry without releasing keys already put in
     * trzymane for it.
     */
    fun comboStart(palec: Long, klawisze: List<String>) {
        val c = Combo(klawisze)
        combo[palec] = c
        // bez palca na padzie i bez trzymanego pasa kombo czeka
        if (gesty.palcow <= 0 && !pas.trzymany) return
        comboWlacz(palec, c)
    }
    /**
     * Idempotent per combo: a combo that already holds returns at once. Each key goes under its
     * own source "combo:palec:index", so duplicates within a combo survive until syncHold merges
     * them.
     */
    private fun comboWlacz(palec: Long, c: Combo) {
        if (c.trzyma) return
        c.trzyma = true; c.uzyte = true
        c.klawisze.forEachIndexed { i, k ->
            trzymane["combo:$palec:$i"] = k
            if (k !in wcisniete) wcisniete.add(k)
        }
        syncHold()
    }
    /**
     * False both for an unknown finger and for a combo that never took part in an action.
     */
    fun comboUzyte(palec: Long) = combo[palec]?.uzyte == true
    /** Palec na padzie: włączam wszystkie czekające kombo. */
    fun comboNaPadzie() { for ((p, c) in combo) comboWlacz(p, c) }

    /**
     * Returns whether the combo was used, and false when the finger had no combo. Only a combo
     * that was holding removes its sources and sends a new hold state.
     */
    fun comboKoniec(palec: Long): Boolean {
        val c = combo.remove(palec) ?: return false
        if (c.trzyma) {
            c.klawisze.indices.forEach { trzymane.remove("combo:$palec:$it") }
            // klawisz zostaje wciśnięty, gdy trzyma go inne źródło
            c.klawisze.forEach { if (trzymane.values.none { w -> w == it }) wcisniete.remove(it) }
            syncHold()
        }
        return c.uzyte
    }
    /** Klawisze kombo jeszcze nietrzymanych; oznaczam je jako użyte. */
    private fun comboKlawisze(): List<String> =
        combo.values.filter { !it.trzyma }.flatMap { it.uzyte = true; it.klawisze }

    /**
     * Toggles the modifier: a second tap removes it from the latch.
     */
    fun zatrzask(m: String) {
        if (zatrzasniete.contains(m)) zatrzasniete.remove(m) else zatrzasniete += m
        wibruj(10)
    }

    /** Modyfikator puszczony: kombo ma pierwszeństwo; długo – klawisze od razu, krótko – zatrzask. */
    fun modyfikatorPuszczony(slot: Slot, palec: Long, dlugo: Boolean) {
        // A combo that was used consumes the release. Otherwise a long press sends the slot's keys
        // as one chord with the slot id as the error source, and a short press toggles each key in
        // the latch.
        if (comboKoniec(palec)) return
        if (dlugo) keys(slot.k, slot.id) else slot.k.forEach { zatrzask(it) }
    }
    /** Slot bez etykiety, złożony z samych modyfikatorów. */
    fun samModyfikator(s: Slot) = s.l == null && s.k.isNotEmpty() && s.k.all { it in Klawisze.MODY }

    /** Ten sam dymek najwyżej raz na odstepMs. */
    fun pokazRaz(t: String, zly: Boolean = false, ms: Long = 2500, odstepMs: Long = 30000) {
        // The check compares only the text. With the defaults, the same text again after 10 s is
        // dropped, and after 31 s it is shown; different text always resets the window.
        val teraz = SystemClock.uptimeMillis()
        if (t == ostatniRaz && teraz - ostatniRazT < odstepMs) return
        ostatniRaz = t; ostatniRazT = teraz
        pokaz(t, zly, ms)
    }

    /** Wyłączenie lupy zeruje też zoom na komputerze. */
    fun lupaUstaw(on: Boolean, dymek: Boolean = true) {
        Opcje.lupa = on
        Opcje.zapisz("lupa", on)
        // Switching the lupa on sends nothing to the computer; only switching it off sends a zoom
        // with dy 0.
        if (!on) input(JSONObject().put("t", "zoom").put("dy", 0))
        if (dymek) pokaz(if (on) tr("Lupa włączona", "Magnifier on") else tr("Lupa wyłączona", "Magnifier off"))
    }

    /**
     * Every slot vibrates and is counted, even when it has no keys. An empty key list then returns
     * before anything else, and only the first key chooses the action.
     */
    fun wykonaj(s: Slot, zrodlo: String) {
        wibruj(10)
        Opcje.policzUzycie(s.id)
        when (s.k.firstOrNull() ?: return) {
            "@ekranTv" -> EkranTv.przelacz(kontekst())
            "@otworz" -> narzedzie = s.k.first().drop(1)
            "@obrazTv" -> Tv.obrazPrzelacz()
            "@tv" -> Tv.wlacz()
            "@wyjscie" -> DzwiekStan.otworz()
            "@chwyc" -> gesty.chwyc(!gesty.chwycone)
            "@doKomp" -> doKompOkno = true
            "@uspij" -> uspijPytanie = true
            "@pulpit" -> {
                val o = PulpitStan.otworz()
                if (o != null) pokaz(o, true)
            }
            "@lupa" -> lupaUstaw(!Opcje.lupa)
            "@plikNaTel" -> Pliki.zKomputera()
            "@bober" -> Narzedzia.bober(zrodlo)
            "@pokazPulpit" -> keys(listOf("win", "d"), zrodlo)
            "@kopiuj" -> kopiujNaTelefon(zrodlo)
            "@taskmgr" -> menedzerZadan(zrodlo)
            "@zrzut" -> Narzedzia.zrzut()
            "@stop" -> if (StopStan.wylaczony) pokazRaz(tr("Stop tylko w domu", "Stop only at home"))
            "@ekran" -> ekran = s.k[1]
            "@spiew"     -> SpiewEkran.otworz(app)
            "@pogoda" -> PogodaStan.odswiez(true)
            "@autokor" -> { Opcje.autokorekta = !Opcje.autokorekta; Opcje.zapisz("autokorekta", Opcje.autokorekta); AutoKor.reset()
                pokaz(if (Opcje.autokorekta) tr("Autokorekta włączona", "Autocorrect on") else tr("Autokorekta wyłączona", "Autocorrect off")) }
            "@power" -> narzedzie = s.k.first().drop(1)
            "@pusc" -> Pusc.stuk()
            "@gandalf" -> Pilot.wyslij("/api/gandalf", JSONObject().put("akcja", "przelacz")) { w ->
                if (w is Wynik.Ok) {
                    // Reads the count and running state from the response JSON; a missing field
                    // gives 0 or false.
                    val ile = w.json?.optInt("ile") ?: 0
                    pokaz(if (w.json?.optBoolean("dziala") == true) tr("Gandalfów: $ile!", "Gandalfs: $ile!") else tr("Gandalfy zamknięte", "Gandalfs closed"))
                }
                else if (w is Wynik.Blad && w.kod == 429) pokaz(tr("Za szybko", "Too fast"), zly = true)
                else { blad(zrodlo); pokaz(tr("Nie udało się", "Couldn't do that"), zly = true) }
            }
            "@hamster" -> Pilot.wyslij("/api/hamster", JSONObject().put("akcja", "przelacz")) { w ->
                if (w is Wynik.Ok) pokaz(if (w.json?.optBoolean("dziala") == true) tr("Chomik włączony", "Hamster on") else tr("Chomik wyłączony", "Hamster off"))
                else if (w is Wynik.Blad && w.kod == 429) pokaz(tr("Za szybko", "Too fast"), zly = true)
                else { blad(zrodlo); pokaz(tr("Nie udało się", "Couldn't do that"), zly = true) }
            }
            "@autoPisz" -> { Opcje.autoPisanie = !Opcje.autoPisanie; Opcje.zapisz("autoPisanie", Opcje.autoPisanie)
                pokaz(if (Opcje.autoPisanie) tr("Auto klawiatura włączona", "Auto keyboard on") else tr("Auto klawiatura wyłączona", "Auto keyboard off")) }
            "@chwytPalec" -> { Opcje.chwyt = !Opcje.chwyt; Opcje.zapisz("chwyt", Opcje.chwyt)
                pokaz(if (Opcje.chwyt) tr("Chwyt włączony", "Grab on") else tr("Chwyt wyłączony", "Grab off")) }
            "@kciuk" -> { Opcje.kciuk = !Opcje.kciuk; Opcje.zapisz("kciuk", Opcje.kciuk)
                pokaz(if (Opcje.kciuk) tr("Kciuk włączony", "Thumb on") else tr("Kciuk wyłączony", "Thumb off")) }
            "@makro" -> s.k.getOrNull(1)?.let { MakroBieg.uruchom(it, zrodlo) }
            "@pisanie" -> ustawPisanie(!pisanie)
            "@sen" -> Sen.okno = true
            "@zablokuj" -> komputer("zablokuj", zrodlo)
            "@skoda" -> Skoda.otworz(app)
            "@prezentacja" -> narzedzie = "prezentacja"
            "@zasoby" -> Zasoby.okno = true
            "@odtwarzacz" -> {
                // zakładka media, a gdy jej nie ma, zakładka serwisu, który teraz gra
                if (MediaStan.zakladki().contains("media")) MediaStan.wybierz("media")
                else Odtwarzacz.dane?.serwis?.takeIf { it in MediaStan.zakladki() }?.let { MediaStan.wybierz(it) }
                // Records whether the media screen was entered from another screen, checked before
                // ekran is switched.
                MediaStan.wejscieWybrane = ekran != "media"
                ekran = "media"
            }
            "@przegladarkaTv" -> PrzegladarkaTv.otworz(app)
            "@klodka" -> {
                Opcje.klodka = !Opcje.klodka
                Opcje.zapisz("klodka", Opcje.klodka)
                pokaz(if (Opcje.klodka) tr("Układ zablokowany", "Layout locked") else tr("Układ odblokowany", "Layout unlocked"))
            }
            "@rzutnik" -> Tv.rzutnik()
            "@tvk", "@tvx", "@tvapp" -> Tv.wykonaj(s)
            "@notatnik" -> Pilot.wyslij("/api/open", JSONObject().put("what", "notepad")) { w -> if (w !is Wynik.Ok) blad(zrodlo) }
            "@plikNaKomp" -> if (!Pliki.zajete) Pliki.wybierz?.invoke()
            "@limity" -> ClaudeStan.widzet()
            "@scena" -> s.k.getOrNull(1)?.let { ScenyStan.uruchom(it) }
            "@www" -> OtworzStan.www()
            "@fps" -> OtworzStan.fps()
            "@suwak" -> {}
            "@rysuj" -> rysujOtworz()
            "@gra" -> narzedzie = "graKomp"
            "@gry", "@num", "@podglad" -> narzedzie = s.k.first().drop(1)
            "@wyczyscPole" -> keys(listOf("ctrl", "a"), zrodlo) { ok -> if (ok) keys(listOf("backspace"), zrodlo) { o2 -> if (o2) Pole.odNowa() } }
            else -> {
                val k = s.k.toMutableList()
                // Merges in this order: latched modifiers, then keys of combos not yet holding,
                // then the slot's keys, with duplicates removed. For example, latched [ctrl] and
                // slot [ctrl, c] give [ctrl, c].
                val set = LinkedHashSet<String>(); set += zatrzasniete; set += comboKlawisze(); set += k; k.clear(); k += set
                // The latch is consumed by this one press, even if the request then fails.
                zatrzasniete.clear()
                keys(k, zrodlo)                          // zatrzaśnięte i kombo lecą razem z klawiszami slotu
            }
        }
    }

    /** Akcja na komputerze (zablokuj albo uśpij) z dymkiem o wyniku. */
    fun komputer(akcja: String, zrodlo: String = "", wynik: ((Boolean) -> Unit)? = null) {
        // wynik is called first with success or failure, before the bubble is chosen. Any action
        // other than "zablokuj" gets the sleep message on success.
        Pilot.wyslij("/api/komputer", JSONObject().put("akcja", akcja)) { w ->
            wynik?.invoke(w is Wynik.Ok)
            when {
                w is Wynik.Ok -> pokaz(if (akcja == "zablokuj") tr("Komputer zablokowany", "Computer locked") else tr("Usypiam komputer", "Putting the computer to sleep"))
                w is Wynik.Blad && w.kod == 429 -> pokaz(tr("Za szybko", "Too fast"), zly = true)
                else -> { if (zrodlo.isNotEmpty()) blad(zrodlo); pokaz(tr("Nie udało się", "Couldn't do that"), zly = true) }
            }
        }
    }

    // ---- schowek

    private var kopiuje = false
    /**
     * Text from the last successful read; a read that returns the same text again is treated as
     * stale and retried.
     */
    private var ostatniSchowek: String? = null

    private fun kopiujNaTelefon(zrodlo: String) {
        // kopiuje blocks a second copy until the read finishes or fails; every exit path below
        // clears it.
        if (kopiuje) return
        kopiuje = true
        keys(listOf("ctrl", "c"), zrodlo) { ok ->
            if (!ok) { kopiuje = false; pokaz(tr("Nie udało się wysłać Ctrl+C", "Couldn't send Ctrl+C"), zly = true); return@keys }
            czytajSchowek(0)
        }
    }

    /**
     * Reads the computer's clipboard after a delay, to give Ctrl+C time to take effect: 250 ms for
     * the first read, 350 ms for each retry. A read that succeeds with empty or unchanged text is
     * retried while proba < 2, so there are at most three reads.
     */
    private fun czytajSchowek(proba: Int) {
        glowny.postDelayed({
            Pilot.obok("GET", "/api/clipboard", null) { w ->
                val ok = w is Wynik.Ok
                val t = (w as? Wynik.Ok)?.json?.opt("text") as? String ?: ""
                if ((t.isEmpty() || t == ostatniSchowek) && proba < 2 && ok) { czytajSchowek(proba + 1); return@obok }
                kopiuje = false
                // A failed request is never retried and ends the copy at once.
                if (!ok) { pokaz(tr("Schowek niedostępny", "Clipboard unavailable"), zly = true); return@obok }
                ostatniSchowek = t
                // After the last retry, empty text is reported as an empty clipboard; unchanged
                // text is copied to the phone again.
                if (t.isEmpty()) pokaz(tr("Schowek pusty", "Clipboard empty"), zly = true)
                else { naTelefon(t); pokaz(tr("Skopiowane na telefon", "Copied to the phone")) }
            }
        }, if (proba == 0) 250L else 350L)
    }

    fun naTelefon(t: String) {
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("BoberRemote", t)
        // On API 33 and above the clip is flagged with EXTRA_IS_SENSITIVE, so the system can hide
        // its content in clipboard previews.
        if (Build.VERSION.SDK_INT >= 33) clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        cm.setPrimaryClip(clip)
    }

    fun zTelefonu(): String {
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Takes only the first item, coerced to text; a missing clip or any exception gives an
        // empty string.
        return try { cm.primaryClip?.getItemAt(0)?.coerceToText(app)?.toString() ?: "" } catch (_: Exception) { "" }
    }

    fun doKomputera(t: String) {
        // Text is cut to its first 20000 characters; empty text sends nothing.
        val clipped = t.take(20000)
        if (clipped.isEmpty()) return
        Pilot.obok("POST", "/api/clipboard", JSONObject().put("text", clipped)) { w ->
            if (w is Wynik.Ok) { keys(listOf("ctrl", "v")); pokaz(tr("Wklejone na komputerze", "Pasted on the computer")) }
            else pokaz(tr("Nie udało się wysłać", "Couldn't send"), zly = true)
        }
    }

    // ---- suwaki

    fun suwak(cel: String, wartosc: Int) {
        // Values are clamped to 0..100 and the local Pilot field is updated at once, before any
        // request. For example, 130 is stored and sent as 100.
        val w = wartosc.coerceIn(0, 100)
        when (cel) {
            "bri" -> Pilot.jasnosc = w; "tsz" -> Pilot.tekstRozm = w
            "vol" -> Pilot.glosnosc = w; "warm" -> Pilot.cieplo = w
        }
        // One request per slider: while one is in flight, the value only waits in suwakCzeka and
        // the newest value wins.
        if (suwakWDrodze[cel] == true) { suwakCzeka[cel] = w; return }
        suwakWDrodze[cel] = true
        // Any slider name other than bri, vol and tsz is sent to the warmth endpoint.
        val sciezka = when (cel) { "bri" -> "/api/brightness"; "vol" -> "/api/volume"
                                   "tsz" -> "/api/tekst"; else -> "/api/warmth" }
        Pilot.obok("POST", sciezka, JSONObject().put("value", w)) { r ->
            suwakWDrodze[cel] = false
            // Only statuses 501 and 503 produce a message, chosen per slider; other failures are
            // silent.
            if (r is Wynik.Blad && (r.kod == 501 || r.kod == 503)) {
                val co = when (cel) { "bri" -> tr("Monitor odmówił", "Monitor refused"); "tsz" -> tr("Windows odmówił", "Windows refused")
                                      "vol" -> tr("Brak dźwięku", "No audio device"); else -> tr("Karta odmówiła", "Graphics card refused") }
                pokaz(co, zly = true)
            }
            // A waiting value restarts suwak, so after each response the latest value is sent.
            suwakCzeka.remove(cel)?.let { suwak(cel, it) }
        }
    }

    // ---- układ

    fun zapiszUklad() { prefs?.edit()?.putString("uklad", uklad.doJson())?.apply(); wersjaUkladu++ }

    /** Powrót do stanu początkowego: opcje i media z pamięci, pusty układ, ekran pilota. */
    fun odNowa() {
        // The layout is reset only in memory, and is not saved here; the saved "uklad" preference
        // stays until the next zapiszUklad.
        Opcje.wczytaj(app)
        MediaStan.wczytaj(app)
        OtworzStan.wyczysc()
        ProgramStan.wyczysc()
        uklad = Uklad()
        wersjaUkladu++
        ekran = "pilot"
        ustawPisanie(false)
    }

    /** Domyślny układ z zachowaną liczbą kafelków w rzędzie. */
    fun ukladDomyslny() { uklad = Uklad(wRzedzie = uklad.wRzedzie); zapiszUklad() }

    // ---- rysunek

    @Throws(JSONException::class)
    fun rysujOtworz() {
        // Remembers whether the phone was in landscape when drawing opened, so closing it knows
        // whether to ask for a return to portrait.
        rysOdPoziomu = ::app.isInitialized && app.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        rysPoziom = rysOdPoziomu
        rysWrocPion = false
        narzedzie = "rysuj"
        Pilot.wyslij("/api/open", JSONObject().put("what", "rysuj")) { }
    }

    /**
     * A repeated value does nothing; only a real change updates the state and vibrates.
     */
    fun rysujPoziom(wl: Boolean) {
        if (wl == rysPoziom) return
        rysPoziom = wl
        wibruj(10)
    }

    fun rysujZamknij() {
        // rysWrocPion is set only when drawing was switched to landscape after opening in
        // portrait.
        if (rysPoziom && !rysOdPoziomu) rysWrocPion = true
        rysPoziom = false
        Pilot.wyslij("/api/open", JSONObject().put("what", "rysujKoniec")) { }
    }

    /**
     * Replaces the layout and saves it, which also increments wersjaUkladu.
     */
    fun ustawUklad(u: Uklad) { uklad = u; zapiszUklad() }

    fun wRzedzie(n: Int) {
        // Rebuilds the layout through its JSON with a changed wRzedzie, so the value passes
        // through Uklad.zJson with the same arguments as in start.
        val o = JSONObject(uklad.doJson()); o.put("wRzedzie", n)
        uklad = Uklad.zJson(o.toString(), Pilot.profil == "prosty", rzedyMysz = 40); zapiszUklad()
    }

    fun kontekst(): Context = app

    fun ustawPisanie(on: Boolean) {
        // Turning typing on always stops dictation, even when typing was already on.
        if (on) dyktowanie = false               // pisanie i dyktowanie nie naraz
        if (on == pisanie) return
        pisanie = on
        edycja = false                 // tryb pisania i druga klawiatura nie żyją razem
        if (on) AutoPisz.poWlaczeniu() // wchodzę w pisanie => uruchamiam auto-reakcję
        wersjaUkladu++                 // odświeża układ planszy
    }

    /** Tryb wprost: "mow", "pisz" albo żaden. */
    fun ustawTryb(t: String) {
        // Any value other than "mow" or "pisz" turns off both modes.
        if (t == "mow") { ustawPisanie(false); dyktowanie = true }
        else if (t == "pisz") { ustawPisanie(true) }
        else { dyktowanie = false; ustawPisanie(false) }
    }

    /** Kolejny tryb: nic -> pisanie -> dyktowanie -> nic. */
    fun nastepnyTryb() = when { dyktowanie -> { dyktowanie = false }
                                pisanie -> { ustawPisanie(false); dyktowanie = true }
                                else -> ustawPisanie(true) }

    /**
     * Dymki.powtorka can drop the bubble before any state changes. A normal bubble lasts at most
     * 2200 ms, while an error bubble lasts the full ms: with the default 2500, normal is 2200 and
     * error is 2500.
     */
    fun pokaz(t: String, zly: Boolean = false, ms: Long = 2500) {
        // powtórka tego samego dymku: pomijam
        if (Dymki.powtorka(t, zly)) return
        dymek = t
        dymekZly = zly
        dymekDo = SystemClock.uptimeMillis() + if (zly) ms else minOf(ms, 2200)
    }
    fun blad(zrodlo: String) {
        bledne = zrodlo
        // The loop clears bledne once 1500 ms have passed.
        bladDo = SystemClock.uptimeMillis() + 1500   // gaśnie sama
    }

    /**
     * Short tick feedback. Every vibration helper returns early when vibration is off or the
     * device has none, and swallows any exception.
     */
    fun tyk() {
        if (!Opcje.wibracja) return
        try {
            val v = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (!v.hasVibrator()) return
            // API 29 and above use the predefined tick effect; older devices get a 4 ms one-shot
            // at amplitude 60.
            if (Build.VERSION.SDK_INT >= 29) v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
            else @Suppress("DEPRECATION") v.vibrate(VibrationEffect.createOneShot(4, 60))
        } catch (_: Exception) { }
    }

    fun stuk() {
        if (!Opcje.wibracja) return
        try {
            val v = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (!v.hasVibrator()) return
            // The click primitive at 0.32 scale is used only on API 30 and above when the device
            // supports it; otherwise the helper falls back to a 6 ms one-shot at full amplitude
            // 255.
            if (Build.VERSION.SDK_INT >= 30 &&
                v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK))
                v.vibrate(VibrationEffect.startComposition()
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.32f).compose())
            else @Suppress("DEPRECATION") v.vibrate(VibrationEffect.createOneShot(6, 255))
        } catch (_: Exception) { }
    }

    fun wibruj(ms: Long) {
        if (!Opcje.wibracja) return
        try {
            val v = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (!v.hasVibrator()) return
            // A one-shot of the given length at the device's default amplitude.
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) { }
    }

    /** Nawigacja strzałkami: zaznaczanie i skok o słowo. */
    object Nawigacja { var slowo = false; var zaznacz = false }
}
