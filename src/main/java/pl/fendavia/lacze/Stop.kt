/*
 * Builds stop request bodies and user messages for the computer. Only "grzeczny" and "twardy"
 * produce a body, and any other mode yields null. A hard stop from the hold gesture is built only
 * when the route is not TUNEL; otherwise cialoTwardego returns null. Error text distinguishes only
 * HTTP 429, and every other code, including null, gives the generic message.
 */
package pl.fendavia.lacze

import org.json.JSONException
import org.json.JSONObject

/** Polecenie stop dla komputera: ciała żądań i komunikaty. Twardy albo
 *  grzeczny; twardy nie jest dostępny przez tunel. */
object Stop {
    /**
     * Both mode strings are sent as-is in the "tryb" field of the request body.
     */
    const val GRZECZNY = "grzeczny"
    const val TWARDY = "twardy"
    /** Źródło stopu: przytrzymanie. */
    const val Z_PRZYTRZYMANIA = "przytrzymanie"
    /** Ile ma trwać przytrzymanie pod twardy stop. */
    const val TRZYMAJ_MS = 1500L

    /** Ciało żądania stop — null, gdy tryb nie istnieje. */
    @Throws(JSONException::class)
    fun cialo(tryb: String): JSONObject? =
        if (tryb == GRZECZNY || tryb == TWARDY) JSONObject().put("tryb", tryb) else null

    /** Twardy stop jest niedostępny przez tunel. */
    fun dostepny(droga: Droga): Boolean = droga != Droga.TUNEL

    /** Ciało twardego stopu z przytrzymania, o ile droga na niego pozwala;
     *  w każdym innym przypadku null. */
    fun cialoTwardego(zrodlo: String, droga: Droga): JSONObject? =
        if (zrodlo == Z_PRZYTRZYMANIA && dostepny(droga)) JSONObject().put("tryb", TWARDY) else null

    /** Komunikat po udanym stopie. */
    fun komunikat(tryb: String): String =
        if (tryb == TWARDY) "Wszystko zamknięte" else "Komputer uspokojony"

    /** 429 = za dużo żądań. */
    fun komunikatBledu(kod: Int?): String =
        if (kod == 429) "Za szybko" else "Nie udało się"
}
