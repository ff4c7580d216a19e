/*
 * Keeps the app language choice as Compose state; en turns it into a yes/no, with "auto" following
 * the phone's locale.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Wybór języka apki. */
object Jezyk {
    /** "auto" (język telefonu), "pl", "en". */
    var wybor by mutableStateOf("auto")

    fun znany(id: String) = id == "auto" || id == "pl" || id == "en"

    /** Języki do wyboru: id i nazwa. */
    val DO_WYBORU = listOf("auto" to "Auto", "pl" to "Polski", "en" to "English")

    internal val poPolsku = ConcurrentHashMap<String, String>()

    /**
     * For example, with wybor "auto" and a German phone locale, en is true; only a Polish locale
     * gives Polish.
     */
    val en: Boolean get() = when (wybor) {
        "en" -> true
        "pl" -> false
        else -> Locale.getDefault().language != "pl" // "auto" → język telefonu
    }
}
