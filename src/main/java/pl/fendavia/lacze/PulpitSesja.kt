/*
 * Runs one remote-desktop session over a WebSocket and picks the video path from the server's
 * first "ok" reply. Outside tunnel mode it uses plain UDP with a 16-byte token, or an encrypted
 * far path. In tunnel mode mp4 fragments come over the WebSocket, and a far path through STUN or a
 * relay can take over. Text messages go through wiadomosc, which starts the threads for the chosen
 * path; every thread stops once koniec is set. All exits go through zakoncz, so Zdarzenia.koniec
 * fires once and a reason given by the server overrides the local one.
 */
package pl.fendavia.lacze

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

class PulpitSesja(
    private val adres: String,
    private val pin: String,
    private val zd: Zdarzenia,
    private val otworz: (WebSocketListener) -> WebSocket?,
    private val zlyPin: () -> Unit,    // wywolywane przy zamknieciu 1008/"401"
    private val tunel: Boolean = false,
    private val powitanie: String = pin, // pierwsza wiadomosc po otwarciu WebSocketu
) {
    interface Zdarzenia {
        fun klatka(k: KlatkaPulpitu)
        fun koniec(powod: String) // "" po stop(), "udp", "siec", "pin", "blokada", "wideo" albo powod od serwera
        fun obraz() {} // obraz ruszyl
    }

    val przesuniecie = PrzesuniecieZegara()

    /**
     * Counts binary WebSocket messages seen in tunnel mode, including the mp4 start message.
     */
    @Volatile var binarnych = 0; private set

    /** Czy odbior idzie przez przekaznik zamiast bezposrednio. */
    @Volatile var przezPrzekaznik = false; private set


    private val mp4 = PulpitMp4()
    /**
     * Set by a "wideo" text message in tunnel mode, so binarne treats the next binary message as
     * the mp4 start instead of a frame.
     */
    @Volatile private var czekaPoczatek = false

    /**
     * Capacity 1; the writer clears it before offering, so the waiting attempt always sees the
     * newest reply.
     */
    private val dalekoOdp = ArrayBlockingQueue<JSONObject>(1)

    /** Odpowiedz serwera z danymi przekaznika. */
    private val przekOdp = ArrayBlockingQueue<JSONObject>(1)
    /**
     * Relay used by the current far attempt; probaDaleko and oddajPrzekaznik set or release it on
     * the far thread.
     */
    private var przek: Przekaznik? = null
    /**
     * Relay being opened in the background during a far attempt; it is closed when it finishes,
     * unless it was already adopted into przek.
     */
    private var przekTlo: CompletableFuture<Przekaznik?>? = null
    /**
     * Set from the tunnel "ok" reply; without it przekaznik() never asks the server.
     */
    @Volatile private var przekJest = false

    @Volatile var zgubionych = 0; private set
    @Volatile var doslanych = 0; private set
    @Volatile var odtworzonych = 0; private set
    @Volatile var poczatkow = 0; private set
    /**
     * True while far packets produce frames; binarne then drops WebSocket frames, so only one
     * source feeds Zdarzenia.klatka.
     */
    @Volatile var dalekoLeci = false; private set
    /**
     * Taken from the "ok" reply only when it is an Int in 1..500, otherwise null.
     */
    @Volatile var hz: Int? = null; private set
    @Volatile var pad = false; private set
    @Volatile var obraz: ObrazPulpitu? = null; private set
    @Volatile var naObraz: ((ObrazPulpitu) -> Unit)? = null

    /** Wybrany profil wydajnosci; jeden przycisk ustawia jakosc i fps. */
    @Volatile var trybWybrany: String? = null

    /** Ustawienia i tryb wysylane na starcie, gdy nie wybrano profilu. */
    @Volatile var ustStart: Pair<String, Int>? = null
    @Volatile var trybStart: String? = null

    /**
     * When true, nothing is sent straight to the target or read from it, so only the relay carries
     * data.
     */
    internal var bezProsto = false
    internal var stun: (DatagramSocket) -> String? = { Stun.pytaj(it) }
    /**
     * Each time it returns true, the packet just received is dropped before decryption.
     */
    internal var gubPakiet: () -> Boolean = { false }

    /**
     * Any call, even one that sends nothing, clears autoOd. Each given value must be in its
     * allowed set, or the whole call is dropped without sending.
     */
    fun ust(jakosc: String? = null, fps: Int? = null, tryb: String? = null) {
        autoOd = 0L // recznie wybrane ustawienia odwoluja zaplanowane przejscie na "auto"
        if (jakosc == null && fps == null && tryb == null) return
        if (jakosc != null && jakosc !in ObrazPulpitu.JAKOSCI_UST) return
        if (fps != null && fps !in ObrazPulpitu.FPS_UST) return
        if (tryb != null && tryb !in ObrazPulpitu.TRYBY) return
        wyslij(JSONObject().put("t", "ust").apply {
            if (tryb != null) put("tryb", tryb)
            if (jakosc != null) put("jakosc", jakosc)
            if (fps != null) put("fps", fps)
        }.toString())
    }

    /** Profil z TrybyPulpitu zamieniony na jakosc i fps. */
    fun tryb(t: String) {
        // An unknown profile leaves everything unchanged. Otherwise the pair from TrybyPulpitu
        // gives quality and fps, and t is sent as the mode.
        val z = TrybyPulpitu.zestaw(t, tunel) ?: return
        trybWybrany = t
        ust(z.first, z.second, t)
        // Poza tunelem po 1,5 s watek serca przelacza na "auto".
        if (!tunel) autoOd = System.currentTimeMillis() + 1500
    }

    /** Na start: wybrany profil, potem ustStart, a na koncu podane domyslne. */
    private fun ustNaStart(domyslne: Pair<String, Int>?) {
        // A chosen profile wins and returns early. Otherwise ustStart beats domyslne, and the mode
        // comes only from trybStart. If all are null, ust only clears autoOd.
        trybWybrany?.let { tryb(it); return }
        val od = trybStart; val u = ustStart
        ust((u ?: domyslne)?.first, (u ?: domyslne)?.second, od)
    }

    /** Jeden parser obrazu dla startu, ustawien i obu transportow. */
    private fun przyjmijObraz(o: Any?) {
        // Replies that don't parse leave the previous obraz in place; exceptions from the listener
        // are swallowed.
        val r = ObrazPulpitu.z(o as? JSONObject) ?: return
        obraz = r
        runCatching { naObraz?.invoke(r) }
    }

    /** Chwila, od ktorej watek serca wysyla ust("auto", 0); 0 = wylaczone. */
    @Volatile private var autoOd = 0L
    @Volatile private var maObraz = false
    @Volatile private var domWl = false

    fun start() {
        // Every listener callback calls back into this object, so the session stays driven by the
        // WebSocket thread.
        val socket = otworz(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The first message after opening is the greeting, which defaults to the pin.
                webSocket.send(powitanie)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                wiadomosc(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                binarne(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The close is answered at once; onClosed may follow, but zakoncz ignores every
                // call after the first.
                webSocket.close(1000, null)
                zamkniete(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                zamkniete(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                zakoncz("siec")
            }
        })
        // A missing socket ends the session at once with "siec".
        if (socket == null) { zakoncz("siec"); return }
        ws = socket
    }

    /**
     * After the session ends, sends become no-ops.
     */
    fun wyslij(json: String) { if (!koniec) ws?.send(json) }
    @Volatile private var chceKluczowa = false
    /**
     * The request is sent as a 'K' packet by the UDP or far loop, at most once per second.
     */
    fun prosKluczowa() { chceKluczowa = true }
    @Volatile private var domSzyfr = false
    @Volatile private var domWyl = false

    fun stop() {
        if (koniec) return
        // Sent before zakoncz closes the socket, so the server hears it first.
        ws?.send("{\"t\":\"pusc\"}")
        zakoncz("")
    }

    @Volatile private var ws: WebSocket? = null
    @Volatile private var udp: DatagramSocket? = null
    @Volatile private var zeton: ByteArray? = null
    @Volatile private var koniec = false
    private var powodSerwera: String? = null   // powod podany przez serwer ma pierwszenstwo
    private var watki = ArrayList<Thread>()
    private val skladacz = SkladaczKlatek()

    @Volatile var klatek = 0; private set

    /**
     * A 1008 close with reason "401" also calls zlyPin before ending with "pin"; "429" gives
     * "blokada"; everything else gives "siec".
     */
    private fun zamkniete(code: Int, reason: String) {
        if (code == 1008 && reason == "401") zlyPin()
        zakoncz(
            when {
                code == 1008 && reason == "401" -> "pin"
                code == 1008 && reason == "429" -> "blokada"
                else -> "siec"
            }
        )
    }

    @Synchronized
    private fun zakoncz(powod: String) {
        if (koniec) return              // pierwszy powod wygrywa
        koniec = true
        // Closing the sockets wakes threads blocked in receive; since koniec is already true, the
        // UDP reader does not report "siec".
        runCatching { ws?.close(1000, null) }
        runCatching { udp?.close() }
        // Interrupting wakes threads sleeping between heartbeats, which then return.
        for (w in watki) w.interrupt()
        zd.koniec(powodSerwera ?: powod)
    }

    private fun wiadomosc(text: String) {
        // Text that is not JSON is ignored.
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (m.optBoolean("ok")) {
            // Example: "hz":60 is kept, while "hz":0 or 600 becomes null.
            hz = (m.opt("hz") as? Int)?.takeIf { it in 1..500 }
            pad = m.optBoolean("pad")
            przyjmijObraz(m.opt("obraz"))
            // Tunnel mode always starts the heartbeat; the far path is tried only when the server
            // offers "daleko".
            if (tunel) {
                przekJest = m.optBoolean("przekaznik")
                startSerce()
                if (m.optBoolean("daleko")) startDaleko()
            } else if (m.optBoolean("daleko")) {
                // Outside tunnel mode, "daleko" starts the encrypted far attempt loop; if that
                // fails, it falls back to plain UDP.
                domSzyfr = true
                startSerce()
                startDaleko()
            } else if (!m.optBoolean("udp")) {
                // The reply has neither "daleko" nor "udp" outside tunnel mode, so the session
                // ends with "udp".
                powodSerwera = "udp"; zakoncz("udp"); return
            } else {
                ustNaStart(null)
                // Asks the server for UDP; its answer carries an object under "udp", handled
                // below.
                ws?.send("{\"t\":\"udp\"}")
            }
        } else if (m.has("obraz")) {
            przyjmijObraz(m.opt("obraz"))
        } else if (m.opt("udp") is JSONObject && !tunel) {
            val udp = m.getJSONObject("udp")
            val port = udp.optInt("port", -1)
            val z = runCatching { Base64.getDecoder().decode(udp.optString("zeton")) }.getOrNull()
            // Accepts only a port in 1..65535 and a token that decodes to exactly 16 bytes, and
            // only once per session.
            if (port !in 1..65535 || z == null || z.size != 16 || zeton != null) return
            zeton = z
            startUdp(port, z)
        } else if (m.opt("daleko") is JSONObject) {
            dalekoOdp.clear(); dalekoOdp.offer(m.getJSONObject("daleko"))
        } else if (m.opt("daleko") == "wyl") {
            dalekoOdp.offer(JSONObject())   // pusta odpowiedz konczy czekanie
        } else if (m.has("przekaznik")) {
            przekOdp.clear()
            przekOdp.offer(m.optJSONObject("przekaznik") ?: JSONObject())
        } else if ((domSzyfr || tunel) && m.opt("udp") == "wl") {
            domWl = true
        } else if (domSzyfr && m.opt("udp") == "wyl") {
            domWyl = true
        } else if (m.opt("udp") == "wl") {
            zd.obraz()
        } else if (m.opt("wideo") is String) {
            if (tunel) czekaPoczatek = true  // nastepna binarna wiadomosc to poczatek mp4
        } else if (m.opt("udp") == "wyl" && tunel) {
            // In tunnel mode the server stopped far sending, so WebSocket frames are accepted
            // again.
            dalekoLeci = false
        } else if (m.opt("udp") == "wyl") {
            powodSerwera = "udp"; zakoncz("udp")
        } else if (m.has("koniec")) {
            // The server text becomes the reported reason; the empty local reason is only a
            // fallback.
            powodSerwera = m.optString("koniec"); zakoncz("")
        } else if (m.has("blad")) {
            powodSerwera = m.optString("blad"); zakoncz("")
        }
    }

    private fun startSerce() {
        // In tunnel mode the fallback start settings are "niska" at 60 fps.
        ustNaStart(if (tunel) "niska" to 60 else null)
        val w = Thread({
            var n = 0
            while (!koniec) {
                val teraz = System.currentTimeMillis()
                // Fires once: tryb at time 10000 sets autoOd to 11500, and a beat at 11600 calls
                // ust("auto", 0), which resets autoOd to 0.
                if (autoOd in 1..teraz) ust("auto", 0)
                ws?.send("""{"t":"p","n":${n++}}""")
                try { Thread.sleep(1000) } catch (_: InterruptedException) { return@Thread }
            }
        }, "pulpit-serce")
        w.isDaemon = true
        // Replaces the thread list, so later zakoncz calls interrupt this heartbeat.
        watki = arrayListOf(w)
        w.start()
    }

    private fun binarne(b: ByteArray) {
        // Binary messages count only in tunnel mode and before the end.
        if (!tunel || koniec) return
        binarnych++
        if (czekaPoczatek) {
            czekaPoczatek = false; poczatkow++
            if (!mp4.poczatek(b)) {
                powodSerwera = "wideo"
                zakoncz("wideo")
                return
            }
            return
        }
        // Gdy obraz idzie droga daleka, klatki z WebSocketu sa pomijane.
        if (dalekoLeci) return
        // A null result means there is no frame to show yet.
        val k = mp4.klatka(b, System.currentTimeMillis()) ?: return
        klatek++
        if (!maObraz) { maObraz = true; zd.obraz() }
        zd.klatka(k)
    }

    private fun startDaleko() {
        val w = Thread({
            // Szyfrowana sesja domu: proby co 600 ms, po nieudanej wraca do zwyklego UDP.
            while (domSzyfr && !koniec) {
                // On the encrypted path an exception counts as failure. After a failure, a request
                // for plain UDP is sent and this thread exits; the reply starts startUdp.
                val poszlo = runCatching { probaDaleko() }.getOrDefault(false)
                dalekoLeci = false
                if (koniec) return@Thread
                if (!poszlo) {
                    domSzyfr = false
                    wyslij("""{"t":"udp"}""")
                    return@Thread
                }
                try { Thread.sleep(600) } catch (_: InterruptedException) { return@Thread }
            }

            // Trzy proby drogi dalekiej, przerwa zalezy od wyniku poprzedniej.
            for (nr in 1..3) {
                // An exception counts as success only if frames were flowing. A good attempt waits
                // 6 s before retrying, a bad one 20 s; there are three attempts at most.
                val poszlo = runCatching { probaDaleko() }.getOrDefault(dalekoLeci)
                dalekoLeci = false
                // Each attempt releases its relay, so the next one starts with no route chosen.
                oddajPrzekaznik()
                if (koniec) return@Thread
                val czekaj = if (poszlo) 6_000L else 20_000L
                try { Thread.sleep(czekaj) } catch (_: InterruptedException) { return@Thread }
            }
        }, "pulpit-daleko")
        w.isDaemon = true
        w.priority = Thread.MAX_PRIORITY
        // Added, not replaced, so the heartbeat thread stays interruptible.
        watki.add(w)
        w.start()
    }

    /** Prosi serwer o dane przekaznika i otwiera go; null, gdy go nie ma. */
    private fun przekaznik(): Przekaznik? {
        // When the ok reply had no relay flag, no request is sent.
        if (!przekJest) return null
        przekOdp.clear()
        wyslij("""{"t":"przekaznik"}""")
        // Waits up to 9 s for the server's relay data, then opens the relay from it.
        return DanePrzekaznika.z(przekOdp.poll(9, TimeUnit.SECONDS))
            ?.let { Przekaznik.otworz(it) }
    }

    private fun oddajPrzekaznik() {
        przezPrzekaznik = false
        przek?.close()
        przek = null
        // A background open still running is closed when it completes.
        przekTlo?.thenAccept { it?.close() }
        przekTlo = null
    }

    /** Jedna proba drogi dalekiej: adres z STUN albo przekaznika, wymiana przez WebSocket,
     *  potem odbior szyfrowanych pakietow. Zwraca true, gdy dotarl choc jeden pakiet. */
    private fun probaDaleko(): Boolean = DatagramSocket().use { gniazdo ->
        udp = gniazdo
        // Asks for an 8 MiB receive buffer to absorb bursts of video packets.
        gniazdo.receiveBufferSize = 8 * 1024 * 1024
        val prosba = JSONObject().put("t", "daleko")
        if (tunel) {
            val lokalny = stun(gniazdo)
            // Without an address from STUN the relay is required; if none is available, the
            // attempt fails.
            if (lokalny == null) przek = przekaznik() ?: return false
            // The request carries "a" with the STUN address, or else "p" with the relay address.
            prosba.put(if (lokalny != null) "a" else "p", lokalny ?: przek!!.adres)
        }
        domWl = false
        domWyl = false
        dalekoOdp.clear()
        wyslij(prosba.toString())
        // Waits for the server's "daleko" reply: 6 s in tunnel mode, 3 s otherwise; an empty
        // object from "wyl" yields no port and fails.
        val dane = dalekoOdp.poll(if (tunel) 6L else 3L, TimeUnit.SECONDS)
            ?: return false
        val a = dane.optString("a")
        // Outside tunnel mode the host comes from the session address; in tunnel mode it is the
        // part of "a" before the last colon, and the port is the part after it.
        val host = if (!tunel) hostDomu() else a.substringBeforeLast(":")
        val port = a.substringAfterLast(":").toIntOrNull() ?: return false
        val k = runCatching { Base64.getDecoder().decode(dane.optString("k")) }.getOrNull()
            ?: return false
        // The key must decode to exactly 32 bytes.
        if (k.size != 32 || port !in 1..65535) return false
        // In tunnel mode only dotted four-number hosts are accepted.
        if (tunel && !Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}""").matches(host)) return false
        val cel = InetSocketAddress(host, port)

        val szyfr = SzyfrDaleko(k)
        val dosylka = SkladaczZDosylka()
        var start = 0L                   // chwila pierwszego odebranego pakietu

        val przekNow = przek
        if (przekNow != null) {
            // An existing relay must first connect to the target, or the attempt fails.
            if (!przekNow.polacz(cel)) return false
        }
        przezPrzekaznik = przek != null
        val bufor = ByteArray(2048)
        val pytanie = DatagramPacket(bufor, bufor.size)
        var zPrzekaznika = false         // czy ostatni pakiet przyszedl przez przekaznik
        val poczatek = System.currentTimeMillis()
        var lastRx = poczatek
        var last1s = 0L
        var lastChkpt = 0L
        // The 20 ms timeout keeps the loop turning, so pings and resend requests go out while
        // packets are missing.
        gniazdo.soTimeout = 20

        fun odbierz(): ByteArray? {
            val p = przek
            // Polls the relay first, for 20 ms when it is the chosen route and 2 ms otherwise; a
            // relay route never falls through to a direct read.
            val paczka = p?.odbierz(if (przezPrzekaznik) 20L else 2L)
            zPrzekaznika = paczka != null
            if (p != null && paczka != null) {
                var pakiet: ByteArray? = null
                if (!gubPakiet()) {
                    pakiet = szyfr.otworz(paczka.dane, paczka.dane.size)
                }
                val od = paczka.od
                // The source of the first relay packet that decrypts is given back to the relay
                // before start is set.
                if (pakiet != null && od != null && start == 0L) p.polacz(od)
                return pakiet
            }
            if (przezPrzekaznik) return null
            pytanie.length = bufor.size
            try { gniazdo.receive(pytanie) } catch (_: SocketTimeoutException) { return null }
            return if (!gubPakiet() && !bezProsto) szyfr.otworz(bufor, pytanie.length) else null
        }

        while (!koniec) {
            val teraz = System.currentTimeMillis()
            // Przed pierwszym pakietem pukamy czesto, potem co sekunde.
            if (teraz - last1s >= if (start <= 0 && !domWl) 40 else 1000) {
                last1s = teraz; slijZnak(szyfr, gniazdo, cel, start == 0L, 'H')
            }
            if (tunel) {
                // In tunnel mode the attempt ends after 2 s without packets once started, or 7 s
                // before that, but never while a background relay open is pending.
                if (teraz - lastRx > if (start > 0) 2_000L else 7_000L) {
                    val tlo = przekTlo
                    if (tlo == null || tlo.isDone) return start > 0
                }
            } else if (domWyl || !domWl && start == 0L && teraz - poczatek > 2000) {
                return start > 0
            }
            // Bez odpowiedzi po PROSTO_MS przekaznik jest otwierany w tle.
            if (tunel && start == 0L && przek == null) {
                val tlo = przekTlo
                if (tlo == null) {
                    // Example: with no "wl" and no packet after 1200 ms, one background thread
                    // opens the relay and connects it to the target; a failed connect closes it
                    // and yields null.
                    if (!domWl && teraz - poczatek > PROSTO_MS) przekTlo =
                        CompletableFuture.supplyAsync({
                            runCatching {
                                val p = przekaznik()
                                if (p != null && !p.polacz(cel)) { p.close(); null } else p
                            }.getOrNull()
                        }, { r -> Thread(r, "pulpit-przekaznik").apply { isDaemon = true }.start() })
                } else if (tlo.isDone) {
                    // A finished relay is adopted, the server is told its address, and lastRx
                    // resets so the quiet timeout starts again.
                    tlo.getNow(null)?.let { p ->
                        przek = p
                        wyslij("""{"t":"daleko","p":"${p.adres}"}""")
                        lastRx = teraz
                    }
                }
            }
            for (p in dosylka.prosbyN(teraz)) {
                slij(szyfr, gniazdo, cel, start == 0L, p)
            }
            // 'K' is sent only after the first packet, and at most once per second.
            if ((dosylka.zabierzProsbe() || chceKluczowa) && start > 0 && teraz - lastChkpt >= 1000) {
                lastChkpt = teraz; chceKluczowa = false
                slijZnak(szyfr, gniazdo, cel, start == 0L, 'K')
            }
            if (dosylka.chceZapas(teraz))
                slijZnak(szyfr, gniazdo, cel, start == 0L, 'Z')
            zgubionych = dosylka.zgubione
            doslanych = dosylka.prosby
            odtworzonych = dosylka.odtworzone
            val pakiet = odbierz() ?: continue
            val t = System.currentTimeMillis()
            // A packet that neither read accepts is skipped without counting as received.
            val b = PulpitPakiet.czytaj(pakiet, pakiet.size)
                ?: PulpitPakiet.czytaj(pakiet, pakiet.size, PulpitPakiet.ZAPAS)
                ?: continue
            if (start == 0L) {
                start = t
                // The first packet fixes the route: from the relay it keeps the relay, otherwise
                // the relay is released and direct sending goes on.
                if (zPrzekaznika) przezPrzekaznik = true else oddajPrzekaznik()
            }
            przesuniecie.probka(b.czas, t)
            dosylka.dodaj(pakiet, pakiet.size, t)
            // Drains every frame that is ready; at least one frame sets dalekoLeci so WebSocket
            // frames are dropped.
            while (true) {
                val klatka = dosylka.nastepna(t) ?: break
                dalekoLeci = true
                klatek++
                if (!maObraz) { maObraz = true; zd.obraz() }
                zd.klatka(klatka)
            }
            lastRx = t
        }
        // True once any packet arrived, whether the loop ended or was interrupted.
        start > 0
    }

    /** Szyfruje wiadomosc i wysyla ja bezposrednio i/lub przez przekaznik. */
    private fun slij(szyfr: SzyfrDaleko, gniazdo: DatagramSocket, cel: InetSocketAddress, jeszczeStartu: Boolean, wiadomosc: ByteArray) {
        val paczka = szyfr.zamknij(wiadomosc)
        // Goes direct unless the relay is the route or direct use is disabled.
        if (!przezPrzekaznik && !bezProsto) gniazdo.send(DatagramPacket(paczka, paczka.size, cel))
        // Before the first packet it also goes through any relay, so either route can answer.
        if (przezPrzekaznik || jeszczeStartu) przek?.slij(paczka)
    }

    private fun slijZnak(szyfr: SzyfrDaleko, gniazdo: DatagramSocket, cel: InetSocketAddress, jeszczeStartu: Boolean, znak: Char) {
        slij(szyfr, gniazdo, cel, jeszczeStartu, byteArrayOf(znak.code.toByte()))
    }

    private fun hostDomu(): String =
        adres.removePrefix("http://").substringBeforeLast(":").removePrefix("[").removeSuffix("]")

    private fun startUdp(port: Int, z: ByteArray) {
        val host = hostDomu()
        val gniazdo = runCatching {
            // The socket is connected, so the send calls below need no target.
            DatagramSocket().also { it.receiveBufferSize = 8 * 1024 * 1024; it.connect(InetSocketAddress(host, port)) }
        }.getOrNull()
        if (gniazdo == null) { zakoncz("udp"); return }
        udp = gniazdo
        // Both control packets are built once from the token and resent unchanged.
        val ping = PulpitPakiet.appki('H', z)
        val proszka = PulpitPakiet.appki('K', z)
        var lastChkpt = 0L

        val sniff = Thread({
            val bufor = ByteArray(2048)
            val pacz = DatagramPacket(bufor, bufor.size)
            while (!koniec) {
                try {
                    gniazdo.receive(pacz)
                } catch (_: Exception) {
                    // A receive error counts as a network end, unless the session had already
                    // ended.
                    if (!koniec) zakoncz("siec")
                    return@Thread
                }
                val t = System.currentTimeMillis()
                PulpitPakiet.czytaj(bufor, pacz.length)?.let { przesuniecie.probka(it.czas, t) }
                // Time is sampled for the clock offset only when the packet parses; every packet
                // still goes to the assembler.
                val k = skladacz.dodaj(bufor, pacz.length, t)
                if ((skladacz.zabierzProsbe() || chceKluczowa) && t - lastChkpt >= 1000) {
                    lastChkpt = t; chceKluczowa = false
                    runCatching { gniazdo.send(DatagramPacket(proszka, proszka.size)) }
                }
                zgubionych = skladacz.zgubione
                if (k != null) {
                    klatek++
                    maObraz = true
                    zd.klatka(k)
                }
            }
        }, "pulpit-udp")
        sniff.isDaemon = true
        sniff.priority = Thread.MAX_PRIORITY

        val serce = Thread({
            var n = 0
            while (!koniec) {
                runCatching { gniazdo.send(DatagramPacket(ping, ping.size)) }
                val teraz = System.currentTimeMillis()
                if (autoOd in 1..teraz) ust("auto", 0)
                ws?.send("""{"t":"p","n":${n++}}""")
                // Pings every 300 ms until the first frame, then every second; each loop also
                // sends the WebSocket beat.
                try { Thread.sleep(if (maObraz) 1000 else 300) }
                catch (_: InterruptedException) { return@Thread }
            }
        }, "pulpit-serce")
        serce.isDaemon = true

        // Stops any earlier threads before this pair becomes the list that zakoncz interrupts.
        watki.forEach { it.interrupt() }
        watki = arrayListOf(sniff, serce)
        sniff.start(); serce.start()
    }

    companion object {
        /** Po tylu ms bez odpowiedzi droga bezposrednia dostaje wsparcie przekaznika. */
        private const val PROSTO_MS = 1200L

        fun doTestow(adres: String, pin: String, zd: Zdarzenia, przezWs: Boolean = false): PulpitSesja? {
            // An address that Adresy cannot resolve gives no session.
            val host = Adresy().domIp(adres) ?: return null
            // A read timeout of 0 means OkHttp never times out waiting for frames; pings every 20
            // s keep the socket alive.
            val klient = OkHttpClient.Builder()
                .readTimeout(0L, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
            // The bad-pin callback does nothing here, and przezWs becomes the tunnel flag.
            return PulpitSesja(host, pin, zd, { l ->
                klient.newWebSocket(Request.Builder().url("$host/api/pulpit/ws").build(), l)
            }, {}, przezWs)
        }
    }
}
