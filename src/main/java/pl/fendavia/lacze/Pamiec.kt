/*
 * Stored settings contract; nieczytelna defaults to false, and nazwa reads empty, ignoring writes.
 */
package pl.fendavia.lacze

interface Pamiec {
    val nieczytelna: Boolean get() = false

    var serwer: String

    var klucz: String

    var pin: String

    var droga: String

    var nazwa: String
        get() = ""
        set(_) {}

    var tunelAdres: String
}
