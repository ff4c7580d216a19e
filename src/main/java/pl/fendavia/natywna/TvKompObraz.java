/*
 * Plays video and audio from a WebSocket connection. start runs the komp-ws thread (petla and
 * polaczenie), which sends a JSON request and then receives messages: text messages update the
 * mode, audio and the screen, packets starting with 'A' go to glosnik, and other binary messages
 * become frames through TvKlatkiH264. obraz places each frame in a queue under blokada. MediaCodec
 * callbacks on the komp-dek thread announce free input buffers, pompuj pairs them with queued
 * frames, and outputs are rendered to pow at most once per pokazCoNs. A once-per-second Runnable
 * on the same thread reports statistics, a Zator makes petla reconnect with backoff, and NieDaSie
 * ends playback.
 */
package pl.fendavia.natywna;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Obraz i dźwięk z WebSocketu /api/tv/ws: klatki H.264 (mp4 albo surowy
 * Annex B) wyciąga TvKlatkiH264, dekoduje je MediaCodec na podanej
 * powierzchni, a dźwięk PCM idzie do KompGlosnik.
 */
public final class TvKompObraz {

    private static final String TAG = "BP-KOMP";
    /**
     * Passed to the TvWsKlient constructor for each new connection.
     */
    private static final int LACZENIE_MS = 6000;
    /**
     * Read timeout set after the request is sent.
     */
    private static final int CISZA_MS = 60_000;
    /**
     * 16 MiB cap on the bytes of frames waiting in kolejka.
     */
    private static final long KOLEJKA_BAJTY_MAX = 16 << 20;
    /**
     * Congestion threshold, used both for frames waiting in kolejka and for frames sent to the
     * codec that have not yet produced output.
     */
    private static final int ZATOR_KLATEK = 24;
    /**
     * More Zator reconnects than this within one minute end playback.
     */
    private static final int ZATORY_MAX = 5;
    private static final int TEKSTY_NA_S = 10;

    private final String host;
    private final int port;
    private final boolean szyfr;
    private final String klucz;
    private final Surface pow;
    private final Ekran ekran;

    /**
     * tekst is called on the WebSocket thread, while rozmiar and staty are called on the komp-dek
     * thread; koniec is called once from petla, with true when the stream was judged unplayable.
     */
    public interface Ekran {
        void rozmiar(int w, int h);

        void tekst(String ramka);

        void staty(String tekst);

        void koniec(boolean recznie);
    }

    private final HandlerThread watekDek = new HandlerThread("komp-dek");
    /**
     * Set in start; before that, wyslij's post throws and the exception is swallowed.
     */
    private Handler dekH;
    private Thread watek;
    /**
     * Read without the lock by both threads and the codec callbacks; stop sets it to false first.
     */
    private volatile boolean dziala;
    private volatile TvWsKlient ws;

    /** wysyła tekst przez bieżące połączenie WS (na wątku dekH) */
    void wyslij(String json) {
        // Copies ws into a local variable so that a later reset to null cannot affect the posted
        // task; sending on dekH keeps the caller from ever waiting on the socket.
        TvWsKlient w = ws;
        if (w != null) {
            try { dekH.post(() -> { try { w.wyslijTekst(json); } catch (Exception ignore) { } }); }
            catch (Exception ignore) { }
        }
    }

    // stan dekodera — wszystko pod "synchronized (blokada)": callbacki
    // MediaCodec i pętla WS to różne wątki
    private final Object blokada = new Object();
    /**
     * Null while no decoder is open; callbacks compare their codec with this field, so events from
     * a decoder already closed are dropped.
     */
    private MediaCodec dekoder;
    private String dekTryb = "";
    private String tryb = "";
    /**
     * Per-second counters reset by staty: frames received, outputs decoded, outputs rendered,
     * congestion events and bytes received; sDekSuma adds up decode latency in units of 100 µs.
     */
    private int sWe, sWy, sPok, sZator, sBajty;
    private long sDekSuma;
    // po zamknięciu dekodera czekamy na klatkę kluczową
    private boolean czekaNaKlucz = true;
    /**
     * Frames queued into the current decoder and outputs received from it; their difference is the
     * number of frames still in the codec.
     */
    private int weRazem, wyRazem;
    /**
     * Counts failed opens and codec errors, and is reset by every successful output; it triggers
     * NieDaSie at 3.
     */
    private int dekBledy;
    private int obrazW, obrazH;
    /**
     * Frames waiting for an input buffer, input buffer indices the codec has announced, and the
     * queue time (nanoTime) keyed by presentation time in µs.
     */
    private final ArrayDeque<Czeka> kolejka = new ArrayDeque<>();
    private final ArrayDeque<Integer> wolne = new ArrayDeque<>();
    private final HashMap<Long, Long> wlozono = new HashMap<>();
    private long kolejkaBajty;
    /**
     * Never reset, so every frame gets a unique presentation time, even across decoders.
     */
    private long nrKlatki;
    private long ostPokaz;
    // minimalny odstęp między klatkami pokazywanymi na ekranie (0 = każda)
    static volatile long pokazCoNs;
    private final KompGlosnik glosnik = new KompGlosnik();
    private final Runnable staty = new Runnable() {
        @Override
        public void run() {
            // Once stop has set dziala to false, the Runnable stops rescheduling itself.
            if (!dziala) return;
            String s;
            synchronized (blokada) {
                if (sWe != 0 || sWy != 0) {
                    // Average decode time in ms is (sDekSuma / sWy) / 10.0; for example, a sum of
                    // 1200 over 30 outputs gives 40 units of 100 µs, or 4.0 ms. The bit rate is
                    // the bytes of one second × 8 / 1000.
                    s = String.format(Locale.ROOT,
                            "%d kl/s \u00b7 %d\u00d7%d \u00b7 %d kbit/s \u00b7 dekoder %.1f ms%s \u00b7 natywnie %s",
                            sWy, obrazW, obrazH, sBajty * 8 / 1000,
                            sWy > 0 ? (sDekSuma / sWy) / 10.0 : 0.0,
                            sZator > 0 ? " \u00b7 zator " + sZator : "",
                            tryb);
                } else s = "";
                if (sWe != sWy && !s.isEmpty()) s += " (przysz\u0142o " + sWe + ")";
                if (sPok != sWy && !s.isEmpty()) s += " \u00b7 na ekran " + sPok;
                // Clearing the counters under the lock makes each report cover exactly one
                // interval.
                sPok = sZator = sBajty = sWy = sWe = 0;
                sDekSuma = 0;
            }
            // The audio part is added outside blokada.
            s += glosnik.staty();
            if (!s.isEmpty()) {
                Log.i(TAG, s);
                ekran.staty(s);
            }
            dekH.postDelayed(this, 1000);
        }
    };

    TvKompObraz(String host, int port, boolean szyfr, String klucz, Surface pow, Ekran ekran) {
        this.host = host;
        this.port = port;
        this.szyfr = szyfr;
        this.klucz = klucz;
        this.pow = pow;
        this.ekran = ekran;
    }

    /**
     * dziala must be true before the threads start or petla exits at once; getLooper waits until
     * the HandlerThread is running. A Thread can be started only once, so each instance is started
     * once.
     */
    void start() {
        dziala = true;
        watekDek.start();
        dekH = new Handler(watekDek.getLooper());
        dekH.postDelayed(staty, 1000);
        watek = new Thread(this::petla, "komp-ws");
        watek.start();
    }

    /**
     * dziala is cleared first, so the loop, obraz and staty all stop acting. The codec is detached
     * under the lock, where zamknijDekoder then only clears the queues, and it is stopped and
     * released after the lock is left.
     */
    void stop() {
        dziala = false;
        MediaCodec dc;
        synchronized (blokada) {
            dc = dekoder;
            dekoder = null;
            zamknijDekoder();
        }
        if (dc != null) {
            try { dc.stop(); } catch (Exception ignore) { }
            try { dc.release(); } catch (Exception ignore) { }
        }
        glosnik.stop();
        watekDek.quitSafely();
        // zamknięcie gniazda i przerwanie pętli na osobnym wątku, żeby stop() wracał od razu
        final TvWsKlient w = ws;
        final Thread wf = watek;
        new Thread(() -> {
            if (w != null) w.zamknij();
            // The interrupt also wakes the backoff sleep in petla.
            if (wf != null) wf.interrupt();
        }, "komp-stop").start();
    }

    /**
     * The loop repeats only after a Zator; a normal return from polaczenie or any other exception
     * ends playback.
     */
    private void petla() {
        boolean nieDaSie = false;
        try {
            while (dziala) {
                try {
                    polaczenie();
                    break;
                } catch (Zator z) {
                    // zatory liczone w oknie minuty; po ZATORY_MAX rezygnujemy
                    final long teraz = System.currentTimeMillis();
                    // zatorOd starts at 0, so the first Zator always opens a new one-minute
                    // window.
                    if (teraz - zatorOd > 60_000) {
                        zatorOd = teraz;
                        zatory = 0;
                    }
                    if (++zatory > ZATORY_MAX) {
                        throw new NieDaSie();
                    }
                    Log.i(TAG, "zator " + zatory + ": \u0142\u0105cz\u0119 od nowa");
                    // The backoff is 500 << min(zatory, 4) ms, capped at 8000: 1000, 2000, 4000,
                    // 8000 and again 8000 ms; a sixth Zator within the minute throws NieDaSie.
                    Thread.sleep(Math.min(8000, 500L << Math.min(zatory, 4)));
                }
            }
        } catch (NieDaSie e) {
            nieDaSie = true;
        } catch (Exception e) {
            if (dziala) Log.i(TAG, "po\u0142\u0105czenie: " + e.getClass().getSimpleName());
        } finally {
            final TvWsKlient wf = ws;
            ws = null;
            if (wf != null) wf.zamknij();
            // koniec is reported only when the connection ended by itself, not after stop.
            if (dziala) ekran.koniec(nieDaSie);
        }
    }

    private void polaczenie() throws Exception {
        final TvWsKlient w =
                new TvWsKlient(host, port, szyfr, "/api/tv/ws", LACZENIE_MS);
        // ws is published before dziala is checked, so a stop running at the same time either sees
        // and closes this client or is detected here.
        ws = w;
        if (!dziala) {
            w.zamknij();
            return;
        }
        // The request asks for mp4 video and PCM audio; the server's reply containing "wideo"
        // decides the actual mode.
        w.wyslijTekst(new JSONObject()
                .put("klucz", klucz).put("wideo", true).put("surowe", false)
                .put("dzwiek", "pcm")
                .toString());
        // limit ciszy: martwe łącze kończy się wyjątkiem zamiast wisieć
        w.czasCzytania(CISZA_MS);
        final TvKlatkiH264 klatki = new TvKlatkiH264();
        // A one-element array, so the anonymous Odbiorca can change it.
        final boolean[] surowe = {false}; // true: surowy Annex B, false: mp4
        teksty = 0;
        // Any decoder from a previous connection is closed, and the next frame used must be a key
        // frame.
        synchronized (blokada) {
            zamknijDekoder();
            czekaNaKlucz = true;
        }
        try {
            w.czytaj(new TvWsKlient.Odbiorca() {
                @Override
                public void tekst(String tekst) throws Exception {
                    // Text messages over 4000 characters are ignored.
                    if (tekst.length() > 4000) return;
                    JSONObject j;
                    try {
                        j = new JSONObject(tekst);
                    } catch (Exception e) {
                        return;
                    }
                    if (j.has("wideo")) {
                        surowe[0] = j.optBoolean("surowe", false);
                        tryb = surowe[0] ? "h264" : "mp4";
                        synchronized (blokada) {
                            zamknijDekoder(); // nowy tryb — czysty start
                            czekaNaKlucz = true;
                        }
                    }
                    if (j.has("dzwiek")) {
                        final JSONObject d = j.optJSONObject("dzwiek");
                        // Audio is enabled only for PCM at 48000 Hz with 2 channels, and is
                        // disabled in every other case.
                        final boolean pcm = d != null && "pcm".equals(d.optString("kodek"))
                                && d.optInt("hz") == 48000 && d.optInt("kanaly") == 2;
                        glosnik.wlacz(pcm && dziala);
                    }
                    // A "tryb" of "klatki" is treated as a stream that cannot be played.
                    if ("klatki".equals(j.optString("tryb"))) throw new NieDaSie();
                    // co najwyżej TEKSTY_NA_S wiadomości na sekundę idzie do ekranu
                    final long teraz = System.currentTimeMillis();
                    // Example: of 15 messages within one second, the first 10 reach ekran.tekst.
                    if (teraz - tekstyOd >= 1000) {
                        tekstyOd = teraz;
                        teksty = 0;
                    }
                    if (++teksty <= TEKSTY_NA_S) ekran.tekst(tekst);
                }

                @Override
                public void binarna(byte[] b, int dl) throws Exception {
                    if (dl < 2) return;
                    // 'A' na początku: paczka dźwięku
                    if (b[0] == 'A') {
                        if (dziala) glosnik.paczka(b, dl);
                        return;
                    }
                    final TvKlatkiH264.Klatka k;
                    if (surowe[0]) {
                        k = TvKlatkiH264.zAnnexB(b, dl);
                    } else if (TvKlatkiH264.poczatekMp4(b, dl)) {
                        if (!klatki.poczatek(b, dl)) throw new NieDaSie();
                        return;
                    } else {
                        k = klatki.zMp4(b, dl);
                    }
                    // The full message length feeds the bit rate, and the raw flag decides whether
                    // congestion reconnects.
                    if (k != null) obraz(k, dl, surowe[0]);
                }
            });
        } finally {
            // Runs on every exit from czytaj, including exceptions, so the socket and audio never
            // outlive the connection.
            ws = null;
            w.zamknij();
            glosnik.stop();
        }
    }

    private long zatorOd;
    private int zatory;
    private int teksty;
    private long tekstyOd;

    /**
     * Every frame is counted as received, including frames later dropped.
     */
    private void obraz(TvKlatkiH264.Klatka k, int dl, boolean orig) throws Exception {
        synchronized (blokada) {
            if (!dziala) return;
            sWe++;
            sBajty += dl;
            // After a reset, frames that are not key frames are dropped until an IDR arrives,
            // since they cannot be decoded on their own.
            if (czekaNaKlucz && !k.klucz) return;
            // The decoder opens lazily, on the first key frame used.
            if (dekoder == null) {
                if (!otworzDekoder()) {
                    if (++dekBledy >= 3) throw new NieDaSie();
                    czekaNaKlucz = true;
                    return;
                }
            }
            // Congestion exists when more than 24 frames wait in kolejka, when the frame would
            // push the queued bytes past 16 MiB, or when a frame that is not a key frame arrives
            // while more than 24 frames are in the codec (for example weRazem 40, wyRazem 10).
            if (kolejka.size() > ZATOR_KLATEK
                    || kolejkaBajty + k.dane.length > KOLEJKA_BAJTY_MAX
                    || !k.klucz && weRazem - wyRazem > ZATOR_KLATEK) {
                sZator++;
                zamknijDekoder();
                czekaNaKlucz = true;
                // Only raw Annex B mode reconnects; in mp4 mode the decoder is reset and the next
                // key frame reopens it.
                if (orig) throw new Zator();
                return;
            }
            czekaNaKlucz = false;
            kolejka.add(new Czeka(k, ++nrKlatki));
            kolejkaBajty += k.dane.length;
            pompuj();
        }
    }

    /**
     * Pairs a frame with the sequence number from which pompuj derives its presentation time.
     */
    private static final class Czeka {
        final TvKlatkiH264.Klatka k;
        final long nr;

        Czeka(TvKlatkiH264.Klatka k, long nr) {
            this.k = k;
            this.nr = nr;
        }
    }

    /** kolejka dekodera zapchana: połączenie od nowa */
    private static final class Zator extends Exception {
    }

    /** tego strumienia nie da się tu odtworzyć */
    private static final class NieDaSie extends Exception {
    }

    /**
     * The 1920×1080 size is nominal; the maximum dimensions let the codec prepare for streams up
     * to 3840×2160, and each input buffer must hold up to 2 MiB.
     */
    private static MediaFormat formatDekodera(int proba) {
        final MediaFormat f = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 << 20);
        f.setInteger(MediaFormat.KEY_MAX_WIDTH, 3840);
        f.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2160);
        if (proba >= 1) return f;
        // pierwsza próba: tryb niskiego opóźnienia
        f.setInteger(MediaFormat.KEY_PRIORITY, 0);
        if (Build.VERSION.SDK_INT >= 30) {
            f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        f.setInteger("vdec-lowlatency", 1);
        f.setInteger("vendor.low-latency.enable", 1);
        return f;
    }

    /** najpierw dekoder w trybie niskiego opóźnienia, potem zwykły */
    private boolean otworzDekoder() {
        for (int proba = 0; proba <= 1; proba++) {
            MediaCodec d = null;
            try {
                d = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                final String nazwa = d.getName();
                // Callbacks are delivered on dekH; in asynchronous mode, setCallback must come
                // before configure.
                d.setCallback(new MediaCodec.Callback() {
                    @Override
                    public void onInputBufferAvailable(MediaCodec c, int i) {
                        synchronized (blokada) {
                            // Saves the free buffer index, then fills it if a frame is waiting.
                            if (c != dekoder) return;
                            wolne.add(i);
                            pompuj();
                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec c, int i,
                                                        MediaCodec.BufferInfo info) {
                        synchronized (blokada) {
                            if (c != dekoder) return;
                            final long zegar = pokazCoNs;
                            final long teraz = System.nanoTime();
                            final boolean pokaz = zegar == 0
                                    || teraz - ostPokaz >= zegar;
                            if (pokaz) {
                                ostPokaz = teraz;
                                sPok++;
                            }
                            try {
                                // true renders the buffer to the surface, while false discards it;
                                // if the release fails, the output is not counted.
                                c.releaseOutputBuffer(i, pokaz);
                            } catch (Exception e) {
                                return;
                            }
                            final Long w = wlozono.remove(info.presentationTimeUs);
                            sWy++;
                            wyRazem++;
                            dekBledy = 0;
                            if (w != null) {
                                // Latency in units of 100 µs; for example, 4.2 ms = 4_200_000 ns /
                                // 100_000 = 42.
                                sDekSuma += (System.nanoTime() - w) / 100_000;
                            }
                        }
                    }

                    @Override
                    public void onError(MediaCodec c, MediaCodec.CodecException e) {
                        Log.w(TAG, "dekoder: b\u0142\u0105d " + e.getErrorCode());
                        synchronized (blokada) {
                            // Decode errors count toward dekBledy like failed opens, so a mix of
                            // errors and failed opens also reaches the limit of 3.
                            if (c != dekoder) return;
                            zamknijDekoder();
                            czekaNaKlucz = true;
                            dekBledy++;
                        }
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec c, MediaFormat f) {
                        int szer = f.getInteger(MediaFormat.KEY_WIDTH);
                        int wys = f.getInteger(MediaFormat.KEY_HEIGHT);
                        if (f.containsKey("crop-right") && f.containsKey("crop-left")) {
                            // Crop bounds are inclusive: crop-right 1919 and crop-left 0 give
                            // 1920, and crop-bottom 1079 gives 1080 even when the coded height is
                            // 1088.
                            szer = f.getInteger("crop-right") - f.getInteger("crop-left") + 1;
                        }
                        if (f.containsKey("crop-bottom") && f.containsKey("crop-top")) {
                            wys = f.getInteger("crop-bottom") - f.getInteger("crop-top") + 1;
                        }
                        synchronized (blokada) {
                            obrazW = szer;
                            obrazH = wys;
                        }
                        if (szer > 0 && wys > 0) ekran.rozmiar(szer, wys);
                    }
                }, dekH);
                d.configure(formatDekodera(proba), pow, null, 0);
                // otworzDekoder runs under blokada, so callbacks triggered by start wait for the
                // lock and then find dekoder already set to this codec.
                dekoder = d;
                weRazem = wyRazem = 0;
                d.start();
                dekTryb = proba == 0 ? "szybki" : "zwyk\u0142y";
                Log.i(TAG, "dekoder " + nazwa + " tryb " + dekTryb);
                return true;
            } catch (Exception e) {
                // After a failure, the next attempt uses the plain format without low-latency
                // keys.
                dekoder = null;
                Log.w(TAG, "dekoder pr\u00f3ba " + proba + ": " + e.getClass().getSimpleName());
                if (d != null) {
                    try { d.release(); } catch (Exception ignore) { }
                }
            }
        }
        return false;
    }

    /**
     * Callers hold blokada; buffer indices and timestamps belong to the closed codec, so they are
     * discarded with it, while nrKlatki keeps counting.
     */
    private void zamknijDekoder() {
        final MediaCodec d = dekoder;
        dekoder = null;
        if (d != null) {
            try { d.stop(); } catch (Exception ignore) { }
            try { d.release(); } catch (Exception ignore) { }
        }
        kolejka.clear();
        wolne.clear();
        wlozono.clear();
        kolejkaBajty = 0;
    }

    private void pompuj() {
        // Frames and free buffers are both taken in FIFO order, and the loop stops as soon as
        // either runs out.
        while (dekoder != null && !kolejka.isEmpty() && !wolne.isEmpty()) {
            final Czeka ww = kolejka.poll();
            final int i = wolne.poll();
            final byte[] dane = ww.k.dane;
            kolejkaBajty -= dane.length;
            try {
                final ByteBuffer b = dekoder.getInputBuffer(i);
                if (b == null || dane.length > b.capacity()) {
                    // klatka nie mieści się w buforze: pusty wpis i czekamy na klucz
                    dekoder.queueInputBuffer(i, 0, 0, 0, 0);
                    czekaNaKlucz = true;
                    continue;
                }
                ((Buffer) b).clear();
                b.put(dane);
                // Example: frame 7 gets 7000 µs; the codec returns this value in
                // info.presentationTimeUs, where it finds the matching wlozono entry.
                final long us = ww.nr * 1000L; // czas prezentacji z numeru klatki
                // Outputs that never arrive would leave entries behind, so the map is emptied once
                // it exceeds 64 entries.
                if (wlozono.size() > 64) wlozono.clear();
                wlozono.put(us, System.nanoTime());
                weRazem++;
                dekoder.queueInputBuffer(i, 0, dane.length, us,
                        ww.k.klucz ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            } catch (Exception e) {
                Log.w(TAG, "pompuj: " + e.getClass().getSimpleName());
                return;
            }
        }
    }
}
