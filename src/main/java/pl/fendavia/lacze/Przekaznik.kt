/*
 * Opens a relayed transport on a TURN server and exchanges datagrams with one peer through it.
 * otworz tries each configured address, wraps a UDP or TCP Rura in a Przekaznik and calls zaloz,
 * which starts the receive thread, sends ALLOCATE and starts a refresh thread. All incoming bytes
 * pass through petla and przyjmij. ChannelData frames and DATA indications land in odebrane, which
 * odbierz reads. Replies whose transaction id equals pytanie go to odpowiedzi, where pytaj waits
 * for them. polacz must bind a channel before slij sends anything, and close releases the
 * allocation.
 */
package pl.fendavia.lacze

import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Arrays
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** Klient przekaźnika TURN.
 *
 *  [DanePrzekaznika.adresy] są próbowane po kolei, aż jeden z nich da alokację. */
class Przekaznik private constructor(private val rura: Rura, private val dane: DanePrzekaznika) :
    Closeable {

    /**
     * od is null for ChannelData frames and holds the sender taken from a DATA indication
     * otherwise.
     */
    class Paczka(val dane: ByteArray, val od: InetSocketAddress?)

    /**
     * When a queue is full, offer in przyjmij drops the message instead of blocking the receive
     * thread.
     */
    private val odebrane = ArrayBlockingQueue<Paczka>(4096)
    private val odpowiedzi = ArrayBlockingQueue<Turn.Wiadomosc>(4)
    private val los = SecureRandom()
    /**
     * Transaction id of the request in flight: pytaj writes it and the receive thread reads it to
     * choose which replies to forward.
     */
    @Volatile private var pytanie = ByteArray(12)
    private var realm = ByteArray(0)
    /**
     * nonce, realm and klucz are set together from a 401 or 438 reply in pytaj, so nonce is
     * non-null whenever klucz is.
     */
    private var nonce: ByteArray? = null
    private var klucz: ByteArray? = null

    private var serce: Thread? = null
    @Volatile private var zamkniety = false

    /**
     * 0 means no channel is bound yet; bound numbers start at 16384.
     */
    @Volatile private var kanal = 0
    @Volatile private var cel: InetSocketAddress? = null
    lateinit var adres: String
        private set

    private fun zaloz(): Boolean {
        // The receive thread has to run before the first request, because replies reach pytaj only
        // through przyjmij.
        Thread({ petla() }, "przekaznik").apply {
            isDaemon = true; priority = Thread.MAX_PRIORITY; start()
        }
        // Requested lifetime in seconds; the refresh thread renews every 240 s, well before it
        // runs out.
        val t = WAZNY_S
        // 3 = ALLOCATE, 25 = REQUESTED-TRANSPORT (UDP)
        val odp = pytaj(Turn.ZALOZ,
            listOf(Turn.A_TRANSPORT to byteArrayOf(17, 0, 0, 0), czas(t))) ?: return false
        // 22 = XOR-RELAYED-ADDRESS
        adres = Turn.adres(odp.atr[Turn.A_MOJ])?.let { "${it.address.hostAddress}:${it.port}" }
            ?: return false
        // Renews the allocation and rebinds the current channel; the loop ends on the interrupt
        // from close, and a round that fails is retried at the next interval.
        serce = Thread({
            try { while (true) {
                Thread.sleep(ODSWIEZ_MS)
                try {
                    pytaj(Turn.ODSWIEZ, listOf(czas(t)))   // REFRESH
                    cel?.let { pytaj(Turn.KANAL, kanalDo(kanal, it)) }   // CHANNEL-BIND
                } catch (e: InterruptedException) { throw e } catch (_: Exception) { }
            } } catch (_: Throwable) { }
        }, "przekaznik-serce").apply { isDaemon = true; start() }
        return true
    }

    // 13 = LIFETIME
    private fun czas(s: Int) =
        Turn.A_CZAS to ByteBuffer.allocate(4).putInt(s).array()

    // 12 = CHANNEL-NUMBER, 18 = XOR-PEER-ADDRESS
    private fun kanalDo(n: Int, c: InetSocketAddress) = listOf(
        Turn.A_KANAL to ByteBuffer.allocate(4).putShort(n.toShort()).array(),
        Turn.A_DRUGI to Turn.adres(c))

    private fun podpisana(metoda: Int, tid: ByteArray, atr: List<Pair<Int, ByteArray>>): ByteArray {
        // Once a key exists, every request gets USERNAME, REALM and NONCE and is built with the
        // key.
        val k = klucz ?: return Turn.zbuduj(metoda, tid, atr)   // pierwsze pytanie: bez MESSAGE-INTEGRITY
        // 6 = USERNAME, 20 = REALM, 21 = NONCE
        return Turn.zbuduj(metoda, tid, atr + listOf(
            Turn.A_NAZWA to dane.nazwa.toByteArray(), Turn.A_REALM to realm, Turn.A_NONCE to nonce!!), k)
    }

    /**
     * Serializes requests from polacz and the refresh thread, which share pytanie and odpowiedzi.
     */
    @Synchronized
    private fun pytaj(metoda: Int, atr: List<Pair<Int, ByteArray>>): Turn.Wiadomosc? {
        // Each round uses a new transaction id; a round ends early only to retry with fresh
        // credentials.
        repeat(3) {
            val tid = ByteArray(12).also { los.nextBytes(it) }
            odpowiedzi.clear(); pytanie = tid
            val bajty = podpisana(metoda, tid, atr)
            var proba = 0
            // Unreliable pipes resend up to 3 times, waiting 250 ms each; a reliable one sends
            // once and waits 3000 ms.
            val proby = if (rura.pewna) 1 else 3   // przez TCP nie wołamy na ślepo, ale chwilę czekamy
            while (true) {
                rura.slij(bajty)
                val wal = odpowiedzi.poll(if (rura.pewna) 3000 else 250, TimeUnit.MILLISECONDS)
                    ?: if (++proba == proby) return null else continue
                // A success reply has the method with 0x100 set, e.g. ALLOCATE 3 expects 0x103.
                if (wal.typ == (metoda or Turn.DOBRZE)) return wal
                val n = wal.atr[Turn.A_NONCE]
                // Retries only for 438 stale nonce, or for 401 before any key exists; a 401 that
                // arrives with a key already set returns null.
                val nieuwierzytelniona = wal.blad == 438 || (wal.blad == 401 && klucz == null)
                if (n == null || !nieuwierzytelniona) return null
                nonce = n
                wal.atr[Turn.A_REALM]?.let { realm = it }
                klucz = Turn.klucz(dane.nazwa, realm, dane.haslo)
                return@repeat
            }
        }
        return null
    }

    private fun petla() {
        try { while (!zamkniety) przyjmij(rura.odbierz()) } catch (_: Throwable) { }
    }

    private fun przyjmij(m: ByteArray) {
        if (m.size < 4) return
        // Top bits 01 mark ChannelData, e.g. first byte 0x40 for channel 16384; bytes 2–3 give the
        // payload length, and frames that are longer than the buffer or over 1500 bytes are
        // dropped.
        if (m[0].toInt() and 0xC0 == 0x40) {   // ramka kanału (ChannelData)
            val dl = ((m[2].toInt() and 0xFF) shl 8) or (m[3].toInt() and 0xFF)
            if (dl <= NAJ_PAKIET && 4 + dl <= m.size)
                odebrane.offer(Paczka(m.copyOfRange(4, 4 + dl), null))
            return
        }
        val w = Turn.czytaj(m) ?: return
        when {
            // Attribute 19 carries the payload and XOR-PEER-ADDRESS 18 carries the sender.
            w.typ == Turn.DANE_OD -> {   // DATA indication
                val d = w.atr[Turn.A_DANE]
                if (d != null && d.size <= NAJ_PAKIET)
                    Turn.adres(w.atr[Turn.A_DRUGI])?.let { odebrane.offer(Paczka(d, it)) }
            }
            // Only the reply to the current transaction is queued; replies to older ones are
            // ignored.
            Arrays.equals(w.tid, pytanie) -> odpowiedzi.offer(w)
        }
    }

    /** Każde nowe połączenie dostaje kolejny kanał. */
    fun polacz(c: InetSocketAddress): Boolean {
        // The first channel is 16384, and each later call takes the next number; kanal and cel
        // change only after the bind succeeds.
        val n = if (kanal == 0) 16384 else kanal + 1
        pytaj(Turn.KANAL, kanalDo(n, c)) ?: return false
        kanal = n; cel = c
        return true
    }

    fun slij(b: ByteArray) {
        if (kanal == 0) return
        // ChannelData header is the channel then the length, e.g. 100 bytes on 16384 start with 40
        // 00 00 64.
        rura.slij(ByteBuffer.allocate(4 + b.size)
            .putShort(kanal.toShort()).putShort(b.size.toShort()).put(b).array())
    }

    fun odbierz(ms: Long): Paczka? = odebrane.poll(ms, TimeUnit.MILLISECONDS)

    override fun close() {
        zamkniety = true
        serce?.interrupt()
        // serce is set only after a successful ALLOCATE, so only then is there an allocation to
        // release.
        if (serce != null) try {   // REFRESH z czasem 0 zwalnia alokację
            rura.slij(podpisana(Turn.ODSWIEZ, ByteArray(12).also { los.nextBytes(it) }, listOf(czas(0))))
        } catch (_: Throwable) { }
        try { rura.close() } catch (_: Throwable) { }
    }

    companion object {
        private const val NAJ_PAKIET = 1500
        private const val WAZNY_S = 600
        private const val ODSWIEZ_MS = 240_000L
        internal val ADRES = Regex("""(turns?):([A-Za-z0-9.-]{1,200}):([0-9]{1,5})\?transport=(udp|tcp)""")

        /**
         * Returns the first address whose allocation succeeds, or null if all of them fail.
         */
        fun otworz(d: DanePrzekaznika): Przekaznik? = d.adresy.firstNotNullOfOrNull { a ->
            var r: Przekaznik? = null
            try {
                // A string that does not match ADRES throws here, and that address is skipped.
                val (protokol, host, port, via) = ADRES.matchEntire(a)!!.destructured
                // Prefers IPv4 when the host resolves to several addresses.
                val adres = InetAddress.getAllByName(host)
                    .let { ip -> ip.firstOrNull { it is Inet4Address } ?: ip.first() }
                val cel = InetSocketAddress(adres, port.toInt())
                r = Przekaznik(if (via == "udp") RuraUdp(cel) else RuraTcp(host, cel, protokol == "turns"), d)
                // A failed allocation closes its pipe; interrupts are rethrown after cleanup, and
                // other errors move on to the next address.
                if (r.zaloz()) r else { r.close(); null }
            } catch (e: InterruptedException) { r?.close(); throw e }
            catch (_: Exception) { r?.close(); null }
        }
    }
}
