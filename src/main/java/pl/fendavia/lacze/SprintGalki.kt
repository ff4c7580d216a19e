/*
 * Tracks the sprint flag from stick strength and reports only the moment it turns on.
 */
package pl.fendavia.lacze

/**
 * Sprint na gałce z histerezą: włącza się od StanPada.SPRINT_WL, gaśnie
 * poniżej StanPada.SPRINT_WYL. Między progami stan się nie zmienia, więc
 * drżenie tuż przy progu nie przełącza sprintu.
 */
class SprintGalki {
    var sprint: Boolean = false
        private set

    /** Siła wychylenia (0..1). Zwraca true tylko w chwili włączenia
     *  sprintu. */
    fun ruch(sila: Float): Boolean {
        val byl = sprint
        // The threshold depends on the previous state: at 0.55 sprint stays off if it was off and
        // stays on if it was on, and at 0.5 it turns off.
        sprint = if (byl) sila >= StanPada.SPRINT_WYL else sila >= StanPada.SPRINT_WL
        return sprint && !byl
    }

    /** Wyłącza sprint. */
    fun zeruj() { sprint = false }
}
