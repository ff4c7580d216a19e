/*
 * Appends up to dlugosc: "123456"+'7' stays "123456"; after an error, '7' gives "7".
 */
package pl.fendavia.natywna

/** Logika kodu: klikanie dopisuje znak (do dlugosci), po bledzie = od zera. */
object KodBober {
    fun dopisz(kod: String, c: Char, poBledzie: Boolean, dlugosc: Int = 6): String =
        if (poBledzie) c.toString() else (kod + c).take(dlugosc)
}
