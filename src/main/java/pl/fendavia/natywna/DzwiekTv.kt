/*
 * Captures only the audio this app's own UID plays, through a MediaProjection, as 16-bit stereo 48
 * kHz PCM. It hands each 960-byte frame, behind a 5-byte header, to `cel`. `start` passes the
 * consent result to onStartCommand. onStartCommand enters the foreground, builds the projection
 * and recorder, then starts a reader thread running `petla`. The volatile `trwa` flag is written
 * on the main thread and read by that thread, and it stops the loop. `koniec` releases everything
 * and posts `naKoniec` to the UI thread.
 */
package pl.fendavia.natywna

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import pl.fendavia.lacze.ObrazPakiet

/** Usługa przechwytująca dźwięk przeglądarki (tylko własne UID aplikacji)
 *  i oddająca go pakietami PCM 48 kHz stereo do `cel`. */
class DzwiekTv : Service() {
    companion object {
        /** Odbiorca pakietu dźwięku: bufor (nagłówek + PCM) i jego długość. */
        @Volatile var cel: ((ByteArray, Int) -> Unit)? = null
        /** Wywoływane na wątku UI po starcie przechwytywania. */
        @Volatile var naStart: (() -> Unit)? = null
        /** Wywoływane na wątku UI po zakończeniu przechwytywania. */
        @Volatile var naKoniec: (() -> Unit)? = null
        /** Czy przechwytywanie trwa. */
        @Volatile var dziala = false
            private set
        @Volatile var statyTekst = ""

        /**
         * The extras "kod" and "dane" are read back in onStartCommand; startForegroundService
         * obliges the service to call startForeground, which happens before the projection is
         * requested.
         */
        fun start(ctx: Context, kod: Int, dane: Intent) {
            val it = Intent(ctx, DzwiekTv::class.java).putExtra("kod", kod).putExtra("dane", dane)
            ctx.startForegroundService(it)
        }
        /**
         * This leads to onDestroy, which releases the recorder and projection only if `koniec` has
         * not already done so.
         */
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, DzwiekTv::class.java)) }

        private const val KANAL = "przegladarka_tv_dzwiek"
        private const val ID = 7
        private const val NAGLOWEK = 5         // bajty nagłówka przed PCM
        /**
         * 960 bytes is 240 stereo frames of 4 bytes each, so one packet carries 5 ms of audio at
         * 48 kHz.
         */
        private const val BAJTY = 960          // bajty PCM w jednym pakiecie
        /** Pakiety są wysyłane tylko przed tą chwilą (uptimeMillis). */
        @Volatile var graDo = 0L
    }

    private val ui = Handler(Looper.getMainLooper())
    private var projekcja: MediaProjection? = null
    private var nagr: AudioRecord? = null
    @Volatile private var trwa = false

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flagi: Int, id: Int): Int {
        // onStartCommand runs again for each startForegroundService call, so a second start while
        // capturing is ignored.
        if (trwa) return START_NOT_STICKY            // podwójny start → JEDEN capture
        // A null intent or an API level below 29 cannot capture playback, so the service tears
        // down at once; `koniec` still posts `naKoniec` because no projection exists.
        if (intent == null || Build.VERSION.SDK_INT < 29) { koniec(); return START_NOT_STICKY }
        try {
            // FGS najpierw — projekcja wymaga czynnej usługi typu projection.
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(
                    NotificationChannel(KANAL, tr("Dźwięk przeglądarki na TV", "Browser sound on TV"),
                        NotificationManager.IMPORTANCE_LOW)
                )
            val tap = PendingIntent.getActivity(this, 0,
                Intent(this, PrzegladarkaTv::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE)
            val not = Notification.Builder(this, KANAL)
                .setContentTitle(tr("Dźwięk strony gra z telewizora", "Page sound is playing on the TV"))
                .setContentText(tr("Tylko dźwięk przeglądarki BoberRemote, bez ekranu i mikrofonu", "Only the BoberRemote browser sound, no screen or microphone"))
                .setSmallIcon(android.R.drawable.ic_media_play).setContentIntent(tap).setOngoing(true).build()
            startForeground(ID, not, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // `error` throws IllegalStateException, which the catch below turns into `koniec`.
            val dane = intent.getParcelableExtra<Intent>("dane") ?: error("brak zgody")
            val mp = mgr.getMediaProjection(intent.getIntExtra("kod", 0), dane) ?: error("brak projekcji")
            // The callback runs on the main-thread handler, so a system-initiated stop reaches
            // `koniec` on the UI thread.
            mp.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.i("OBRAZ-NAD", "dźwięk: system zatrzymał przechwytywanie")
                    koniec()
                }
            }, ui)
            projekcja = mp
            val cfg = AudioPlaybackCaptureConfiguration.Builder(mp)
                .addMatchingUid(Process.myUid())      // TYLKO przeglądarka BoberRemote
                .build()
            val fmt = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(ObrazPakiet.DZW_HZ)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            // The recorder buffer is the system minimum or 3840 bytes (four packets), whichever is
            // larger.
            val minBuf = AudioRecord.getMinBufferSize(ObrazPakiet.DZW_HZ, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT)
            // Surowy PCM wprost z przechwytywania, bez kodeka.
            val rec = AudioRecord.Builder().setAudioFormat(fmt)
                .setBufferSizeInBytes(maxOf(minBuf, BAJTY * 4))
                .setAudioPlaybackCaptureConfig(cfg).build()
            rec.startRecording()
            nagr = rec
            // Both flags are set before the thread starts, otherwise `petla` would see `trwa`
            // false and return immediately.
            trwa = true
            dziala = true
            Thread({ petla(rec) }, "przegladarka-dzwiek").start()
            Log.i("OBRAZ-NAD", "dźwięk: przechwytuję (bufor min $minBuf B)")
            ui.post { naStart?.invoke() }
        } catch (e: Exception) {
            Log.w("OBRAZ-NAD", "dźwięk: ${e.javaClass.simpleName}")
            koniec()
        }
        return START_NOT_STICKY
    }

    private fun petla(rec: AudioRecord) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        // One array is reused: header at offsets 0 to 4, PCM from offset 5, so `cel` sees its
        // contents overwritten by the next frame after it returns.
        val bufor = ByteArray(NAGLOWEK + BAJTY)
        var statT = SystemClock.uptimeMillis()
        var seq = 0L          // numer pakietu, zawija się na 32 bitach
        var liczepak = 0      // statystyka OSD
        while (trwa) {
            // Pełna ramka PCM, wczytywana za nagłówkiem pakietu.
            var n = 0
            // Partial reads accumulate until a full frame; a zero result breaks without waiting,
            // while a negative error code sleeps 5 ms first.
            while (n < BAJTY && trwa) {
                val r = rec.read(bufor, NAGLOWEK + n, BAJTY - n)
                if (r <= 0) { if (r < 0) SystemClock.sleep(5); break }
                n += r
            }
            // An incomplete frame is discarded and reading restarts at offset 0.
            if (n < BAJTY) continue
            val now = SystemClock.uptimeMillis()
            val c = cel
            // Frames read while no receiver is set or after `graDo` are dropped without advancing
            // `seq`.
            if (c != null && now < graDo) {
                ObrazPakiet.dzwiekNaglowek(bufor, seq)
                c(bufor, NAGLOWEK + BAJTY)
                // The counter wraps modulo 2^32, so 0xffffffff is followed by 0.
                seq = (seq + 1) and 0xffffffffL
                liczepak++
            }
            // Roughly once a second the count is published and reset; with every frame sent this
            // reads about 200 pak/s.
            if (now - statT >= 1000) {
                statyTekst = "dźwięk $liczepak pak/s"
                liczepak = 0
                statT = now
            }
        }
    }

    private fun koniec() {
        // Records whether capture was running before this call, to decide whether to report the
        // end.
        val byl = trwa || dziala
        trwa = false
        dziala = false
        try { nagr?.stop() } catch (_: Exception) {}
        try { nagr?.release() } catch (_: Exception) {}
        nagr = null
        val mp = projekcja
        projekcja = null
        try { mp?.stop() } catch (_: Exception) {}
        statyTekst = ""
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        // The resulting onDestroy finds `trwa` false and `projekcja` null, so its cleanup block is
        // skipped.
        stopSelf()
        // Reported after a running capture or a start that never obtained a projection; skipped
        // when a projection was obtained but recording never began.
        if (byl || mp == null) ui.post { naKoniec?.invoke() }
    }

    override fun onDestroy() {
        if (trwa || projekcja != null) {
            trwa = false
            dziala = false
            try { nagr?.stop() } catch (_: Exception) {}
            try { nagr?.release() } catch (_: Exception) {}
            try { projekcja?.stop() } catch (_: Exception) {}
            nagr = null
            projekcja = null
        }
        super.onDestroy()
    }
}
