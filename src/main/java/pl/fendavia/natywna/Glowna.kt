/*
 * Hosts the whole app UI in one Compose activity whose screen is chosen from shared global state.
 * onCreate starts Pilot, Sterowanie and Tv, applies the theme, handles the splash exit and
 * installs the scanner and clock callbacks, then sets content that re-evaluates an if/else chain
 * of state flags to pick one screen. onStart and onStop are a pair: they hold a Wi-Fi lock and
 * tell EkranTv, Zdarzenia and Pilot when the activity becomes visible or hidden. Volume keys pass
 * through a priority chain before the system handles them.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.ComposeFoundationFlags
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import pl.fendavia.lacze.Pomiar

class Glowna : ComponentActivity() {

    /**
     * Non-null only between a successful acquire in onStart and the release in onStop.
     */
    private var wifiBezSnu: WifiManager.WifiLock? = null

    // nowy intent: zrzuty testowe i plik dla przeglądarki TV
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered here goes through the same two handlers that onCreate applies to its
        // launch intent.
        zrzutyTestowe(intent)
        PrzegladarkaTv.zTestu(this, intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so it also runs again after returning from the QR scanner or
        // another app.
        Opcje.ruchZTelefonu(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // wyłączamy nowe menu kontekstowe Compose
        ComposeFoundationFlags.isNewContextMenuEnabled = false
        // Pilot, Sterowanie and Tv are started before the test intent is handled and before
        // setContent reads their state.
        Pilot.start(this)
        Sterowanie.start(this)
        Tv.start(this)
        zrzutyTestowe(intent)
        // True only on a fresh launch; false when the activity is recreated from saved state.
        Start.zacznij(savedInstanceState == null)
        // motyw jasny/ciemny wg systemu
        try {
            // Masking with UI_MODE_NIGHT_MASK isolates the night bits, so this is true only when
            // the system is in dark mode.
            val uiCiemny = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            // Any exception here is swallowed, so a theme failure leaves the default window
            // background and startup continues.
            val st = if (Opcje.kolorProgramu) Opcje.motywProgram else Opcje.motyw
            Motywy.zastosuj(st, uiCiemny)
            // kolor tła okna = kolor tła motywu
            @Suppress("DEPRECATION")
            window.setBackgroundDrawable(ColorDrawable(Kawa.tlo.toArgb()))
        } catch (e: Exception) {}
        // Android 12+: ikona przechodzi do naszej animacji startu, systemowy splash szybko znika
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31+ the flag is set only after a 120 ms fade ends and the splash view is
            // removed; on older versions it is set at once, so it becomes true on every version.
            splashScreen.setOnExitAnimationListener { view ->
                try { Start.przejmijIkone(view.iconView) } catch (e: Exception) {}
                val skoncz = { view.remove(); Start.systemowyZniknal = true }
                view.animate().alpha(0f).setDuration(120).withEndAction { skoncz() }.start()
            }
        } else Start.systemowyZniknal = true
        PrzegladarkaTv.zTestu(this, intent)
        // Lets other code start a scan through this activity; onDestroy clears it.
        Skaner.uruchom = { cel -> skanuj(cel) }
        // zegar pomiarów: uptime systemu
        Pomiar.zegar = { SystemClock.uptimeMillis() }

        // systemowy przycisk wstecz jest przechwytywany i nic nie robi
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is enabled and bound to this lifecycle, so while the activity is
            // started a back press is consumed and never finishes it.
            override fun handleOnBackPressed() { }
        })

        // The chain renders exactly one screen, and its order sets priority: not ready, then bobr,
        // gry, the TV pairing screens, logged-in screens, Tv.tryb and finally Pilot.ekran.
        setContent {
            MotywPilota(true) {
                SledzBlokade()
                Surface(Modifier.fillMaxSize().wejscieUi(), color = MaterialTheme.colorScheme.background) {
                    // dopóki pilot nie jest gotowy - jednolite tło
                    if (!Pilot.gotowy) {
                        Box(Modifier.fillMaxSize())
                    }
                    else if (Startowy.bobr) {
                        // gra bobra, wyjście ją zamyka
                        GraBobr { Startowy.bobr = false }
                    }
                    else if (Startowy.gry) {
                        EkranGry()
                    }
                    else if (ParowanieTv.ekran == "kod") EkranKodTv()
                    else if (ParowanieTv.ekran == "lista") EkranParowaniaTv({ skanuj { tvZeSkanu(it) } })
                    else if (ParowanieTv.ekran == "bt") EkranRzutnikaBt()
                    else if (Pilot.zalogowany && Startowy.otwarty) EkranWyboru()
                    else if (Pilot.zalogowany) {
                        EkranPilot()
                    }
                    else if (Tv.tryb) {
                        Box(Modifier.fillMaxSize()) {
                            EkranTv()
                            // dymek z komunikatem nad ekranem TV, poza trybem "bt"
                            if (Tv.marka != "bt") {
                                // Raised 140 dp above the bottom edge so the bubble sits over the
                                // lower part of EkranTv.
                                Dymek(Modifier.align(Alignment.BottomCenter).padding(bottom = 140.dp))
                            }
                        }
                    }
                    // niezalogowany: ekran wg Pilot.ekran
                    else if (Pilot.ekran == "kod") EkranKod()
                    else if (Pilot.ekran == "inny") EkranPin()
                    else if (Pilot.ekran == "spoza") EkranSpozaDomu({ skanuj { zeSkanu(it) } })
                    else if (Pilot.ekran == "zglos") EkranZglosBezKomputera()
                    else if (Pilot.ekran == "start") EkranStart({ skanuj { zeSkanu(it) } })
                    else EkranWyboru()
                    // nakładki nad dowolnym ekranem
                    OknoMiBoxa()
                    // The overlays are emitted after the chosen screen, so they draw above it
                    // inside the Surface.
                    EkranTvPytanie()
                    // pulpit: klucz pokolenia sprawia, że EkranPulpit przy każdym nowym pokoleniu zaczyna od nowa
                    if (PulpitStan.otwarty) key(PulpitStan.pokolenie) { EkranPulpit() }
                }
                // nakładka startowa nad wszystkim
                NakladkaStartu()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Pilot.widoczna()
        EkranTv.sledz(this)
        Zdarzenia.widoczna(this)
        // Pisanie mode is reset only when Opcje.powrotPisanie is false: padStart "pisanie" turns
        // it on, any other value turns it off.
        if (!Opcje.powrotPisanie) Sterowanie.ustawPisanie(Opcje.padStart == "pisanie")
        // blokada Wi-Fi, by radio nie usypiało, gdy aktywność jest widoczna
        // (Android 10+: niskie opóźnienia, starsze: pełna wydajność)
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE)
                as WifiManager
            // API 29+ uses the low-latency mode; older versions fall back to full high-performance
            // mode.
            val tryb = if (Build.VERSION.SDK_INT >= 29)
                WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            else
                @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            val lock = wm.createWifiLock(tryb, "FendaVia:kursor")
            // Without reference counting, one release in onStop frees the lock however many times
            // acquire ran.
            lock.setReferenceCounted(false)
            lock.acquire()
            wifiBezSnu = lock
        } catch (e: Exception) { wifiBezSnu = null }
    }

    override fun onStop() {
        // Teardown runs in roughly the reverse order of onStart, and the lock field is cleared
        // even if release throws.
        try { wifiBezSnu?.release() } catch (e: Exception) { }
        wifiBezSnu = null
        EkranTv.nieSledz(this)
        Zdarzenia.schowana()
        Pilot.schowana()
        super.onStop()
    }

    // skanowanie kodu QR przez ML Kit; gdy skaner nie działa, prośba o wpisanie kodu
    private fun skanuj(cel: (String) -> Unit) {
        // Clears any earlier message so a stale error does not stay visible during a new scan.
        Pilot.komunikat = ""
        try {
            val opcje = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
            // Only QR codes are accepted; a null rawValue reaches the callback as an empty string,
            // and both a failed task and a synchronous exception end in skanerNieDziala.
            GmsBarcodeScanning.getClient(this, opcje).startScan()
                .addOnSuccessListener { cel(it.rawValue ?: "") }
                .addOnFailureListener { skanerNieDziala() }
        } catch (e: Exception) { skanerNieDziala() }
    }

    private fun skanerNieDziala() {
        // The flag and the bilingual message are set together, and the text is copied to
        // Tv.samInfo so TV mode shows the same message.
        Pilot.skanerNieDziala = true
        Pilot.komunikat = tr("Skaner nie działa. Wpisz 6 cyfr.", "Scanner unavailable. Enter the 6 digits.")
        Tv.samInfo = Pilot.komunikat
    }

    // klawisze głośności: gra, kontroler, pulpit, prezentacja albo głośność pilota
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only volume keys are intercepted, and the first handler that claims one stops the chain;
        // all other keys go straight to the default dispatch.
        val key = event.keyCode
        if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // GraObraz and then KontrolerFps see every down, up and repeat event, with the repeat
            // count passed through.
            if (GraObraz.boczny(key == KeyEvent.KEYCODE_VOLUME_UP, event.action == KeyEvent.ACTION_DOWN, event.repeatCount)) return true
            if (KontrolerFps.boczny(key == KeyEvent.KEYCODE_VOLUME_UP, event.action == KeyEvent.ACTION_DOWN, event.repeatCount)) return true
            // pulpit z dźwiękiem w telefonie: klawisze obsługuje system
            if (PulpitStan.otwarty && PulpitStan.dzwiekWTelefonie) return super.dispatchKeyEvent(event)
            // prezentacja: wciśnięcie i puszczenie klawisza
            if (Sterowanie.narzedzie == "prezentacja" && Pilot.zalogowany) {
                // In presentation mode only the first down (repeatCount 0) and the up are
                // forwarded, but every volume event is consumed.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                    PrezStan.klawisz(key == KeyEvent.KEYCODE_VOLUME_UP, true)
                else if (event.action == KeyEvent.ACTION_UP)
                    PrezStan.klawisz(key == KeyEvent.KEYCODE_VOLUME_UP, false)
                return true
            }
            if (Opcje.klawiszeGlosnosci && Pilot.zalogowany) {
                // Volume changes on every down, repeats included, and up events are also consumed
                // so the system slider never appears.
                if (event.action == KeyEvent.ACTION_DOWN)
                    Glosnosc.klawisz(key == KeyEvent.KEYCODE_VOLUME_UP)
                return true // tłumimy systemowy slider głośności
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Dropping the callback means nothing can start a scan through a destroyed activity.
        if (Skaner.uruchom != null) Skaner.uruchom = null // nie zostawiaj callbacku po zniszczeniu aktywności
        super.onDestroy()
    }
}
