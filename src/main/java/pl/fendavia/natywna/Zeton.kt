/*
 * Immutable record of a key, a StrefySchowka zone and kind, a name and description, plus optional
 * computer-side and phone-side files.
 */
package pl.fendavia.natywna

import pl.fendavia.lacze.StrefySchowka

internal class Zeton(
    val klucz: String,
    val strefa: StrefySchowka.Strefa,
    val rodzaj: StrefySchowka.Rodzaj,
    val nazwa: String,
    val opis: String,
    // Plik po stronie komputera albo telefonu, jesli zeton go dotyczy.
    val plikKomp: Pliki.Plik? = null,
    val plikTel: PlikiTelefonu.Plik? = null,
    // Tekst żetonu (nazwa pliku, link, kolor #rrggbb), jego miniatura i etap wysyłki (balon/wyslane/dostarczone).
    val tekst: String = nazwa,
    val obraz: android.graphics.Bitmap? = null,
    val etap: String = "",
)
