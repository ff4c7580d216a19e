/*
 * Keeps the login to the computer (the Pamiec that Lacze reads and writes) and other small secrets,
 * such as TV keys, in the app's private preferences file "sejf". Every write is committed at once,
 * so a value saved on a worker thread is on disk before the next step runs.
 */
package pl.fendavia.natywna

import android.content.Context
import pl.fendavia.lacze.Pamiec

/** Sejf aplikacji: logowanie do komputera i sekrety zapisywane pod nazwą. */
class Sejf(ctx: Context) : Pamiec {
    private val prefs = ctx.applicationContext.getSharedPreferences("sejf", Context.MODE_PRIVATE)

    private fun czytaj(co: String, domyslnie: String = ""): String = prefs.getString(co, null) ?: domyslnie

    private fun zapisz(co: String, wartosc: String) {
        prefs.edit().putString(co, wartosc).commit()
    }

    override var serwer: String
        get() = czytaj("serwer")
        set(v) = zapisz("serwer", v)

    override var klucz: String
        get() = czytaj("klucz")
        set(v) = zapisz("klucz", v)

    override var pin: String
        get() = czytaj("pin")
        set(v) = zapisz("pin", v)

    override var droga: String
        get() = czytaj("droga", "dom")
        set(v) = zapisz("droga", v)

    override var nazwa: String
        get() = czytaj("nazwa")
        set(v) = zapisz("nazwa", v)

    override var tunelAdres: String
        get() = czytaj("tunelAdres")
        set(v) = zapisz("tunelAdres", v)

    /** Sekret zapisany pod [co]; pusty, gdy go nie ma. */
    fun tajne(co: String): String = czytaj(co)

    fun zapiszTajne(co: String, wartosc: String) = zapisz(co, wartosc)
}
