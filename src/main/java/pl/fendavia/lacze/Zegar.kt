package pl.fendavia.lacze

/** Źródło bieżącego czasu w milisekundach. */
interface Zegar { fun ms(): Long }
