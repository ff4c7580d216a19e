package pl.fendavia.lacze

/** Akcja FPS: opis po polsku i angielsku oraz przypisany klawisz. */
data class AkcjaFps(val pl: String, val en: String, val klawisz: String)
