/*
 * Receives desktop sound from the computer over a WebSocket and reconnects with delays taken from
 * DzwiekPulpitu.odstep. It connects only for a wariant in which DzwiekPulpitu.telefonGra holds,
 * and only after ustaw accepts it. A text message selects the codec, which decides whether later
 * binary messages are checked as Opus frames or as PCM packets before they reach Zdarzenia. As in
 * the dictation channel, stop bumps pokolenie, so callbacks and retry threads of older sockets do
 * nothing.
 */
package pl.fendavia.lacze

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Kanał dźwięku z komputera: WebSocket z paczkami PCM albo klatkami Opusa,
 * ponawiany z odstępem liczonym przez [DzwiekPulpitu.odstep].
 */
internal class DzwiekKanal(
    val wariant: String,
    private val ustaw: (String) -> Boolean,
    private val otworz: (WebSocketListener) -> Pair<WebSocket, String>?,
    private val zlyPin: (String?) -> Unit,
    private val zd: Zdarzenia,
) {
    interface Zdarzenia {
        fun gra(gra: Boolean)
        /** Paczka dźwięku, która przeszła sprawdzenie. */
        fun paczka(b: ByteArray, n: Int)
        /** Klatka Opusa; domyślnie pomijana. */
        fun opus(b: ByteArray, n: Int) {}
    }

    @Volatile private var dziala = false
    @Volatile private var ws: WebSocket? = null
    /**
     * Retry count passed to DzwiekPulpitu.odstep. Each scheduled retry increments it, and it is
     * reset to 0 once the server names a codec.
     */
    @Volatile private var proby = 0
    /** Kolejne połączenia i ponowienia porównują pokolenie, podobnie jak u dyktowania. */
    @Volatile private var pokolenie = 0

    fun start() {
        val moje: Int
        synchronized(this) {
            if (dziala) return
            dziala = true
            moje = pokolenie
        }
        // Connecting runs on a daemon thread, so ustaw and otworz do not run on the caller's
        // thread when start is called.
        Thread {
            if (moje != pokolenie) return@Thread
            polacz()
        }.apply { isDaemon = true }.start()
    }

    fun stop() {
        val stary: WebSocket?
        synchronized(this) {
            dziala = false
            pokolenie++
            stary = ws
            ws = null
        }
        stary?.close(1000, null)
        zd.gra(false)
    }

    private fun ponowPozniej(moje: Int) {
        val odstep = DzwiekPulpitu.odstep(proby++)
        Thread {
            Thread.sleep(odstep)
            if (moje == pokolenie) polacz()
        }.apply { isDaemon = true }.start()
    }

    private fun polacz() {
        val moje: Int
        synchronized(this) {
            if (!dziala) return
            moje = pokolenie
        }
        // Łączymy się tylko w wariancie, w którym telefon gra dźwięk pulpitu.
        if (!DzwiekPulpitu.telefonGra(wariant)) return
        // Without telefonGra the method returns with no retry, while a failed ustaw schedules one.
        // The generation is checked again afterwards, so a stop during ustaw does not go on to
        // open a socket.
        if (!ustaw(wariant)) { ponowPozniej(moje); return }
        if (moje != pokolenie) return

        var wyslanyPin = ""
        var kodek: String? = null
        val utworzone = otworz(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Texts longer than 500 characters are ignored. A null kodek reports silence
                // through gra(false) and sends later binary data down the PCM path.
                if (moje != pokolenie || text.length > 500) return
                // Tekst niesie wybrany kodek; od niego zależy, jak traktowane są paczki binarne.
                kodek = DzwiekPulpitu.kodek(text)
                val cos = kodek != null
                if (cos) proby = 0
                zd.gra(cos)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary messages larger than 19201 bytes are dropped unread. When kodek is "opus"
                // the frame goes to opus. Otherwise, including before any text has arrived, it
                // goes through the PCM check to paczka.
                if (moje != pokolenie || bytes.size > DzwiekPulpitu.PACZKA_MAX) return
                val a = bytes.toByteArray()
                if (kodek == "opus") {
                    if (DzwiekPulpitu.opusOk(a, a.size)) zd.opus(a, a.size)
                } else if (DzwiekPulpitu.paczkaOk(a, a.size)) {
                    zd.paczka(a, a.size)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 1008 z powodem 401 oznacza odrzucony PIN.
                if (code == 1008 && reason == "401") zlyPin(wyslanyPin)
                webSocket.close(1000, null)
                // DzwiekPulpitu.ponowic decides from the close code whether to retry, while
                // failures always retry.
                koniec(DzwiekPulpitu.ponowic(code))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                koniec(true)
            }

            private var zakonczone = false

            private fun koniec(ponow: Boolean) {
                synchronized(this) {
                    if (moje != pokolenie || zakonczone) return
                    zakonczone = true
                }
                ws = null
                zd.gra(false)
                if (ponow) ponowPozniej(moje)
            }
        })
        if (utworzone == null) { ponowPozniej(moje); return }
        val (nowy, pin) = utworzone
        wyslanyPin = pin

        synchronized(this) {
            // If stop ran while otworz was working, the new socket is closed and not stored, so it
            // is not left open after stop.
            if (moje != pokolenie) { nowy.close(1000, null); return }
            ws = nowy
        }
    }

    companion object {
        const val PONOW_MS = 1_500L
    }
}
