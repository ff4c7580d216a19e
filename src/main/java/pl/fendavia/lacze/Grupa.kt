package pl.fendavia.lacze

/** Grupa opcji w kopii ustawień: identyfikator (jak [Opcja.grupa]) i nazwa do pokazania. */
class Grupa(val id: String, val nazwa: String)
