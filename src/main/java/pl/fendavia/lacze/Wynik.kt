package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Wynik każdego zapytania do komputera: odpowiedź (Ok), błąd z kodem i opisem komputera (Blad)
 * albo to, co zatrzymało zapytanie, zanim komputer odpowiedział.
 */
sealed class Wynik {
    /** Odpowiedź 2xx: kod i treść; [json] to treść jako obiekt JSON (null, gdy nim nie jest). */
    data class Ok(val kod: Int, val tresc: String) : Wynik() {
        val json: JSONObject? by lazy { try { JSONObject(tresc) } catch (e: Exception) { null } }
    }

    /** Inny kod; [opis] to pole `detail` z odpowiedzi komputera (albo pusty). */
    data class Blad(val kod: Int, val opis: String) : Wynik()

    /** Za dużo prób (429): czekać [sekundy]. */
    data class Blokada(val sekundy: Int) : Wynik()

    /** Komputer nie przyjął PIN-u (zły albo zmieniony). */
    object ZlyPin : Wynik()

    /** Brak sieci albo komputer nie odpowiada. */
    object BrakSieci : Wynik()

    /** Telefon nie jest połączony z żadnym komputerem. */
    object BrakUstawien : Wynik()

    /** Adres nie jest adresem komputera w domu (albo tunelu). */
    object ZlyAdres : Wynik()

    /** Komputer nie zna już klucza tego telefonu (spoza domu). */
    object KluczNiewazny : Wynik()

    /** Komputer nie udowodnił, że zna sekret z parowania. */
    object BrakDowodu : Wynik()
}
