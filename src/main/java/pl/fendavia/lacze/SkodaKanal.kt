/*
 * Keeps one streamed voice conversation with a conversational agent over a WebSocket. start()
 * checks the agent id, opens the socket and installs a listener; czytaj() turns each incoming JSON
 * frame into a Wiad value, and the listener routes those values to the Zdarzenia callbacks.
 * Microphone audio flows the other way through mikrofon() and mikrofonJson(), and only after the
 * start frame has marked the channel connected. A generation counter, bumped by every start() and
 * stop(), ties each listener to its own session, so callbacks from a replaced or stopped socket
 * are dropped.
 */
package pl.fendavia.lacze

import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Kanał rozmowy głosowej Skody online: ElevenLabs Conversational AI
// strumieniem przez WebSocket.
class SkodaKanal(
    private val zd: Zdarzenia,
    private val klient: OkHttpClient = KLIENT,
    private val adres: String = ADRES,
) {
    /**
     * All callbacks come from the WebSocket listener, not from the caller of start(). None fire
     * for a session that stop() or a newer start() has replaced.
     */
    interface Zdarzenia {
        /** Skoda ma gotowe parametry strumienia. Od tej chwili można gadać. */
        fun polaczono(hzWy: Int, hzWe: Int)
        fun tyMowisz(tekst: String)
        /**
         * poprawka is true when the text comes from a correction frame, meaning it revises an
         * earlier agent reply rather than adding a new one.
         */
        fun onaMowi(tekst: String, poprawka: Boolean)
        /** Porcja PCM od agenta. */
        fun glos(pcm: ByteArray)
        /** Agent przerwany, bufor z głosem do kasacji. */
        fun przerwanie()
        /** Rozmowa definitywnie skończona. */
        fun koniec(powod: String)
    }

    /**
     * The decoded form of one incoming frame. nr carries the frame's event_id, which orders audio
     * chunks against interruptions and is echoed back in pongs.
     */
    sealed class Wiad {
        data class Start(val hzWy: Int, val hzWe: Int) : Wiad()
        data class Ty(val tekst: String) : Wiad()
        data class Ona(val tekst: String, val poprawka: Boolean) : Wiad()
        data class Glos(val nr: Int, val pcm: ByteArray) : Wiad()
        data class Przerwanie(val nr: Int) : Wiad()
        data class Ping(val nr: Int) : Wiad()
    }

    @Volatile
    private var ws: WebSocket? = null
    /**
     * Set only when a start frame with two supported rates arrives, and cleared by stop() and when
     * the session ends. mikrofon() sends nothing while it is false.
     */
    @Volatile
    var polaczony = false
        private set
    /**
     * Highest interruption event_id seen so far. -1 lets chunks with id 0 or above through until
     * the first interruption.
     */
    @Volatile
    private var przerwaneDo = -1
    /** Po przerwij(): głos agenta wyciszony do twojej następnej wypowiedzi. */
    @Volatile
    private var ciszaDoTwojej = false

    // Inkrement z dowolnego wątku, sprawdzanie w wywołaniu zwrotnym: skasowana
    // rozmowa nie ma prawa zawołać po coś.
    @Volatile
    private var pokolenie = 0

    /** false = agentID wygląda na śmieć, nie ruszamy w WS. */
    fun start(agent: String): Boolean {
        // A rejected id returns before anything is stopped, so a running conversation survives a
        // bad call.
        if (!poprawnyAgent(agent)) return false
        // Under the lock, the old socket is closed and the counter bumped in one step. This means
        // the value captured in moje differs from every older listener's value.
        val moje = synchronized(this) { stopWewn(); ++pokolenie }
        przerwaneDo = -1
        ciszaDoTwojej = false

        // Each callback compares moje with the current counter before acting. A mismatch means
        // this socket belongs to a session already replaced or stopped.
        val sluchacz = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Inicjalizacja rozmowy po stronie klienta.
                if (moje != pokolenie) return
                webSocket.send("""{"type":"conversation_initiation_client_data"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (moje != pokolenie) return
                when (val w = czytaj(text)) {
                    is Wiad.Start -> {
                        // 0 = strumień ma format, którego nie umiemy i nie
                        // udajemy że rozumiemy. Grzecznie "odłóż słuchawkę".
                        if (w.hzWy == 0 || w.hzWe == 0) {
                            // Closes with code 1000 and reports through the shared end path, so
                            // the session never becomes connected.
                            koniec(webSocket, "Agent ma format dźwięku, którego appka nie zna (w ElevenLabs ustaw PCM)")
                            return
                        }
                        polaczony = true
                        zd.polaczono(w.hzWy, w.hzWe)
                    }
                    is Wiad.Ty -> {
                        // Nowa wypowiedź: głos agenta znów słyszalny.
                        ciszaDoTwojej = false
                        zd.tyMowisz(w.tekst)
                    }
                    is Wiad.Ona -> zd.onaMowi(w.tekst, w.poprawka)
                    is Wiad.Glos -> {
                        // The manual mute drops every chunk, whatever its id, until the next user
                        // transcript clears the flag.
                        if (ciszaDoTwojej) return
                        // Odrzutka poniżej LICZNIKA przerwania: chunk wysłany
                        // PRZED interruptem, spóźniony tylko przejazdem.
                        if (w.nr > przerwaneDo) zd.glos(w.pcm)
                    }
                    is Wiad.Przerwanie -> {
                        // maxOf keeps the threshold from moving back if interruptions arrive out
                        // of order. After ids 7 then 5 it stays 7, so chunk 6 is dropped and chunk
                        // 8 plays.
                        przerwaneDo = maxOf(przerwaneDo, w.nr)
                        zd.przerwanie()
                    }
                    is Wiad.Ping -> webSocket.send("""{"type":"pong","event_id":${w.nr}}""")
                    null -> Unit
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with a normal close before reporting. Code 1000 gives
                // the fixed message; any other code gives the reason cut to 120 characters, or,
                // when the reason is empty, for example "Rozmowa przerwana (1011)".
                webSocket.close(1000, null)
                zakonczono(
                    when (code) {
                        1000 -> "Skoda skończyła rozmowę"
                        else -> reason.take(120).ifEmpty { "Rozmowa przerwana ($code)" }
                    }
                )
            }

            // A null response falls to the generic no-connection message, just like any status
            // other than 403 or 404.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                zakonczono(
                    when (response?.code) {
                        // 403/404: agent niepubliczny albo zły identyfikator.
                        403, 404 -> "ElevenLabs nie wpuścił (agent niepubliczny albo zły numer)"
                        else -> "Brak internetu albo ElevenLabs nie odpowiada"
                    }
                )
            }

            private fun koniec(ws: WebSocket, powod: String) {
                ws.close(1000, null)
                zakonczono(powod)
            }

            private fun zakonczono(powod: String) {
                // Drops reports from an outdated session, so a stop() followed by the socket
                // closing never reaches zd.koniec.
                if (moje != pokolenie) return
                polaczony = false
                this@SkodaKanal.ws = null
                zd.koniec(powod)
            }
        }
        // Only ids matching poprawnyAgent's letters, digits and underscore pattern reach this
        // line, so the query value needs no escaping.
        ws = klient.newWebSocket(Request.Builder().url("$adres?agent_id=$agent").build(), sluchacz)
        return true
    }

    /**
     * Bumping the counter after closing silences the old listener, so no koniec callback follows a
     * manual stop.
     */
    fun stop() { synchronized(this) { stopWewn(); pokolenie++ } }

    private fun stopWewn() {
        polaczony = false
        ws?.close(1000, null)
        ws = null
    }

    /** Porcja z mikrofonu; wysyłana tylko przy nawiązanym połączeniu. */
    fun mikrofon(pcm: ByteArray, n: Int) {
        // Reading the volatile field once into w means a concurrent stop() that sets it to null
        // cannot clear it between the check and the send.
        val w = ws ?: return
        if (!polaczony || n <= 0) return
        // Only the first n bytes are sent. For example, n of 3200 from a 4096-byte buffer encodes
        // 3200 bytes, and n equal to the buffer size sends it without copying.
        w.send(mikrofonJson(pcm, n))
    }

    /** Ręczne wyciszenie agenta do twojej następnej wypowiedzi. */
    fun przerwij() {
        // Nothing is sent to the service. The mute is purely local and ends when the next user
        // transcript frame arrives.
        ciszaDoTwojej = true
    }

    companion object {
        const val ADRES = "wss://api.elevenlabs.io/v1/convai/conversation"

        // Limit długości tekstów z ramek agenta.
        const val TEKST_ZNAKOW = 600

        /**
         * These are the rates accepted from pcm_ formats. Any other number maps to 0, which makes
         * the listener end the session.
         */
        private val HZ = setOf(8000, 16000, 22050, 24000, 44100, 48000)

        /**
         * Klient bez readTimeout: domyślny limit zrywałby strumień w ciszy.
         * Ping co 20 s trzyma połączenie.
         */
        val KLIENT: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
        }

        /** Identyfikator agenta: sprawdzamy tylko KSZTAŁT, reszta trafia do URL. */
        fun poprawnyAgent(id: String): Boolean =
            id.matches(Regex("[A-Za-z0-9_]{8,64}"))

        /** "pcm_24000" -> 24000; cokolwiek innego -> 0. */
        fun hz(format: String): Int {
            if (!format.startsWith("pcm_")) return 0
            // For example, pcm_12000 gives 0 because 12000 is not in HZ, and pcm_abc gives 0
            // because the suffix is not a number.
            return format.removePrefix("pcm_").toIntOrNull()?.takeIf { it in HZ } ?: 0
        }

        /** Tłumaczy jedną ramkę agenta. Nieznane/puste: null, ignorujemy. */
        fun czytaj(tekst: String): Wiad? {
            // Text that is not a JSON object yields null instead of throwing, so a bad frame never
            // reaches the listener as an exception.
            val j = runCatching { JSONObject(tekst) }.getOrNull() ?: return null
            return when (j.optString("type")) {
                "conversation_initiation_metadata" -> {
                    // A missing rate field defaults to pcm_16000, so an event without formats
                    // starts at 16000 Hz both ways. A missing event object gives null, and the
                    // session stays unconnected.
                    val m = j.optJSONObject("conversation_initiation_metadata_event") ?: return null
                    Wiad.Start(
                        hz(m.optString("agent_output_audio_format", "pcm_16000")),
                        hz(m.optString("user_input_audio_format", "pcm_16000")),
                    )
                }
                "user_transcript" -> {
                    val e = j.optJSONObject("user_transcription_event") ?: return null
                    Wiad.Ty(e.optString("user_transcript").take(TEKST_ZNAKOW))
                }
                "agent_response" -> {
                    val e = j.optJSONObject("agent_response_event") ?: return null
                    Wiad.Ona(e.optString("agent_response").take(TEKST_ZNAKOW), poprawka = false)
                }
                "agent_response_correction" -> {
                    val e = j.optJSONObject("agent_response_correction_event") ?: return null
                    Wiad.Ona(e.optString("corrected_agent_response").take(TEKST_ZNAKOW), poprawka = true)
                }
                "audio" -> {
                    val e = j.optJSONObject("audio_event") ?: return null
                    val b64 = e.optString("audio_base_64")
                    // Empty audio and invalid Base64 are both dropped here, so the listener only
                    // ever receives decoded bytes.
                    if (b64.isEmpty()) return null
                    val pcm = runCatching { Base64.getDecoder().decode(b64) }.getOrNull() ?: return null
                    // A missing event_id becomes 0, which plays while przerwaneDo is still -1 but
                    // is dropped after any interruption. Interruption and ping frames likewise
                    // fall back to id 0, even without their event object.
                    Wiad.Glos(e.optInt("event_id", 0), pcm)
                }
                "interruption" ->
                    Wiad.Przerwanie(j.optJSONObject("interruption_event")?.optInt("event_id", 0) ?: 0)
                "ping" ->
                    Wiad.Ping(j.optJSONObject("ping_event")?.optInt("event_id", 0) ?: 0)
                else -> null
            }
        }

        /** Ramka mikrofonu: tylko pierwsze `n` bajtów, zakodowane w Base64. */
        fun mikrofonJson(pcm: ByteArray, n: Int): String =
            """{"user_audio_chunk":"${Base64.getEncoder().encodeToString(
                if (n == pcm.size) pcm else pcm.copyOf(n)
            )}"}"""
    }
}
