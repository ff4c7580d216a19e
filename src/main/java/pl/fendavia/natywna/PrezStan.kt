/*
 * Holds presentation-mode state in one object whose Compose state fields drive the UI: notes kept
 * in a file, a slide counter moved by the keys sent to the laptop, a stopwatch, and a drawing
 * mirrored to the laptop over a RysujKanal. polacz must run first, because it starts the rotation
 * sensor and opens the channel. klawisz then builds a Prezentacja.Wcisniecie anchor and hands it
 * to the sensor thread. There sluchacz turns each rotation matrix into a screen point, sends
 * rate-limited laser frames and, while the pen is held, posts stroke points to the main thread.
 * rozlacz tears all of it down, and the @Volatile fields are shared between the main and sensor
 * threads.
 */
package pl.fendavia.natywna

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import pl.fendavia.lacze.Prezentacja
import pl.fendavia.lacze.RysujKanal
import pl.fendavia.lacze.Rysunek
import java.io.File

/** Stan trybu prezentacji: notatki, nr slajdu, stoper, rysunek oraz laser i pisak
 * sterowane czujnikiem obrotu telefonu. */
object PrezStan {

    /**
     * Minimum gap in milliseconds between laser frames, so 16 caps sending at about 62 frames per
     * second.
     */
    private const val LASER_MS = 16L

    var notatki by mutableStateOf("")
        private set

    /** Nr slajdu liczony po przyciskach; start = 1, Esc/B go nie zmieniaja. */
    var slajd by mutableIntStateOf(1)
        private set

    /** Stoper: suma zatrzymanych odcinkow i poczatek biezacego (0 = stoi), w czasie
     * elapsedRealtime. */
    var stoperSuma by mutableLongStateOf(0L)
        private set
    var stoperOd by mutableLongStateOf(0L)
        private set

    /** Rysunek na telefonie; laptop dostaje te same zmiany ramkami. */
    val kreski = Rysunek()
    /** Licznik zmian rysunku. */
    var wersjaKresek by mutableIntStateOf(0)
        private set

    /** Okno rysowania otwarte (po polaczeniu kanalu). */
    var okno by mutableStateOf(false)
        internal set
    /**
     * Main-looper handler through which work from the sensor thread reaches Compose state and
     * kreski.
     */
    internal val glowny = Handler(Looper.getMainLooper())
    // rozdzielczosc ekranu laptopa z ramki "ekran"
    @Volatile internal var ekranSzer = 1920; @Volatile internal var ekranWys = 1080

    /** Co aktualnie jest wcisniete: "" | "laser" | "pisak". */
    var trzyma by mutableStateOf(""); private set

    /**
     * Stays null while disconnected, and klawisz refuses any press until polacz has set it.
     */
    @Volatile internal var kanal: RysujKanal? = null
    private var czujniki: SensorManager? = null
    // osobny watek dla probek czujnika i ramek lasera
    private val watekCzujnika by lazy {
        // The thread is created on first use and czujnikStop does not stop it, so sensor delivery
        // and anchor handoffs share one serial queue.
        HandlerThread("prez-laser", Process.THREAD_PRIORITY_URGENT_DISPLAY).apply { start() }.looper
            .let { Handler(it) }
    }
    @Volatile private var czujnikDziala = false
    @Volatile private var pisakWcis = false
    @Volatile private var laserWcis = false
    /** Czas ostatniej probki czujnika, niezaleznie od wcisniecia. */
    @Volatile private var ostatniaNs = 0L
    /**
     * The anchor is set and cleared mostly through posts to watekCzujnika, so it changes in order
     * with the samples; while it is null, sluchacz sends no laser frames.
     */
    @Volatile private var laser: Prezentacja.Wcisniecie? = null
    /**
     * Scratch 3x3 rotation matrix, written and read only on the sensor thread.
     */
    private val macierz = FloatArray(9)
    private val ostatnia = FloatArray(9)                // kopia najswiezszej macierzy
    @Volatile private var ostatnio = 0L                 // limit tempa wspolny dla laserka i pisaka
    /**
     * Start point for the next press when prezOdSrodka is off, and the first point of a new pen
     * stroke.
     */
    @Volatile private var poz = intArrayOf(5000, 5000)  // ostatni punkt lasera

    private val sluchacz = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // getRotationMatrixFromVector can throw on an unexpected vector length.
            try { SensorManager.getRotationMatrixFromVector(macierz, e.values) }
            catch (_: Exception) { return }  // nieobslugiwany format probki: pomijamy ja
            // najswiezsza macierz + jej czas zyja zawsze, nie tylko w trakcie wcisniecia;
            // od niej startuje kotwica
            System.arraycopy(macierz, 0, ostatnia, 0, 9)
            ostatniaNs = SystemClock.elapsedRealtimeNanos()
            val g = laser
            // With no anchor or no held key, a sample only refreshes ostatnia and ostatniaNs.
            if (g == null || !(laserWcis || pisakWcis)) return
            val p = g.odczyt(macierz, e.timestamp, Opcje.prezCzulosc) ?: return
            // limit tempa wysylki: co najwyzej jedna ramka na LASER_MS
            val teraz = SystemClock.uptimeMillis()
            // Example: ostatnio is 100 and samples arrive at 110 and 117 ms; 110 is dropped (10 <
            // 16) and 117 is sent.
            if (teraz - ostatnio < LASER_MS) return
            ostatnio = teraz
            poz = p
            kanal?.wyslij(Prezentacja.ramkaLaser(p[0], p[1]))
            // kreski is changed on the main thread. pisakWcis is checked again there because the
            // key may be released before the post runs, and a point frame goes out only if dalej
            // accepts the point.
            if (pisakWcis) glowny.post {
                if (pisakWcis && kreski.dalej(p[0], p[1]))
                    kanal?.wyslij(RysujKanal.ramkiPunktow(listOf(p[0], p[1])))
            }
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    private fun plik(ctx: Context) = File(ctx.filesDir, "prezentacja.txt")
    /**
     * Once this is set, later wczytaj calls keep the in-memory notes, including edits made through
     * ustawNotatki.
     */
    private var wczytane = false

    /** Wczytuje notatki z pliku tylko za pierwszym razem; zbyt duzy plik lub blad
     * odczytu daje pusty tekst. */
    fun wczytaj(ctx: Context) {
        if (wczytane) return; wczytane = true
        // A file of 2,000,000 bytes or more is ignored; a smaller one is cut to 200,000
        // characters, the same limit ustawNotatki uses.
        notatki = try { plik(ctx).takeIf { it.isFile && it.length() < 2_000_000 }
            ?.readText()?.take(200_000) ?: "" } catch (_: Exception) { "" }
    }

    fun ustawNotatki(ctx: Context, t: String) {
        // The in-memory notes change even when the write fails; the failure only produces a
        // message.
        notatki = t.take(200_000)
        try { plik(ctx).writeText(notatki) }
        catch (_: Exception) { Sterowanie.pokaz("Nie udało się zapisać notatek", true) }
    }

    // klawisze wysylane na laptopa
    fun nastepny() { Sterowanie.wibruj(18); Sterowanie.keys(listOf("right"), "prez"); zmienSlajd(slajd + 1) }
    /**
     * Left from slide 1 still sends the key, but the counter stays at 1 and zmienSlajd returns
     * early.
     */
    fun poprzedni() { Sterowanie.wibruj(12); Sterowanie.keys(listOf("left"), "prez"); zmienSlajd((slajd - 1).coerceAtLeast(1)) }
    fun start() { Sterowanie.wibruj(12); Sterowanie.keys(listOf("f5"), "prez"); zmienSlajd(1) }
    fun koniecPokazu() { Sterowanie.wibruj(12); Sterowanie.keys(listOf("esc"), "prez") }
    fun czarny() { Sterowanie.wibruj(12); Sterowanie.keys(listOf("b"), "prez") }

    /**
     * The counter is local only; Esc and B send keys but never call this.
     */
    private fun zmienSlajd(nr: Int) {
        // An unchanged number is a no-op, so repeated moves left on slide 1 never clear the
        // drawing.
        if (nr == slajd) return
        slajd = nr.coerceIn(1, 9999)
        // po zmianie slajdu zdejmij rysunek (opcja), chyba ze pisak jest wcisniety
        if (Opcje.prezCzysc && !pisakWcis) {
            // The version bump makes Compose redraw, and c:3 is the same clear frame that zmaz and
            // cofnij send.
            if (!kreski.pusta && kreski.wyczysc() != Rysunek.Zmiana.NIC) {
                wersjaKresek++
                kanal?.wyslij("{\"c\":3}")
            }
        }
    }

    fun zmaz() {
        if (kreski.wyczysc() != Rysunek.Zmiana.NIC) {
            wersjaKresek++
            Sterowanie.wibruj(12)
            kanal?.wyslij("{\"c\":3}")
        }
    }

    /** Cofa ostatnia zmiane rysunku i wysyla ja na laptopa. */
    fun cofnij() {
        // Each Zmiana maps to one laptop frame: drop the last stroke, resend the new last stroke,
        // clear everything, or resend the full state. NIC returns before the version bump and the
        // vibration.
        when (kreski.cofnij()) {
            Rysunek.Zmiana.BEZ_OSTATNIEJ -> kanal?.wyslij("{\"c\":1}")
            Rysunek.Zmiana.NOWA_OSTATNIA -> kanal?.wyslij(RysujKanal.kreska(kreski.kreski.last()))
            Rysunek.Zmiana.PUSTA -> kanal?.wyslij("{\"c\":3}")
            Rysunek.Zmiana.CALOSC -> calosc()
            Rysunek.Zmiana.NIC -> return
        }
        wersjaKresek++
        Sterowanie.wibruj(20)
    }

    /** Uruchamia czujnik i otwiera kanal rysowania. */
    fun polacz() {
        // Calling this again while a channel exists does nothing.
        if (kanal != null) return
        // The sensor starts before the channel, so fresh samples exist for the first press.
        czujnikStart()
        // If rysujKanal returns null, kanal stays null and nothing is started.
        kanal = Pilot.rysujKanal(object : RysujKanal.Zdarzenia {
            override fun polaczony() {
                kanal?.wyslij(Prezentacja.ramkaTryb(true))
                // okno is Compose state, so it is set through the main handler.
                glowny.post { okno = true }
                // otwarcie okna rysowania na laptopie po krotkiej przerwie
                glowny.postDelayed({ if (kanal != null) Pilot.wyslij("/api/open",
                    JSONObject().put("what", "rysuj")) {} }, 250L)
            }
            // The full state reads kreski, so it is built on the main thread.
            override fun chceCalosc() { glowny.post { calosc() } }
            // These sizes feed the next press's Wcisniecie and calosc.
            override fun ekran(szer: Int, wys: Int) { ekranSzer = szer; ekranWys = wys }
        })?.also { it.start() }
    }

    /** Konczy sesje lasera i pisaka, zatrzymuje czujnik i zamyka kanal. */
    fun rozlacz() {
        // Both flags are cleared before kreski.koniec, so a pending pen post from sluchacz skips
        // its point.
        trzyma = ""; laserWcis = false; pisakWcis = false
        kreski.koniec()
        czujnikStop(); kanal?.stop(); kanal = null; okno = false
    }

    /** Konczy sesje i zamyka okno rysowania na laptopie. */
    fun zamknijOkno() {
        rozlacz()
        Pilot.wyslij("/api/open", JSONObject().put("what", "rysujKoniec")) {}
    }

    /** Caly stan rysunku dla laptopa: tryb, znak i wszystkie kreski. */
    internal fun calosc() {
        // The full state is the mode frame, a sign frame with false, then every stroke built for
        // the current ekranSzer and ekranWys.
        kanal?.calosc(listOf(
            Prezentacja.ramkaTryb(true), RysujKanal.ramkaZnak(false))
            + RysujKanal.calosc(ekranSzer, ekranWys, kreski.kreski))
    }

    /** Wcisniecie lub puszczenie klawisza lasera (gora = pisak). */
    fun klawisz(gora: Boolean, wcis: Boolean) {
        val jakis = if (gora) pisakWcis else laserWcis
        // A repeated event with the same state, such as key repeat, is ignored.
        if (wcis == jakis) return
        // This is read before the flag changes, so a second key pressed while the first is held
        // reuses the existing anchor.
        val par = laserWcis or pisakWcis             // cos juz bylo wcisniete
        if (gora) pisakWcis = wcis else laserWcis = wcis
        if (wcis) {
            if (kanal == null) {
                // The flag is reverted so the key stays unpressed when there is no channel.
                if (gora) pisakWcis = false else laserWcis = false
                Sterowanie.pokaz("Laser tylko w domu", true); return
            }
            if (!par) {
                val g = Prezentacja.Wcisniecie(ekranSzer, ekranWys, SystemClock.elapsedRealtimeNanos(),
                    if (Opcje.prezOdSrodka) null else poz)
                // Resetting ostatnio makes the first sensor frame wait at least LASER_MS after the
                // initial frame below.
                poz = g.start.copyOf(); ostatnio = SystemClock.uptimeMillis()
                watekCzujnika.post {
                    // kotwica z najswiezszej probki, o ile nie jest starsza niz 0,25 s
                    if (SystemClock.elapsedRealtimeNanos() - ostatniaNs < 250_000_000L) g.ustawStart(ostatnia.copyOf())
                    laser = g
                }
                kanal?.wyslij(Prezentacja.ramkaLaser(poz[0], poz[1]))
                // This covers a registration that failed or a sensor stopped earlier.
                if (!czujnikDziala) czujnikStart()
            }
            if (gora) pisakStart()
            // The pen wins when both keys are held.
            trzyma = if (pisakWcis) "pisak" else "laser"
        } else {
            if (gora) pisakKoniec()
            trzyma = if (pisakWcis) "pisak" else if (laserWcis) "laser" else ""
            // Both posts queue behind any pending samples, so once laser is null no laser frame
            // can follow l:0.
            if (!laserWcis && !pisakWcis) { watekCzujnika.post { laser = null }; watekCzujnika.post { kanal?.wyslij("{\"l\":0}") } }
        }
    }

    private fun pisakStart() {
        // coerceIn clamps an out-of-range option index to the nearest end.
        val kol = Prezentacja.PISAK_KOLORY[Opcje.prezKolor.coerceIn(0, Prezentacja.PISAK_KOLORY.size - 1)]
        val gru = Prezentacja.PISAK_GRUBOSCI[Opcje.prezGrubosc.coerceIn(0, Prezentacja.PISAK_GRUBOSCI.size - 1)]
        // A refused start gives no version bump and no start frame.
        if (!kreski.start(poz[0], poz[1], gru, kol)) { Sterowanie.pokaz("Za dużo kresek", true); return }
        wersjaKresek++
        Sterowanie.wibruj(10)
        val k = kreski.kreski.last()
        kanal?.wyslij(RysujKanal.ramkaStart(k.grubosc, k.punkty[0], k.punkty[1], k.kolor, k.krycie))
    }

    private fun pisakKoniec() { kreski.koniec() }

    private fun czujnikStart() {
        // The service is cached after the first lookup; if it is missing, the method returns
        // without a message.
        val m = czujniki ?: (Sterowanie.kontekst().getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
            ?.also { czujniki = it } ?: return
        val s = m.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: m.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (s == null) { Sterowanie.pokaz("Brak czujnika obrotu", true); return }
        // probki na watku czujnika, z najwieksza czestotliwoscia
        czujnikDziala = m.registerListener(sluchacz, s, SensorManager.SENSOR_DELAY_FASTEST, watekCzujnika)
    }

    private fun czujnikStop() {
        // Zeroing ostatniaNs makes the 0.25 s age check fail until a new sample arrives, so an old
        // matrix never anchors a press.
        czujniki?.unregisterListener(sluchacz); czujnikDziala = false
        laser = null; ostatniaNs = 0L
    }

    // ─── stoper ──────────────────────────────────────────────────────────────

    /** Ruszyl — zatrzymaj i zostaw; stal — ruszaj od tego, co zostalo. */
    fun stoperStuk() {
        val t = SystemClock.elapsedRealtime()
        // stoperOd == 0 means stopped. Example: started at 1000 and tapped at 4000 adds 3000 to
        // the sum and stops.
        if (stoperOd == 0L) stoperOd = t else { stoperSuma += t - stoperOd; stoperOd = 0L }
        Sterowanie.wibruj(8)
    }
    /** Zeruje i zatrzymuje stoper. */
    fun stoperZero() { stoperSuma = 0; stoperOd = 0; Sterowanie.wibruj(25) }
    /**
     * Example: sum 3000, stoperOd 10000, teraz 12500 gives 5500.
     */
    fun stoperMs(teraz: Long) = stoperSuma + if (stoperOd != 0L) teraz - stoperOd else 0L
}
