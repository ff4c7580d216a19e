/*
 * Holds dictation state as Compose observable properties and runs one recording cycle at a time.
 * wlacz() gets a DyktKanal from Pilot and starts it; trzymaj() opens an AudioRecord and a worker
 * thread that streams 16 kHz mono 16-bit little-endian PCM to the channel in 640-sample packets;
 * pusc() stops that loop and, on another thread, tells the channel to finish or cancel. The
 * channel answers through stan(), podglad() and wynik(), whose bodies all run inside
 * Sterowanie.naGlownym. The nagrywa and czeka flags block a new recording until the previous
 * result arrives or the connection drops.
 */
package pl.fendavia.natywna

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.DyktKanal

/** Dyktowanie przyciskiem: dźwięk z mikrofonu idzie do komputera przez DyktKanal, rozpoznany tekst wraca w wynik(). */
object Dyktowanie : DyktKanal.Zdarzenia {
    /**
     * Null until wlacz() gets one from Pilot, and null again after wylacz(); trzymaj() and pusc()
     * copy it into a local before use.
     */
    @Volatile private var kanal: DyktKanal? = null

    var polaczony by mutableStateOf(false)
    var gotowy by mutableStateOf(false)
    var opis by mutableStateOf("Łączę z komputerem…")
    var nagrywa by mutableStateOf(false)
    var czeka by mutableStateOf(false)      // puściwszy przycisk — czekam na wynik z komputera
    var tekst by mutableStateOf("")         // rozpoznany tekst (w trybie ciągłym doklejane kawałki)
    var podglad by mutableStateOf("")       // podgląd rozpoznawania w trakcie nagrywania
    var czasMs by mutableIntStateOf(0)      // od puszczenia przycisku do wyniku, ms
    var czasKompMs by mutableIntStateOf(0)  // samo rozpoznanie na komputerze, ms
    var poziom by mutableFloatStateOf(0f)
    var sekundy by mutableIntStateOf(0)

    var ciagly by mutableStateOf(false)     // tryb ciągły (do 5 min); inaczej jedna wypowiedź (do 60 s)
        private set

    /** Start połączenia z komputerem. */
    fun wlacz() {
        // An existing channel is reused; if Pilot still returns null, the user is told the app is
        // connecting and nothing starts.
        if (kanal == null) kanal = Pilot.dyktKanal(this)
        val k = kanal ?: run {
            opis = tr("Appka jeszcze się łączy z komputerem", "The app is still connecting to the computer")
            return
        }
        k.start()
    }

    fun wylacz() {
        // A recording in progress is cancelled, not finished, so no result is asked of a channel
        // that is about to stop.
        if (nagrywa) pusc(true)
        kanal?.stop()
        kanal = null
        polaczony = false; gotowy = false; czeka = false; podglad = ""
    }

    // ── DyktKanal.Zdarzenia (wołane z jego wątków — wszystko przez main) ──
    override fun stan(polaczony: Boolean, gotowy: Boolean, opis: String) {
        Sterowanie.naGlownym {
            this.polaczony = polaczony
            this.gotowy = gotowy
            this.opis = opis
            // po rozłączeniu wynik już nie przyjdzie — nie czekamy na niego
            if (!polaczony) czeka = false
        }
    }

    override fun podglad(tekst: String) {
        Sterowanie.naGlownym {
            // częściowe wyniki pokazywane tylko w trakcie nagrywania
            if (nagrywa) this.podglad = tekst
        }
    }

    @Volatile private var dziala = false
    private var watek: Thread? = null
    private var wcisniety = 0L

    fun stuknij() {
        if (nagrywa) pusc()
        else trzymaj(ciagle = true)     // stuknięcie = tryb ciągły
    }

    /** Przytrzymanie przycisku (albo stuknięcie w trybie ciągłym). */
    fun trzymaj(ciagle: Boolean = false) {
        val k = kanal
        if (nagrywa || czeka) return
        if (k == null || !polaczony) {
            Sterowanie.pokaz(
                if (opis.isEmpty()) tr("Brak połączenia z komputerem", "Not connected to the computer") else opis,
                zly = true
            )
            return
        }
        // The buffer is at least 10240 bytes even when the platform minimum is smaller; a
        // constructor exception and an uninitialized recorder are both treated as a microphone
        // failure.
        val min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION, SR,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 10240))
            } catch (e: Exception) {
                null
            }
        if (r == null || r.state != AudioRecord.STATE_INITIALIZED) {
            r?.release()
            Sterowanie.pokaz(tr("Nie udało się włączyć mikrofonu", "Couldn't turn on the microphone"), zly = true)
            return
        }
        // The channel must accept the session before any audio is read; if it refuses, the
        // recorder that was already opened is released.
        if (!k.nagrywaj(ciagle, Opcje.dyktEn)) {
            r.release()
            Sterowanie.pokaz(tr("Brak połączenia z komputerem", "Not connected to the computer"), zly = true)
            return
        }
        wcisniety = SystemClock.uptimeMillis()
        nagrywa = true; sekundy = 0; poziom = 0f; podglad = ""; ciagly = ciagle
        if (ciagle) tekst = ""    // nowa seria ciągła zaczyna tekst od zera
        // Sample cap for the loop: 60 × 16000 = 960000 samples for one utterance, 300 × 16000 =
        // 4800000 in continuous mode.
        val limitPróbek = (if (ciagle) CIAGLE_MAX_S else MAX_S) * SR
        // Set before the thread starts so the loop's first check passes; pusc() clears it to stop
        // the loop.
        dziala = true
        Sterowanie.wibruj(20)
        watek = Thread({
            // paczki idą do komputera od razu, po każdym odczycie
            val bufor = ShortArray(KAWALEK)  // 40 ms
            val bajty = ByteArray(bufor.size * 2)
            var wyslano = 0
            try {
                r.startRecording()
                while (dziala && wyslano < limitPróbek) {
                    val n = r.read(bufor, 0, bufor.size, AudioRecord.READ_BLOCKING)
                    if (n < 0) break
                    if (n == 0) continue
                    // szczyt amplitudy = poziom; w tym samym przebiegu pakowanie do PCM 16-bit LE
                    var szczyt = 0
                    for (i in 0 until n) {
                        val a = bufor[i].toInt()
                        // Low byte first, then high byte: sample -2 (0xFFFE) becomes FE, FF.
                        bajty[i * 2] = a.toByte()
                        bajty[i * 2 + 1] = (a shr 8).toByte()
                        val w = if (a < 0) -a else a
                        if (w > szczyt) szczyt = w
                    }
                    // Only the first n*2 bytes are valid, because the same array is refilled on
                    // every read.
                    k.dzwiek(bajty, n * 2)
                    wyslano += n
                    // A peak of 6000 gives a level of 0.5, and 12000 or more shows as 1.0. Seconds
                    // are whole seconds of audio sent: 40 packets × 640 = 25600 samples gives 1.
                    val p = (szczyt / 12000f).coerceIn(0f, 1f)
                    val s = wyslano / SR
                    Sterowanie.naGlownym { poziom = p; sekundy = s }
                }
            } catch (_: Exception) {
            } finally {
                try { r.stop() } catch (_: Exception) {}
                r.release()
            }
            // If dziala is still true, the loop ended by itself (cap reached or read failure), so
            // a release is simulated. After a user release it is already false and nothing more
            // happens.
            if (dziala) Sterowanie.naGlownym { if (nagrywa) pusc() }   // koniec limitu lub błąd mikrofonu → jak puszczenie
        }, "dyktowanie-mikrofon").apply { priority = Thread.MAX_PRIORITY; start() }
    }

    fun pusc(anuluj: Boolean = false) {
        if (!nagrywa) return
        nagrywa = false; poziom = 0f
        dziala = false
        val q = watek
        watek = null
        // krótkie stuknięcie (< 350 ms) poza trybem ciągłym = anulowanie
        val stuknięcie = !ciagly && SystemClock.uptimeMillis() - wcisniety < 350
        val k = kanal
        // Start point for czasMs, which wynik() measures.
        puszczono = SystemClock.uptimeMillis()
        // koniec()/anuluj() run on their own thread because the join can block for up to 300 ms;
        // as a daemon, that thread does not keep the JVM alive.
        Thread {
            // czeka (do 300 ms) na zwolnienie mikrofonu przed koniec()/anuluj()
            q?.join(300)
            if (anuluj || stuknięcie) k?.anuluj() else k?.koniec(Opcje.dyktEnter)
        }.apply { isDaemon = true }.start()
        if (anuluj || stuknięcie) podglad = ""
        // Only a real release sets czeka, so the UI waits for a result; a cancel or a tap leaves
        // it false.
        if (!anuluj) {
            if (stuknięcie) Sterowanie.pokaz(tr("Trzymaj i mów", "Hold and talk"))
            else { czeka = true; Sterowanie.wibruj(12) }
        }
    }

    @Volatile private var puszczono = 0L

    // ── DyktKanal.Zdarzenia (ciąg dalszy — wyniki) ──
    override fun wynik(tekst: String, blad: String, msKomputer: Int, uciete: Boolean, koniec: Boolean) {
        // Non-final results (koniec false) are continuous-mode chunks appended to tekst. The final
        // result clears czeka, records timings, and then shows the error, reports silence, appends
        // (continuous) or replaces tekst.
        Sterowanie.naGlownym {
            podglad = ""
            if (!koniec) {
                // kawałek w ciągłej serii — doklej od razu
                if (tekst.isNotEmpty()) this.tekst = (this.tekst + " " + tekst).trim().takeLast(2000)
                czasKompMs = msKomputer   // czas rozpoznawania kawałka na komputerze
                return@naGlownym
            }
            czeka = false
            czasMs = if (puszczono > 0) (SystemClock.uptimeMillis() - puszczono).toInt() else 0
            czasKompMs = msKomputer
            val ciagły = ciagly
            when {
                blad.isNotEmpty() -> {
                    Sterowanie.pokaz(blad, zly = true)
                    opis = blad
                }
                tekst.isEmpty() -> {
                    if (!ciagły) Sterowanie.pokaz(tr("Nic nie usłyszałem", "Didn't hear anything"))
                }
                ciagły -> this.tekst = (this.tekst + " " + tekst).trim().takeLast(2000)
                else -> this.tekst = tekst
            }
            // nagranie ucięte na limicie czasu
            if (uciete) Sterowanie.pokaz(
                tr("Ucięte na " + if (ciagły) "5 min" else "60 s",
                   "Cut off at " + if (ciagły) "5 min" else "60 s"))
        }
    }

    const val MAX_S = 60   // jedna wypowiedź: do 60 s
    const val CIAGLE_MAX_S = 300   // tryb ciągły: seria do 5 min
    const val SR = 16000
    private const val KAWALEK = 640   // 40 ms na paczkę
}
