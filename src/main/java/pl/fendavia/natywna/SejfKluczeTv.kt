/*
 * Implements TvPamiec by saving klucz and odcisk per TV as separate secrets in Tv.sejf, named by a
 * fixed prefix plus the IP, so entries for different IPs never collide.
 */
package pl.fendavia.natywna

import pl.fendavia.lacze.TvPamiec

class SejfKluczeTv : TvPamiec {
    override fun klucz(ip: String): String? = Tv.sejf.tajne("tv_lg_klucz_$ip")
    override fun zapiszKlucz(ip: String, k: String) = Tv.sejf.zapiszTajne("tv_lg_klucz_$ip", k)
    override fun odcisk(ip: String): String? = Tv.sejf.tajne("tv_lg_odcisk_$ip")
    override fun zapiszOdcisk(ip: String, o: String) = Tv.sejf.zapiszTajne("tv_lg_odcisk_$ip", o)
}
