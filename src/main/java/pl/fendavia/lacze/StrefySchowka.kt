package pl.fendavia.lacze

/**
 * Czysta logika przeciągnij-i-upuść: która strefa jest pod palcem oraz co ta
 * strefa ma zrobić z tym, co złapano. Bez Androida => na JVM.
 */
object StrefySchowka {
    /** Prostokąt strefy w układzie całego ekranu. */
    data class Pole(val l: Float, val t: Float, val r: Float, val b: Float) {
        fun zawiera(x: Float, y: Float) = x in l..r && y in t..b
    }

    enum class Strefa { KOMPUTER, TELEFON, KOSZ }

    /** Rodzaj złapanego elementu. */
    enum class Rodzaj { SCHOWEK, PLIK, KOLOR, LINK }

    /** Co strefa robi z upuszczonym elementem. */
    enum class Akcja { BRAK, POBIERZ, WYSLIJ, NA_TELEFON, NA_KOMPUTER, USUN }

    /**
     * Która strefa jest pod palcem. KOSZ sprawdzamy jako pierwszy (o ile nie
     * [bezKosza]), potem KOMPUTER i TELEFON; poza wszystkimi polami wynik to null.
     */
    fun podPalcem(
        x: Float,
        y: Float,
        pola: Map<Strefa, Pole>,
        bezKosza: Boolean = false,
    ): Strefa? {
        if (!bezKosza) pola[Strefa.KOSZ]?.let { if (it.zawiera(x, y)) return Strefa.KOSZ }
        for (s in listOf(Strefa.KOMPUTER, Strefa.TELEFON)) pola[s]?.let { if (it.zawiera(x, y)) return s }
        return null
    }

    /** Co złapane może lądować w koszu: tylko plik. */
    fun koszDla(rodzaj: Rodzaj): Boolean = rodzaj == Rodzaj.PLIK

    /**
     * Co zrobić z elementem rodzaju [rodzaj] złapanym w [skad] i puszczonym nad [dokad]
     * (null = poza strefami). Bez zmiany strefy albo z kosza - brak akcji.
     */
    fun akcja(skad: Strefa, rodzaj: Rodzaj, dokad: Strefa?): Akcja {
        if (dokad == null || dokad == skad || skad == Strefa.KOSZ) return Akcja.BRAK
        if (dokad == Strefa.KOSZ)
            return if (rodzaj == Rodzaj.PLIK) Akcja.USUN else Akcja.BRAK
        return when (skad) {
            Strefa.KOMPUTER -> if (rodzaj == Rodzaj.PLIK) Akcja.POBIERZ else Akcja.NA_TELEFON
            else -> if (rodzaj == Rodzaj.PLIK) Akcja.WYSLIJ else Akcja.NA_KOMPUTER
        }
    }

    /** Skraca nazwę do około `max` znaków, zachowując krótkie rozszerzenie. */
    fun krotkaNazwa(n: String, max: Int = 22): String {
        if (n.length <= max) return n
        val kropka = n.lastIndexOf('.').takeIf { it > 0 }
        val ext = if (kropka != null && n.length - kropka <= 6) n.substring(kropka) else ""
        return n.take(kotlin.math.max(max - 1 - ext.length, 4)).trimEnd() + "" + ext
    }

    /** Nazwa oczyszczona z niedozwolonych znaków, przycięta do 120 znaków. */
    fun czystaNazwa(n: String): String =
        n.replace(ZLE, "_").trim(*charArrayOf()).take(120).ifEmpty { "plik" }
    private val ZLE = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")

    /** Ikona rodzaju pliku po rozszerzeniu: „plik-pdf”, „plik-jpg”; bez rozszerzenia (albo dłuższego niż 5) „plik”. */
    fun kindDla(n: String): String {
        val ext = n.substringAfterLast('.', "").lowercase()
        return if (ext.isEmpty() || ext.length > 5 || !ext.all { it.isLetterOrDigit() }) "plik" else "plik-$ext"
    }

    /** Czy nazwa pliku wskazuje na obrazek (po rozszerzeniu). */
    fun obrazek(n: String): Boolean =
        n.substringAfterLast('.', "").lowercase() in
            setOf("jpg", "jpeg", "png", "gif", "", "heic", "bmp")
}
