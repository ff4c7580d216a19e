/*
 * Step kinds: a key list, a wait in milliseconds, a named action, and a value v for target cel.
 */
package pl.fendavia.lacze

sealed class Krok {
    data class Klaw(val k: List<String>) : Krok()
    data class Czekaj(val ms: Int) : Krok()
    data class Akcja(val a: String) : Krok()
    data class Suwak(val cel: String, val v: Int) : Krok()
}
