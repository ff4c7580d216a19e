/*
 * Turns the agent's JSON reply about machine resources into a Zasoby value, and formats that value
 * for the screen. czytaj validates each field with the number helpers. cpu and ram must be valid
 * percentages; the other fields fall back to null one by one. The display helpers then take the
 * parsed state or single fields. strefaTemp gives the zone that krycieTemp expects.
 */
package pl.fendavia.lacze

import java.util.Locale

import org.json.JSONObject

object ZasobyLogika {
    /** Ścieżka zasobów na agencie. */
    const val SCIEZKA = "/api/zasoby"
    /** Jak często ekran pyta o zasoby. */
    const val ODSWIEZ_MS = 5_000L
    /** Wartość sieci odpowiadająca pełnej skali (100 %) paska prędkości. */
    const val SIEC_PELNY_MBS = 10.0
    /** Progi temperatury (°C): > ciepło = ciepło, > gorąco = gorąco, reszta = norma. */
    const val TEMP_NORMA_OD = 30
    const val TEMP_CIEPLO_OD = 70
    const val TEMP_GORACO_OD = 85

    /**
     * Returns null when the key is missing or its value is not a JSON number, so a quoted "42" is
     * rejected; NaN and infinities are also dropped.
     */
    private fun liczba(o: JSONObject, klucz: String): Double? {
        val v = o.opt(klucz) as? Number ?: return null
        val d = v.toDouble()
        return d.takeIf { it.isFinite() }
    }

    /** Procent 0..100 — odrzuca wartości spoza zakresu. */
    private fun proc(o: JSONObject, klucz: String): Int? =
        liczba(o, klucz)?.takeIf { it in 0.0..100.0 }?.let { Math.round(it).toInt() }

    /** Wartość sieci akceptuje 0..100000 MB/s. */
    private fun sieciowa(o: JSONObject, klucz: String): Double? =
        liczba(o, klucz)?.takeIf { it in 0.0..100_000.0 }

    /** Surowy JSON odpowiedzi → stan, albo null przy błędzie lub braku pól
     *  cpu/ram. */
    fun czytaj(json: String): Zasoby? = try {
        val o = JSONObject(json)
        // cpu and ram are mandatory, and a failure here returns null from the whole czytaj. For
        // example, 57.5 rounds to 58 via Math.round, while 100.4 fails the 0..100 check.
        val cpu = proc(o, "cpu") ?: return null
        val ram = proc(o, "ram") ?: return null
        // Optional fields that are missing or out of range become null one by one without
        // rejecting the reply; temperature is kept only within -50..150 °C and then rounded.
        Zasoby(
            cpu = cpu,
            ram = ram,
            dysk = proc(o, "dysk"),
            siecDol = sieciowa(o, "siec_dol"),
            siecGora = sieciowa(o, "siec_gora"),
            temp = liczba(o, "temp")?.takeIf { it in -50.0..150.0 }?.let { Math.round(it).toInt() }
        )
    } catch (e: Exception) {
        // Malformed JSON makes the JSONObject constructor throw, which ends up here as null, the
        // same result as missing cpu or ram.
        null
    }

    /** Tekst slotu: większa z wartości cpu/ram z procentem.
     *  Bez danych — dwie kreski. */
    fun napisSlotu(d: Zasoby?): String =
        if (d == null) "--" else "${maxOf(d.cpu, d.ram)}%"

    /** Jedno miejsce formatu "X,X MB/s". */
    fun mbs(v: Double): String =
        String.format(Locale.ROOT, "%.1f", v).replace('.', ',') + " MB/s"

    /** Prędkość sieci jako wypełnienie 0..1 paska skali SIEC_PELNY_MBS. */
    fun paskaSieci(v: Double): Float = (v / ZasobyLogika.SIEC_PELNY_MBS).toFloat().coerceIn(0f, 1f)

    /** Krycie dla strefy temperatury: im goręcej, tym mocniej. */
    fun krycieTemp(strefa: Int): Float = when (strefa) {
        // Expects a zone from strefaTemp; 0 and any other value fall to the 0.40 branch.
        1 -> 0.70f   // ciepło
        2 -> 1.00f   // gorąco
        else -> 0.40f // norma
    }

    /** Temperatura → strefa kolorów ikonki: 0 norma, 1 ciepło, 2 gorąco. */
    fun strefaTemp(t: Int): Int = when {
        // The comparisons are strict: 85 °C gives zone 1 and 86 °C gives zone 2, while 70 °C stays
        // zone 0 and 71 °C is zone 1.
        t > TEMP_GORACO_OD -> 2
        t > TEMP_CIEPLO_OD -> 1
        else -> 0
    }
}
