package pl.fendavia.lacze

/**
 * Cel połączenia WebSocket: droga, adres, powitanie i PIN.
 */
class CelWs(
    val droga: Droga,
    val adres: String,
    val powitanie: String,
    internal val pin: String,
)
