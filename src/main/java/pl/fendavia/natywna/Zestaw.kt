/*
 * Maps the flag pair to a key: "pad" when tv is false, otherwise "tvDol" or "tvGora" by dol.
 */
package pl.fendavia.natywna

data class Zestaw(val tv: Boolean, val dol: Boolean) {
    val klucz: String get() = when {
        !tv -> "pad"
        dol -> "tvDol"
        else -> "tvGora"
    }
}
