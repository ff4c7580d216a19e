package pl.fendavia.natywna

/** Napis kontekstowy: [zdanie] z opcjonalną animacją [anim] i ikoną [ikona]. */
class Info(val zdanie: String, val anim: String? = null, val ikona: String? = null)
