/*
 * Decodes a counter drawn as a row of cells into an Int and measures how far it lags the
 * computer's clock, both modulo 2^bity. czytaj samples brightness through the callback, and its
 * result feeds opoznienie.
 */
package pl.fendavia.lacze

/**
 * Odczyt czasu zapisanego w obrazie jako rząd komórek: pierwsza komórka
 * jasna, druga ciemna jako znacznik, dalej `bity` komórek, z których
 * jasna oznacza 1, a ciemna 0. Komórka o jasności pośredniej unieważnia
 * odczyt.
 */
object ZegarZObrazu {

    /**
     * jasnosc(x,y): jasność punktu 0..255; odczyt w środkach komórek.
     * kr = krok siatki (px), bity = długość zegara.
     */
    fun czytaj(jasnosc: (Int, Int) -> Int, kr: Int = 20, bity: Int = 22): Int? {
        // Every cell is sampled at its centre on row y = kr/2; with kr 20, bit i is read at x =
        // (i+2)*20+10.
        val y = kr / 2
        // znacznik: jasna komórka, po niej ciemna
        if (jasnosc(y, y) < 160 || jasnosc(kr + y, y) > 96) return null
        var slowo = 0
        for (i in 0 until bity) {
            val s = jasnosc((i + 2) * kr + y, y) // komórka bitu i
            if (s in 97..159) return null        // jasność niejednoznaczna
            // Bit i of the word comes from cell i, least significant first.
            if (s >= 160) slowo = slowo or (1 shl i)
        }
        return slowo
    }

    /** Różnica (modulo 2^bity) między czasem komputera a czasem odczytanym z obrazu. */
    fun opoznienie(zObrazu: Int, komputerTerazMs: Long, bity: Int = 22): Int {
        val mod = 1 shl bity
        // Adding mod before the final % keeps the result non-negative: with mod 4, computer 1 and
        // image 3 give (1-3)%4 = -2, then (-2+4)%4 = 2.
        return (((komputerTerazMs % mod).toInt() - zObrazu) % mod + mod) % mod
    }
}
