/*
 * Holds the Pamiec values as plain mutable fields kept only in memory.
 */
package pl.fendavia.lacze

class PamiecWPamieci : Pamiec {
    override var serwer = ""
    override var tunelAdres = ""
    override var klucz = ""
    override var droga = "dom"
    override var nazwa = ""
    override var pin = ""
}
