package pl.fendavia.lacze

// Jedna odebrana klatka obrazu pulpitu.
class KlatkaPulpitu(
    val nr: Long,
    val idr: Boolean,
    val dane: ByteArray,
    val czas: Long,
    val odebrano: Long,
)
