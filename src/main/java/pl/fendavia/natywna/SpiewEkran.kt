/*
 * The singing screen: the phone is the microphone of a karaoke game on a computer. It opens the
 * singing channel (on the logged-in computer, or as a guest with a 6-digit code from the extras
 * gosc, goscAdres, goscKod), asks for RECORD_AUDIO at runtime and, while the screen is visible,
 * reads the microphone on its own thread. Each 40 ms read updates a 1024-sample window; from it
 * the loudness (RMS in dBFS mapped to 0..1) and the sung pitch (autocorrelation difference with
 * cumulative mean normalisation, turned into a MIDI number) are computed and sent through
 * SpiewKanal.glos. The channel's callbacks fill Compose state: the player's colour, points,
 * streak, the song text and the current line and word, which PrompterElement reads for the
 * lyric rows. A recorder that cannot start or gives only silence leaves the screen running.
 */
package pl.fendavia.natywna

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.SpiewKanal
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Śpiew: telefon jest mikrofonem gry karaoke na komputerze. Mierzy wysokość
 *  i głośność głosu, wysyła je kanałem śpiewu i pokazuje kolor gracza, punkty,
 *  passę oraz prompter z tekstem piosenki. */
class SpiewEkran : ComponentActivity(), SpiewKanal.Zdarzenia {

    // Bieżąca linia i słowo piosenki (−1 = brak) — czyta je PrompterElement.
    var linNr by mutableIntStateOf(-1)
        private set
    var slowoNr by mutableIntStateOf(-1)
        private set

    private var linie by mutableStateOf<List<String>>(emptyList())
    /** Null, dopóki komputer nie przyjął połączenia. */
    private var gracz by mutableStateOf<Int?>(null)
    private var kolor by mutableStateOf(Color(0xFF888888))
    private var punkty by mutableIntStateOf(0)
    private var passa by mutableIntStateOf(0)
    // Pusty = połączony; inaczej powód do pokazania.
    private var status by mutableStateOf(tr("Łączę z komputerem…", "Connecting to the computer…"))
    // Gość odprawiony (zły kod, limit prób, brak miejsca): kanał już nie ponawia.
    private var odmowa by mutableStateOf(false)

    // Mikrofon: zgoda, błąd do pokazania, bieżąca nuta (midi) i głośność 0..1.
    private var zgoda by mutableStateOf(false)
    private var bladMikrofonu by mutableStateOf("")
    private var nuta by mutableStateOf<Double?>(null)
    private var glosnosc by mutableFloatStateOf(0f)

    private val glowny = Handler(Looper.getMainLooper())
    @Volatile private var kanal: SpiewKanal? = null
    private var gosc = false
    private var widoczny = false

    /**
     * Each microphone thread keeps the value it started with and stops once it changes, so a
     * thread left over from an earlier onStart never sends anything.
     */
    @Volatile private var pokolenie = 0
    private var watek: Thread? = null
    private var slucha = false

    // Prośba o mikrofon; zgoda włącza słuchanie od razu, gdy ekran jest widoczny.
    private val prosba = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        zgoda = ok || maZgode()
        if (zgoda) {
            bladMikrofonu = ""
            if (widoczny && !odmowa) sluchaj()
        } else bladMikrofonu = tr("Bez zgody na mikrofon telefon nie usłyszy śpiewu.",
            "Without microphone permission the phone can't hear you sing.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kanał potrzebuje tylko łącza; po odtworzeniu procesu Pilot mógł jeszcze nie ruszyć.
        Pilot.start(this, true)
        gosc = intent.getBooleanExtra("gosc", false)
        // Piosenka trwa dłużej niż wygaszanie ekranu.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        zgoda = maZgode()
        // The dialog is asked once per creation, not again after a rotation.
        if (!zgoda && savedInstanceState == null) prosba.launch(Manifest.permission.RECORD_AUDIO)
        setContent {
            MotywPilota { Ekran() }
        }
    }

    override fun onStart() {
        super.onStart()
        widoczny = true
        // Picks up a permission given in the system settings meanwhile.
        if (!zgoda && maZgode()) { zgoda = true; bladMikrofonu = "" }
        if (odmowa) return
        wezKanal.run()
        if (zgoda) sluchaj()
    }

    // Poza ekranem nie śpiewamy: mikrofon i kanał się zamykają (miejsce przy mikrofonie wolne).
    override fun onStop() {
        super.onStop()
        widoczny = false
        glowny.removeCallbacks(wezKanal)
        ucisz()
        kanal?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        glowny.removeCallbacksAndMessages(null)
    }

    private fun maZgode(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Pilot returns null until its link exists; the attempt repeats every second while the screen
     * is visible, then the channel is started.
     */
    private val wezKanal: Runnable = object : Runnable {
        override fun run() {
            if (!widoczny) return
            val k = kanal ?: (if (gosc) Pilot.spiewKanalGosc(
                intent.getStringExtra("goscAdres") ?: "",
                intent.getStringExtra("goscKod") ?: "",
                this@SpiewEkran,
            ) else Pilot.spiewKanal(this@SpiewEkran))
            if (k == null) {
                status = tr("Appka jeszcze się łączy, chwileczkę…", "The app is still connecting, one moment…")
                glowny.postDelayed(this, 1000)
                return
            }
            kanal = k
            k.start()
        }
    }

    // ── SpiewKanal.Zdarzenia (wołane z wątków kanału — wszystko przez main) ──
    private fun naGlownym(co: () -> Unit) { glowny.post { if (!isDestroyed) co() } }

    override fun polaczono(gracz: Int, kolor: String) = naGlownym {
        this.gracz = gracz
        // The channel already turned anything but #rrggbb into #888888.
        this.kolor = try { Color(android.graphics.Color.parseColor(kolor)) } catch (_: Exception) { Color(0xFF888888) }
        status = ""
    }

    override fun wynik(punkty: Int, passa: Int) = naGlownym {
        this.punkty = punkty
        this.passa = passa
    }

    // Nowy tekst = nowa piosenka: prompter zaczyna od góry.
    override fun tekst(linie: List<String>) = naGlownym {
        this.linie = linie
        linNr = -1; slowoNr = -1
    }

    override fun linia(nr: Int, slowo: Int) = naGlownym {
        linNr = nr; slowoNr = slowo
    }

    override fun rozlaczono(powod: String) = naGlownym {
        status = powod
        // Odmowa wejścia gościa jest ostateczna — mikrofon nie ma już dla kogo słuchać.
        if (gosc && powod in SpiewKanal.GOSC_KONIEC) {
            odmowa = true
            ucisz()
        }
    }

    // ── mikrofon ──

    /** Włącza słuchanie na osobnym wątku (o ile jeszcze nie słucha). */
    private fun sluchaj() {
        if (slucha) return
        // Poprzedni wątek mógł jeszcze nie oddać mikrofonu.
        try { watek?.join(300) } catch (_: InterruptedException) {}
        val moje = ++pokolenie
        // The buffer holds at least 0.5 s, so a short stall of the thread loses nothing.
        val min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, SR))
        } catch (_: Exception) { null }
        if (r == null || r.state != AudioRecord.STATE_INITIALIZED) {
            r?.release()
            bladMikrofonu = tr("Nie udało się włączyć mikrofonu", "Couldn't turn on the microphone")
            return
        }
        bladMikrofonu = ""
        slucha = true
        watek = Thread({ petla(r, moje) }, "spiew-mikrofon").apply { isDaemon = true; start() }
    }

    private fun ucisz() {
        pokolenie++
        slucha = false
        nuta = null; glosnosc = 0f
    }

    private fun petla(r: AudioRecord, moje: Int) {
        val bufor = ShortArray(KAWALEK)
        val okno = FloatArray(OKNO)
        var blad = false
        try {
            r.startRecording()
            // nanoTime, not SystemClock: the host's SystemClock stands still unless a test moves it.
            val start = System.nanoTime()
            var probki = 0L
            while (moje == pokolenie) {
                val n = r.read(bufor, 0, bufor.size)
                // A negative count is a recorder error (e.g. the microphone was taken away).
                if (n < 0) { blad = true; break }
                if (n == 0) { Thread.sleep(10); continue }
                // Okno przesuwa się o n próbek; najnowsze na końcu.
                val m = minOf(n, OKNO)
                System.arraycopy(okno, m, okno, 0, OKNO - m)
                for (i in 0 until m) okno[OKNO - m + i] = bufor[n - m + i] / 32768f
                val g = glosnosc(okno)
                // Cichy dźwięk nie ma wysokości: poniżej progu idzie null.
                val midi = if (g >= PROG_CISZY) wysokosc(okno, SR) else null
                kanal?.glos(midi, g.toDouble())
                naGlownym { if (moje == pokolenie) { nuta = midi; glosnosc = g } }
                // A recorder never gives sound faster than it is sung; one that returns at once
                // (as the host's stand-in does) is held to real time instead of spinning.
                probki += n
                val przed = probki * 1000 / SR - (System.nanoTime() - start) / 1_000_000
                if (przed > 0) Thread.sleep(przed)
            }
        } catch (_: Exception) {
            blad = true
        } finally {
            try { r.stop() } catch (_: Exception) {}
            r.release()
        }
        if (blad) naGlownym {
            if (moje == pokolenie) {
                bladMikrofonu = tr("Mikrofon przestał działać", "The microphone stopped working")
                nuta = null; glosnosc = 0f
                slucha = false
            }
        }
    }

    // ── wygląd ──

    @Composable
    private fun Ekran() {
        val kolorGracza = kolor
        // Przed pierwszym połączeniem i po odmowie: ekran startu gry z powodem.
        if (gracz == null || odmowa) {
            StartGry(
                "mic", tr("Śpiew", "Singing"),
                status.ifEmpty { tr("Łączę z komputerem…", "Connecting to the computer…") },
                { finish() },
                odmowa || status != tr("Łączę z komputerem…", "Connecting to the computer…"),
            ) { if (!odmowa) Mikrofon(kolorGracza) }
            return
        }
        Column(
            Modifier.fillMaxSize().background(Kawa.tlo).safeDrawingPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PasekGry({ finish() }) {
                Row(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(Modifier.size(22.dp).clip(CircleShape).background(kolorGracza))
                    Text(tr("Gracz %d", "Player %d").format(gracz), color = Kawa.tekst,
                        fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Liczba(punkty, tr("punkty", "points"))
                    Liczba(passa, tr("passa", "streak"))
                }
            }
            // Kanał ponawia połączenie sam; tu tylko powód przerwy.
            if (status.isNotEmpty()) {
                Text(status, color = Kawa.blad, fontSize = 15.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
            }
            Mikrofon(kolorGracza)
            if (linie.isNotEmpty()) Prompter(kolorGracza, Modifier.weight(1f))
            else Text(
                tr("Patrz na ekran komputera i śpiewaj!", "Watch the computer screen and sing!"),
                color = Kawa.tekstCichy, fontSize = 18.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            )
        }
    }

    // Punkty albo passa: duża liczba z podpisem.
    @Composable
    private fun Liczba(wartosc: Int, podpis: String) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$wartosc", color = Kawa.tekst, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(podpis, color = Kawa.tekstCichy, fontSize = 11.sp)
        }
    }

    /** Nuta na żywo i pasek głośności; bez zgody albo przy błędzie — powód i prośba o mikrofon. */
    @Composable
    private fun Mikrofon(kolorGracza: Color) {
        Column(
            Modifier.fillMaxWidth().kosteczka(Kawa.karta, Wzor.karta).padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (!zgoda || bladMikrofonu.isNotEmpty()) {
                Text(
                    bladMikrofonu.ifEmpty { tr("Telefon potrzebuje mikrofonu, żeby słyszeć śpiew.",
                        "The phone needs the microphone to hear you sing.") },
                    color = if (bladMikrofonu.isNotEmpty()) Kawa.blad else Kawa.tekstCichy,
                    fontSize = 15.sp, textAlign = TextAlign.Center,
                )
                if (!zgoda) PrzyciskGryNapis(tr("Pozwól na mikrofon", "Allow the microphone"), ikona = "mic") {
                    prosba.launch(Manifest.permission.RECORD_AUDIO)
                }
                return@Column
            }
            val m = nuta
            Text(
                if (m != null) nazwaNuty(m) else "–",
                color = if (m != null) kolorGracza else Kawa.tekstCichy,
                fontSize = 52.sp, fontWeight = FontWeight.Bold,
            )
            Box(Modifier.fillMaxWidth().height(10.dp).clip(Wzor.kapsula).background(Kawa.kartaMocna)) {
                Box(Modifier.fillMaxWidth(glosnosc).fillMaxHeight().background(kolorGracza))
            }
        }
    }

    /** Tekst piosenki: bieżąca linia jest druga od góry, minione znikają w górę. */
    @Composable
    private fun Prompter(kolorGracza: Color, modifier: Modifier) {
        val lista = rememberLazyListState()
        val teraz = linNr
        LaunchedEffect(teraz) { if (teraz >= 0) lista.animateScrollToItem((teraz - 1).coerceAtLeast(0)) }
        val items = linie
        LazyColumn(modifier.fillMaxWidth(), state = lista) {
            items(
                items.size,
                key = PrompterKlucz({ i, _ -> i }, items),
                contentType = PrompterTypTresci(items),
            ) { i -> PrompterElement(items, this@SpiewEkran, kolorGracza)(this, i) }
            // Zapas pod ostatnią linią, żeby i ona mogła stanąć wyżej.
            item { Spacer(Modifier.height(240.dp)) }
        }
    }

    companion object {
        /** Otwiera ekran śpiewu u zalogowanego komputera. */
        fun otworz(ctx: Context) {
            val i = Intent(ctx, SpiewEkran::class.java)
            // Spoza Activity (np. z kontekstu aplikacji) potrzebne jest nowe zadanie.
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }

        const val SR = 16000
        private const val KAWALEK = 640    // 40 ms na odczyt, tyle co odstęp wysyłki kanału
        const val OKNO = 1024              // 64 ms okna do wysokości
        private const val TAU_MIN = SR / 1500   // najwyżej ~1500 Hz
        private const val TAU_MAX = SR / 60     // najniżej ~60 Hz
        private const val PROG_YIN = 0.15f      // próg okresowości (mniej = pewniej)
        const val PROG_CISZY = 0.2f             // głośność, poniżej której nie ma nuty

        /** Głośność 0..1: RMS okna w dBFS, −60 dB → 0, 0 dB → 1. */
        fun glosnosc(okno: FloatArray): Float {
            var s = 0.0
            for (x in okno) s += x * x
            val rms = sqrt(s / okno.size)
            if (rms <= 1e-9) return 0f
            return ((20 * log10(rms) + 60) / 60).toFloat().coerceIn(0f, 1f)
        }

        /**
         * Wysokość dźwięku jako numer MIDI (ułamkowy) albo null, gdy w oknie nie ma okresu.
         * Różnica z autokorelacji d(τ) = Σ (x[j] − x[j+τ])², znormalizowana średnią
         * skumulowaną; pierwsze minimum poniżej progu daje okres, dokładność z paraboli.
         */
        fun wysokosc(okno: FloatArray, sr: Int): Double? {
            val tauMax = minOf(TAU_MAX, okno.size / 2)
            val w = okno.size - tauMax
            val d = FloatArray(tauMax + 1)
            for (tau in 1..tauMax) {
                var s = 0f
                for (j in 0 until w) { val r = okno[j] - okno[j + tau]; s += r * r }
                d[tau] = s
            }
            // d'(0) = 1, d'(τ) = d(τ)·τ / Σ d(1..τ).
            d[0] = 1f
            var suma = 0f
            for (tau in 1 until d.size) {
                suma += d[tau]
                d[tau] = if (suma > 0f) d[tau] * tau / suma else 1f
            }
            var tau = TAU_MIN
            while (tau < tauMax && d[tau] >= PROG_YIN) tau++
            if (tau >= tauMax) return null
            // Zejście do dna tej doliny.
            while (tau + 1 < tauMax && d[tau + 1] < d[tau]) tau++
            val a = d[tau - 1]; val b = d[tau]; val c = d[tau + 1]
            val mianownik = a - 2 * b + c
            val przesun = if (mianownik > 0f) ((a - c) / (2 * mianownik)).coerceIn(-0.5f, 0.5f) else 0f
            val hz = sr / (tau + przesun).toDouble()
            val midi = 69 + 12 * log2(hz / 440.0)
            return midi.takeIf { it.isFinite() && it in 24.0..108.0 }
        }

        /** Nazwa nuty z oktawą, np. 69.2 → A4, 60 → C4. */
        fun nazwaNuty(midi: Double): String {
            val n = midi.roundToInt()
            val nazwy = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", tr("H", "B"))
            return nazwy[n % 12] + (n / 12 - 1)
        }
    }
}
