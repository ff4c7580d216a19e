/*
 * Snapshot of the pad options that Gesty and PasPrzewijania read on every touch; the app builds a
 * fresh one from its settings each time.
 */
package pl.fendavia.lacze

/**
 * Ustawienia touchpada: szybkość i krzywa kursora, styl i szybkość przewijania, lupa, odwrócenie,
 * rozpęd, chwyt, tryb kciuka, podwójne stuknięcie ("zalezy" | "klik" | "tryb") i kursor w tekście.
 */
data class UstPada(
    val kursor: Double,
    val przyspieszenie: String,
    val stylPrzewijania: String,
    val przewSzybkosc: Double,
    val lupa: Boolean,
    val odwroc: Boolean,
    val rozped: Boolean,
    val chwyt: Boolean,
    val kciuk: Boolean,
    val dwaPad: String,
    val kursorWTekscie: Boolean,
)
