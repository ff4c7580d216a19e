/*
 * Keeps one dictation WebSocket to the computer open while started. start and each retry call
 * polacz, which asks otworz for a socket and its PIN and installs a listener bound to the current
 * generation number. stop bumps pokolenie, so listeners and retry threads of older sockets do
 * nothing. Server JSON messages become Zdarzenia calls, while nagrywaj, dzwiek, koniec and anuluj
 * send commands and audio over whatever socket ws holds. The channel counts as connected only
 * after the server's "ok" message sets polaczony.
 */
package pl.fendavia.lacze

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Kanał dyktowania: jedno połączenie WebSocket do komputera, ponawiane po zerwaniu.
 * Każde połączenie ma swoje pokolenie; zdarzenia ze starszych pokoleń są pomijane.
 */
internal class DyktKanal(
    private val otworz: (WebSocketListener) -> Pair<WebSocket, String>?,
    private val zlyPin: (String?) -> Unit,
    private val zd: Zdarzenia,
) {
    interface Zdarzenia {
        fun stan(polaczony: Boolean, gotowy: Boolean, opis: String)
        fun wynik(tekst: String, blad: String, msKomputer: Int, uciete: Boolean, koniec: Boolean)
        fun podglad(tekst: String) {}
    }

    @Volatile private var dziala = false
    /**
     * Generation counter, incremented under the lock by stop. A listener or retry thread whose
     * captured value no longer matches it does nothing.
     */
    @Volatile private var pokolenie = 0

    @Volatile
    var polaczony = false
        private set

    @Volatile private var ws: WebSocket? = null

    fun start() {
        // The lock makes a second start a no-op while running. polacz then runs on the caller's
        // thread, outside the lock.
        synchronized(this) {
            if (dziala) return
            dziala = true
        }
        polacz()
    }

    fun stop() {
        synchronized(this) {
            dziala = false
            // Bumping the generation before closing makes the old socket's onClosing and any
            // pending retry ignore this stop instead of reporting it or reconnecting.
            pokolenie++
        }
        polaczony = false
        ws?.close(1000, null)
        ws = null
    }

    /** Rozpoczęcie nagrania. Zwraca false, gdy nie ma połączenia albo wysłanie się nie udało. */
    fun nagrywaj(ciagly: Boolean = false, angielski: Boolean = false): Boolean {
        val w = ws ?: return false
        // ws is set as soon as otworz returns, but polaczony only after the server's "ok", so
        // recording cannot start on an unconfirmed socket.
        if (!polaczony) return false
        return w.send("""{"t":"start","ciagly":$ciagly,"jezyk":"${if (angielski) "en" else "pl"}"}""")
    }

    /** Wysyła dźwięk w ramkach po najwyżej [RAMKA] bajtów. */
    fun dzwiek(b: ByteArray, n: Int) {
        val w = ws ?: return
        var i = 0
        // For example, n = 7000 gives frames of 3200, 3200 and 600 bytes, and n = 0 sends nothing.
        // Only the first n bytes of b are read.
        while (i < n) {
            val c = minOf(RAMKA, n - i)
            w.send(b.toByteString(i, c))
            i += c
        }
    }

    fun koniec(enter: Boolean) {
        ws?.send("""{"t":"koniec","enter":$enter}""")
    }

    fun anuluj() {
        ws?.send("""{"t":"anuluj"}""")
    }

    private fun polacz() {
        val moje: Int
        synchronized(this) {
            if (!dziala) return
            moje = pokolenie
        }
        var wyslanyPin = ""
        var zamkniety = false
        val sluchacz = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Messages from a socket replaced after stop are dropped. Unparsable JSON and
                // unknown "t" values are ignored.
                if (moje != pokolenie) return
                val o = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (o.optString("t")) {
                    "gotowy" -> zd.stan(true, true, "")
                    "podglad" -> zd.podglad(o.optString("tekst").take(PODGLAD_ZNAKOW))
                    "ok" -> {
                        // Only this message marks the channel connected. A false "gotowy" means
                        // connected with the model still loading, which is shown as the
                        // description.
                        polaczony = true
                        zd.stan(
                            true,
                            o.optBoolean("gotowy"),
                            if (!o.optBoolean("gotowy")) "Komputer ładuje model mowy…" else "",
                        )
                    }
                    "blad" -> zd.wynik(
                        "",
                        o.optString("opis").take(120).ifEmpty { "Błąd na komputerze" },
                        0,
                        false,
                        true,
                    )
                    "wynik" -> {
                        // Computer time is the sum of three phases, with missing ones counting as
                        // 0. For example, ladowanie 300, rozpoznanie 1200 and wklejenie 50 give
                        // 1550 ms, and without "ms" it is 0. A missing "koniec" counts as true.
                        val ms = o.optJSONObject("ms")
                        val czas = if (ms == null) 0
                        else ms.optInt("ladowanie") + ms.optInt("rozpoznanie") + ms.optInt("wklejenie")
                        zd.wynik(
                            o.optString("tekst"),
                            "",
                            czas,
                            o.optBoolean("uciete"),
                            o.optBoolean("koniec", true),
                        )
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 1008 z powodem 401 oznacza odrzucony PIN.
                if (code == 1008 && reason == "401") zlyPin(wyslanyPin)
                webSocket.close(1000, null)
                // Close codes 1008 and 4000 end the connection without a retry. Every other code
                // reconnects after PONOW_MS.
                koniec(
                    if (code == 1008) "Komputer nie wpuścił (PIN albo starsza wersja pilota)" else "Rozłączono",
                    code != 1008 && code != 4000,
                )
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure always schedules a reconnect.
                koniec("Brak połączenia z komputerem", true)
            }

            private fun koniec(powod: String, ponow: Boolean) {
                // Common end of a connection. It is ignored for stale generations. Otherwise it
                // clears ws so senders stop using it, reports the disconnection and, if asked,
                // reconnects on a daemon thread after PONOW_MS unless stop has bumped the
                // generation in the meantime.
                synchronized(this@DyktKanal) {
                    if (moje != pokolenie || zamkniety) return
                    zamkniety = true; ws = null
                }
                polaczony = false
                zd.stan(false, false, powod)
                if (ponow) {
                    Thread {
                        Thread.sleep(PONOW_MS)
                        if (moje == pokolenie) polacz()
                    }.apply { isDaemon = true }.start()
                }
            }
        }
        val para = otworz(sluchacz)
        // When no socket could be opened, the failure is reported and a retry follows after 4000
        // ms on a daemon thread, again only if the generation is unchanged.
        if (para == null) {
            zd.stan(false, false, "Brak połączenia z komputerem")
            Thread {
                Thread.sleep(4000L)
                if (moje == pokolenie) polacz()
            }.apply { isDaemon = true }.start()
            return
        }
        // The PIN is kept so that onClosing can pass the one this socket used to zlyPin.
        wyslanyPin = para.second
        synchronized(this) {
            if (moje == pokolenie && !zamkniety) ws = para.first
            else if (moje != pokolenie) para.first.close(1000, null)
        }
    }

    companion object {
        const val PONOW_MS = 2_000L
        const val RAMKA = 3_200
        /** Najwięcej znaków podglądu przekazywanych do [Zdarzenia.podglad]. */
        const val PODGLAD_ZNAKOW = 600
    }
}
