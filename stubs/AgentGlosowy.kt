/*
 * Stand-in for the voice-agent service that SkodaEkran talks to through lacze's SkodaKanal (the
 * conversational agent's WebSocket, GET /v1/convai/conversation?agent_id=…), on loopback. It knows
 * one agent id; any other gets 404, as the service answers an unknown or private agent. The
 * client's opening frame is answered with the conversation metadata (PCM 16 kHz both ways). Each
 * microphone chunk ({"user_audio_chunk": base64}) is answered from what it holds: the user's
 * transcript tells how much sound came, the agent answers that line and sends the same sound back
 * as its voice (audio frames numbered from 1); a {"type":"pong"} is only recorded. It records
 * every frame it gets in [wpisy]. No speech recognition and no voice of its own.
 */
package pl.fendavia.stubs

import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** Zastępczy agent głosowy: gniazdo rozmowy na pętli zwrotnej. */
class AgentGlosowy(val agent: String = "agent_zastepczy") : Dispatcher() {
    /** Wszystkie ramki od appki, po kolei. */
    val wpisy = CopyOnWriteArrayList<String>()
    private val serwer = MockWebServer()
    private val nr = AtomicInteger(0)

    /** Adres gniazda rozmowy (ws://…), który dostaje SkodaKanal. */
    val adres: String get() = "ws://127.0.0.1:${serwer.port}/v1/convai/conversation"

    fun start(): AgentGlosowy { serwer.dispatcher = this; serwer.start(java.net.InetAddress.getByName("127.0.0.1"), 0); return this }
    fun stop() = serwer.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl
        println("[agent głosowy] ${request.method} ${u?.encodedPath}?agent_id=${u?.queryParameter("agent_id")}")
        if (u?.encodedPath != "/v1/convai/conversation") return MockResponse().setResponseCode(404)
        if (u.queryParameter("agent_id") != agent) return MockResponse().setResponseCode(404).setBody("""{"detail":"agent not found"}""")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                wpisy += text
                val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                when {
                    j.optString("type") == "conversation_initiation_client_data" -> webSocket.send(JSONObject()
                        .put("type", "conversation_initiation_metadata")
                        .put("conversation_initiation_metadata_event", JSONObject().put("conversation_id", "rozmowa_1")
                            .put("agent_output_audio_format", "pcm_16000").put("user_input_audio_format", "pcm_16000"))
                        .toString())
                    j.has("user_audio_chunk") -> {
                        val pcm = Base64.getDecoder().decode(j.getString("user_audio_chunk"))
                        // 16 kHz, 16 bitów mono: 32 bajty na milisekundę.
                        val ty = "(${pcm.size / 32} ms)"
                        webSocket.send(JSONObject().put("type", "user_transcript")
                            .put("user_transcription_event", JSONObject().put("user_transcript", ty)).toString())
                        webSocket.send(JSONObject().put("type", "agent_response")
                            .put("agent_response_event", JSONObject().put("agent_response", "Słyszę $ty")).toString())
                        webSocket.send(JSONObject().put("type", "audio").put("audio_event", JSONObject()
                            .put("audio_base_64", Base64.getEncoder().encodeToString(pcm)).put("event_id", nr.incrementAndGet())).toString())
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        })
    }
}
