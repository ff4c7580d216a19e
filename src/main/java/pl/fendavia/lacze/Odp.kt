package pl.fendavia.lacze

/** Surowa odpowiedź: kod + treść + (opcjonalnie) retryAfter z serwera. */
internal class Odp(val kod: Int, val tresc: String, val retryAfter: Int?)
