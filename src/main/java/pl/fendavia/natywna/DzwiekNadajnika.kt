package pl.fendavia.natywna

/** Przekazuje dane dźwięku do ObrazNadajnik.dzwiek. */
internal class DzwiekNadajnika(private val receiver: ObrazNadajnik) : Function2<ByteArray, Int, Unit> { override fun invoke(dane: ByteArray, liczba: Int) { receiver.dzwiek(dane, liczba) } }
