/*
 * Stores and looks up a client key and a fingerprint for each TV, keyed by IP.
 */
package pl.fendavia.lacze

// Pamięć kluczy i odcisków zapisanych dla danego IP telewizora.
interface TvPamiec {
    fun klucz(ip: String): String?
    fun odcisk(ip: String): String?
    fun zapiszKlucz(ip: String, k: String)
    fun zapiszOdcisk(ip: String, o: String)
}
