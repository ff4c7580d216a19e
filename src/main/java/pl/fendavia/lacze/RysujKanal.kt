/*
 * Streams drawing frames over a WebSocket that the caller opens, and builds the JSON frames for
 * strokes, page size and opacity. start() marks the channel as running and calls polacz(), whose
 * listener sets gotowy on an "ok" message and schedules a reconnect after a close or failure.
 * stop() increments pokolenie so every listener and retry thread from earlier connections goes
 * quiet. wyslij() sends at once unless a full-scene replay started by calosc() is running; in that
 * case frames wait in kolejka and the replay thread drains them after the scene. The lock on this
 * guards dziala and pokolenie, while zamek guards kolejka, powtorka and sending during replays.
 */
package pl.fendavia.lacze

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Zywe lacze rysowania przez WebSocket: kazda ramka kreski idzie od razu do stolu,
 * a na jego prosbe cala scena leci paczkami (max [PACZKA] ramek naraz).
 * Po zerwaniu lacza ponawia polaczenie po [PONOW_MS] ms.
 *
 * Klasa czysta (bez Androida w podpisie) - polaczenie dostaje z zewnatrz przez funkcje.
 */
class RysujKanal(
    /** otwiera polaczenie; zwraca (ws, wyslany pin) albo null, gdy sie nie da. */
    private val otworz: (WebSocketListener) -> Pair<WebSocket, String>?,
    /** wolane z wyslanym pinem, gdy stol zamknie lacze kodem 1008 / "401" */
    private val zlyPin: (String) -> Unit,
    private val zd: Zdarzenia,
) {
    /** Zdarzenia strumienia. */
    interface Zdarzenia {
        /** stol prosi o cala scene. */
        fun chceCalosc()

        /** stol podal rozmiar ekranu (ok.ekran). */
        fun ekran(szer: Int, wys: Int)

        /** stol potwierdzil polaczenie. */
        fun polaczony() {}
    }

    @Volatile
    private var dziala = false

    /** odcisk pokolenia - watki ponawiania ze starszego pokolenia sie wyciszaja */
    @Volatile private var pokolenie = 0

    // Powtorka calosci (chceCalosc): kazda dostaje nowy numer; zywa jest tylko ta,
    // ktorej numer jest wciaz w [powtorka]. Nowsza powtorka uniewaznia starsza,
    // a ta przerywa wysylke.
    private var nrPowtorki = 0
    /**
     * Read and written only while holding zamek. stop() and a replay thread whose connection
     * dropped reset it to 0, which makes any running replay loop exit at its next check.
     */
    private var powtorka = 0 // 0 = nie powtarzamy; >0 = numer zywej powtorki

    /** Ramki odlozone na czas powtorki - wysylane po niej. */
    private val kolejka = ArrayList<String>()
    private val zamek = Any() // kolejka + powtorka + wysylka

    fun start() {
        synchronized(this) {
            // Repeated calls while already running return here, so only one connection chain is
            // ever started per start/stop cycle.
            if (dziala) return
            dziala = true
        }
        polacz()
    }

    fun stop() {
        synchronized(this) {
            dziala = false
            // Bumping pokolenie before closing makes the onClosing caused by this close, and any
            // pending retry thread, see a different value than their captured pk, so no reconnect
            // follows a deliberate stop.
            pokolenie++
        }
        gotowy = false
        // Zeroing powtorka makes a running replay thread exit at its next batch without sending
        // the queued frames.
        synchronized(zamek) { powtorka = 0; kolejka.clear() }
        ws?.close(1000, null)
        ws = null
    }

    @Volatile
    private var ws: WebSocket? = null

    /**
     * Wysyla ramke od razu, gdy lacze jest gotowe; w trakcie powtorki odklada ja
     * na koniec kolejki, zeby poszla po calej scenie.
     */
    fun wyslij(ramka: String) {
        synchronized(zamek) {
            if (powtorka == 0) {
                // Sending under zamek keeps a live frame from landing between replay batches;
                // frames sent while gotowy is false are dropped, not queued.
                if (gotowy) ws?.send(ramka)
                return
            }
            kolejka.add(ramka)
        }
    }

    /** Wysyla wiele ramek po kolei. */
    fun wyslij(ramki: List<String>) {
        for (it in ramki) wyslij(it)
    }

    /**
     * Wyrzuc cala scene PACZKAMI po [PACZKA] ramek co [PACZKA_MS] ms, potem to, co
     * w miedzyczasie wpadlo do kolejki. Nowsza powtorka albo zerwane lacze przerywa wysylke.
     */
    fun calosc(ramki: List<String>) {
        // Each call takes a fresh number and discards frames queued for an older replay, which
        // then stops at its next check.
        val nrPow = synchronized(zamek) {
            kolejka.clear()
            val nowy = nrPowtorki + 1
            nrPowtorki = nowy
            powtorka = nowy
            nrPowtorki
        }
        // Example: 250 scene frames go out as 100, 100 and 50, each batch followed by a PACZKA_MS
        // sleep, then queued live frames in batches of up to 100 until kolejka is empty.
        Thread {
            var i = 0
            while (true) {
                val czesc: List<String> = synchronized(zamek) {
                    // Nowsza powtorka przejela albo stop() wyzerowal -> koniec.
                    if (powtorka != nrPow) return@Thread
                    if (i < ramki.size) {
                        ramki.subList(i, minOf(ramki.size, i + PACZKA)).also { i += it.size }
                    } else if (kolejka.isEmpty()) {
                        // Scena wyslana i nic nowego nie czeka -> koniec powtorki.
                        powtorka = 0
                        return@Thread
                    } else {
                        // The copy is needed because subList is a view; clearing that view on the
                        // next line removes exactly those frames from kolejka.
                        val doWyslania = ArrayList(kolejka.subList(0, minOf(kolejka.size, PACZKA)))
                        kolejka.subList(0, doWyslania.size).clear()
                        doWyslania
                    }
                }
                // Sending and sleeping happen outside zamek, so wyslij keeps queuing meanwhile,
                // and the powtorka check at the top of each pass ends this thread once superseded.
                val ws = this.ws
                if (ws == null || !gotowy) break
                for (r in czesc) ws.send(r)
                Thread.sleep(PACZKA_MS)
            }
            // lacze padlo w trakcie - porzuc te powtorke razem z odlozonymi ramkami
            synchronized(zamek) {
                // Resets only if no newer replay has taken over in the meantime.
                if (powtorka == nrPow) {
                    powtorka = 0
                    kolejka.clear()
                }
            }
        }.apply { isDaemon = true }.start()
    }

    @Volatile
    private var gotowy = false

    private fun polacz() {
        // pk captures the current generation; every callback and retry compares against it, so
        // listeners from a stopped generation ignore their events.
        val pk = synchronized(this) {
            if (!dziala) return
            pokolenie
        }
        // Filled in only after otworz returns; onClosing reads it when the table rejects the pin.
        var pin = ""
        val sluchacz = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (pk != pokolenie) return
                // Text that is not valid JSON is ignored.
                val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (m.optString("t")) {
                    "ok" -> {
                        gotowy = true
                        // stol moze podac rozmiar ekranu: [szer, wys]
                        m.optJSONArray("ekran")?.let { a ->
                            if (a.length() == 2) {
                                val szer = a.optInt(0)
                                val wys = a.optInt(1)
                                // Sizes outside 100..20000 are ignored, the same range ramkaKartka
                                // clamps to.
                                if (szer in 100..20000 && wys in 100..20000) zd.ekran(szer, wys)
                            }
                        }
                        zd.polaczony()
                        if (m.optBoolean("scena")) zd.chceCalosc()
                    }
                    "scena" -> if (gotowy) zd.chceCalosc()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 1008 is the WebSocket policy-violation close code; only with reason "401" is the
                // sent pin reported.
                if (code == 1008 && reason == "401") zlyPin(pin)
                webSocket.close(1000, null)
                // No reconnect after 1008 or ZASTAPIONY; any other close code, and every failure,
                // retries after PONOW_MS.
                koniec(code != 1008 && code != ZASTAPIONY)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = koniec(ponow = true)

            private var zakonczone = false

            private fun koniec(ponow: Boolean) {
                synchronized(this) {
                    if (pk != pokolenie || zakonczone) return
                    zakonczone = true
                }
                gotowy = false
                this@RysujKanal.ws = null
                if (!ponow) return
                Thread {
                    Thread.sleep(PONOW_MS)
                    // Reconnects only if stop() did not bump pokolenie during the sleep.
                    if (pk == pokolenie) polacz()
                }.apply { isDaemon = true }.start()
            }
        }
        val res = otworz(sluchacz)
        if (res == null) {
            // nie da sie otworzyc - sprobuj ponownie za chwile
            Thread {
                // When otworz returns null the retry waits 4000 ms instead of PONOW_MS.
                Thread.sleep(4000)
                if (pk == pokolenie) polacz()
            }.apply { isDaemon = true }.start()
            return
        }
        pin = res.second
        val stary = synchronized(this) {
            if (pk != pokolenie) true else { ws = res.first; false }
        }
        if (stary) res.first.close(1000, null)
    }

    companion object {
        const val PACZKA_MS = 500L // przerwa miedzy paczkami
        const val PONOW_MS = 2000L
        const val ZASTAPIONY = 4000 // kod zamkniecia, po ktorym nie ponawiamy
        const val RAMKA_BEZ_OSTATNIEJ = """{"c":1}"""

        const val RAMKA_CZYSTA = """{"c":3}"""
        const val PACZKA = 100 // ramek naraz
        const val MAX_PUNKTOW = 200

        /** Ramka startu kreski: grubosc, punkt startowy, kolor i (ponizej 100) krycie. */
        fun ramkaStart(grubosc: Int, x: Int, y: Int, kolor: Int, krycie: Int = 100) =
            """{"s":[${grubosc.coerceIn(1, 100)},${x.coerceIn(0, 10000)},${y.coerceIn(0, 10000)},${kolor.coerceIn(0, Rysunek.KOLORY.size - 1)}${if (krycie >= 100) "" else ",${krycie.coerceIn(10, 99)}"}]}"""

        fun ramkaZnak(wl: Boolean) = if (wl) """{"z":1}""" else """{"z":0}"""

        /** Ramka rozmiaru kartki. */
        fun ramkaKartka(szer: Int, wys: Int) = """{"f":[${szer.coerceIn(100, 20000)},${wys.coerceIn(100, 20000)}]}"""

        /** Dolna granica krycia (%) w [ramkaAlfa]. */
        const val ALFA_MIN = 15

        /**
         * Out-of-range values are clamped, so 5 yields {"a":15} and 130 yields {"a":100}.
         */
        fun ramkaAlfa(procent: Int) = """{"a":${procent.coerceIn(ALFA_MIN, 100)}}"""

        /** Ramki punktow od indeksu [od], po 400 liczb (200 punktow) w ramce; nieparzysty ogon pomijany. */
        fun ramkiPunktow(p: List<Int>, od: Int = 0): List<String> {
            val out = ArrayList<String>()
            // Example: 805 numbers with od = 2 give n = 804 and frames covering indices 2..401,
            // 402..801 and 802..803, each coordinate clamped to 0..10000.
            val n = p.size - p.size % 2
            var i = od
            while (i < n) {
                val koniec = minOf(n, i + 400)
                val sb = StringBuilder("""{"p":[""")
                for (j in i until koniec) {
                    if (j > i) sb.append(',')
                    sb.append(p[j].coerceIn(0, 10000))
                }
                sb.append("]}")
                out.add(sb.toString())
                i = koniec
            }
            return out
        }

        /** Cala scena: kartka + kreski. */
        fun calosc(szer: Int, wys: Int, kreski: List<Rysunek.Kreska>): List<String> =
            ArrayList<String>().apply {
                // The page-size frame always comes before every stroke's frames.
                add(ramkaKartka(szer, wys))
                for (k in kreski) addAll(kreska(k))
            }

        /** Jedna kreska = ramki: start i reszta punktow. */
        fun kreska(k: Rysunek.Kreska): List<String> {
            if (k.ile == 0) return emptyList()
            // The first two numbers become the start point and the rest follow from index 2;
            // krycie of 100 or more omits the fifth value, while 5 is raised to 10.
            return listOf(ramkaStart(k.grubosc, k.punkty[0], k.punkty[1], k.kolor, k.krycie)) + ramkiPunktow(k.punkty, 2)
        }
    }
}
