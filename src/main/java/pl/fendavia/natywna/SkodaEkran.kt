/*
 * The voice agent screen ("Skoda"): a conversation with the agent that Skoda.agent names, over
 * SkodaKanal. Once the channel reports its stream rates, the microphone is read on its own thread
 * in 100 ms chunks and sent to the channel, and the agent's voice is played through an AudioTrack
 * fed from a queue on a second thread. An interruption from the agent drops the queued voice.
 * Both sides' words are shown as a running transcript. RECORD_AUDIO is asked for at start; without
 * it the screen says so and only listens. Leaving the screen ends the conversation.
 */
package pl.fendavia.natywna

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.SkodaKanal
import java.util.concurrent.LinkedBlockingQueue

/** Rozmowa głosowa ze Skodą: mikrofon do agenta, jego głos z głośnika, zapis obu stron. */
class SkodaEkran : ComponentActivity(), SkodaKanal.Zdarzenia {

    /** Jedna wypowiedź w zapisie rozmowy; [moja] = powiedział użytkownik. */
    private class Kwestia(val moja: Boolean, val tekst: String)

    /**
     * The screen passes itself as the channel's event listener, so every callback below comes from
     * the channel, on the socket's thread.
     */
    private val kanal = SkodaKanal(this)
    private val glowny = Handler(Looper.getMainLooper())

    private var stan by mutableStateOf("")
    private val kwestie = mutableStateListOf<Kwestia>()
    private var bezMikrofonu by mutableStateOf(false)

    /**
     * Both flags are written on one thread and read on another: trwa is checked by the microphone
     * and voice threads and by glos; hzWe is set on the socket thread and read on the main thread.
     */
    @Volatile private var trwa = false
    @Volatile private var hzWe = 0
    /**
     * A non-null thread means that side has already been started; nagrywaj and graj return early,
     * so each conversation gets at most one thread per side.
     */
    private var nagrywanie: Thread? = null
    private var granie: Thread? = null
    /** Głos agenta czekający na odegranie; pusta tablica budzi wątek grania przy końcu. */
    private val kolejka = LinkedBlockingQueue<ByteArray>()

    /**
     * Recording starts here only if the channel has already reported its rates (hzWe > 0); if the
     * permission arrives first, polaczono starts the microphone instead.
     */
    private val prosba = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        bezMikrofonu = !ok
        if (ok && hzWe > 0) nagrywaj()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { MotywPilota { Ekran() } }
    }

    override fun onStart() {
        super.onStart()
        stan = tr("Łączę…", "Connecting…")
        // The request does not hold up the connection: the channel starts anyway, and a refusal
        // only shows the warning while the agent's voice still plays.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            prosba.launch(Manifest.permission.RECORD_AUDIO)
        // Set before start so that voice arriving right away is queued; when the agent cannot be
        // started the flag goes back down and nothing is played.
        trwa = true
        if (!kanal.start(Skoda.agent)) {
            trwa = false
            stan = tr("Skody tu nie ma", "No Skoda here")
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends the conversation rather than pausing it; onStart then opens a
        // new one.
        zakoncz()
    }

    /** Kończy rozmowę: kanał, mikrofon i głośnik. */
    private fun zakoncz() {
        trwa = false
        kanal.stop()
        nagrywanie?.interrupt(); nagrywanie = null
        // The empty array wakes a voice thread blocked in take(), so it sees trwa is false and
        // leaves its loop; clearing first keeps queued voice from being played on the way out.
        kolejka.clear(); kolejka.offer(ByteArray(0))
        granie?.interrupt(); granie = null
    }

    // ---- zdarzenia kanału (z wątku gniazda) ----

    override fun polaczono(hzWy: Int, hzWe: Int) {
        // Stored before the post so that a permission answer that lands in between already sees
        // the input rate.
        this.hzWe = hzWe
        glowny.post {
            stan = tr("Mów — Skoda słucha", "Talk — Skoda is listening")
            graj(hzWy)
            // Checked again because the permission may have been refused or still be pending; in
            // that case the request callback starts recording later.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) nagrywaj()
        }
    }

    override fun tyMowisz(tekst: String) {
        glowny.post { kwestie.add(Kwestia(true, tekst)) }
    }

    override fun onaMowi(tekst: String, poprawka: Boolean) {
        glowny.post {
            // Poprawka zastępuje ostatnią kwestię agenta zamiast dopisywać nową.
            val i = kwestie.indexOfLast { !it.moja }
            // Example: with [Skoda "Hel", You "hi"] a correction "Hello" replaces entry 0, the
            // last agent line, even though the user spoke after it; with no agent line yet it is
            // appended.
            if (poprawka && i >= 0) kwestie[i] = Kwestia(false, tekst) else kwestie.add(Kwestia(false, tekst))
        }
    }

    override fun glos(pcm: ByteArray) {
        // Voice arriving after the end is dropped, so the queue does not grow with no thread left
        // to drain it.
        if (trwa) kolejka.offer(pcm)
    }

    override fun przerwanie() {
        // Only voice still waiting in the queue is dropped; what was already written to the
        // AudioTrack finishes playing.
        kolejka.clear()
    }

    override fun koniec(powod: String) {
        glowny.post {
            // The reason, when the channel gives one, is shown in brackets after the status.
            stan = tr("Rozmowa skończona", "Conversation ended") + if (powod.isNotEmpty()) " ($powod)" else ""
            zakoncz()
        }
    }

    // ---- dźwięk ----

    /** Mikrofon w porcjach po 100 ms, 16 bit mono, w częstotliwości podanej przez kanał. */
    private fun nagrywaj() {
        if (nagrywanie != null || hzWe <= 0) return
        val hz = hzWe
        nagrywanie = Thread({
            // 100 ms of 16-bit mono in bytes: at 16000 Hz that is 1600 samples, 3200 bytes.
            val porcja = hz / 10 * 2
            val min = AudioRecord.getMinBufferSize(hz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val r = try {
                // The recorder buffer holds at least two chunks, so one slow send does not
                // overflow it.
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, hz, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, porcja * 2))
            } catch (e: Exception) { null }
            // If the recorder cannot be set up, the screen only shows the missing-microphone
            // warning; the conversation goes on.
            if (r == null || r.state != AudioRecord.STATE_INITIALIZED) {
                r?.release()
                glowny.post { bezMikrofonu = true }
                return@Thread
            }
            val bufor = ByteArray(porcja)
            try {
                r.startRecording()
                while (trwa && !Thread.currentThread().isInterrupted) {
                    val n = r.read(bufor, 0, bufor.size)
                    // A negative count is a recorder error and ends the loop; zero bytes are
                    // simply read again.
                    if (n < 0) break
                    // Only the n bytes actually read are sent, not the whole buffer.
                    if (n > 0) kanal.mikrofon(bufor, n)
                }
            } catch (_: Exception) {
            } finally {
                try { r.stop() } catch (_: Exception) {}
                r.release()
            }
        }, "skoda-mikrofon").apply { isDaemon = true; start() }
    }

    /** Głos agenta: 16 bit mono w [hz], z kolejki, aż rozmowa się skończy. */
    private fun graj(hz: Int) {
        if (granie != null || hz <= 0) return
        granie = Thread({
            // The track buffer is at least 200 ms of 16-bit mono: at 24000 Hz, 24000 / 5 * 2 =
            // 9600 bytes.
            val min = AudioTrack.getMinBufferSize(hz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val t = try {
                AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(hz).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(maxOf(min, hz / 5 * 2))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
            } catch (e: Exception) { null } ?: return@Thread
            try {
                t.play()
                // take() blocks until voice or the empty wake-up array arrives; trwa is only
                // checked between items.
                while (trwa) {
                    val pcm = kolejka.take()
                    if (pcm.isNotEmpty()) t.write(pcm, 0, pcm.size)
                }
            } catch (_: InterruptedException) {
            } finally {
                try { t.stop() } catch (_: Exception) {}
                t.release()
            }
        }, "skoda-glos").apply { isDaemon = true; start() }
    }

    // ---- widok ----

    @Composable
    private fun Ekran() {
        val lista = rememberLazyListState()
        // Keyed on the list size, so it scrolls only when a line is added, not when a correction
        // replaces one in place.
        LaunchedEffect(kwestie.size) { if (kwestie.isNotEmpty()) lista.animateScrollToItem(kwestie.size - 1) }
        Column(
            Modifier.fillMaxSize().background(Kawa.tlo).safeDrawingPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Skoda", color = Kawa.tekst, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(stan, color = Kawa.tekstCichy, fontSize = 15.sp)
            if (bezMikrofonu) Text(tr("Bez mikrofonu Skoda Cię nie usłyszy.", "Without the microphone Skoda can't hear you."),
                color = Kawa.blad, fontSize = 14.sp)
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = lista, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(kwestie) { k ->
                    Text((if (k.moja) tr("Ty: ", "You: ") else "Skoda: ") + k.tekst,
                        color = if (k.moja) Kawa.tekstCichy else Kawa.tekst, fontSize = 16.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrzyciskKostka(tr("Cisza", "Quiet"), "volume-x", Modifier.weight(1f)) {
                    // Asks the channel to interrupt the agent and also drops the voice already
                    // queued on the phone.
                    kanal.przerwij(); kolejka.clear()
                }
                // finish() leads to onStop, which ends the conversation through zakoncz.
                PrzyciskKostka(tr("Zakończ", "End"), "x", Modifier.weight(1f), czerwony = true) { finish() }
            }
        }
    }
}
